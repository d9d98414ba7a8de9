package com.google.android.vending.expansion.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Stand-in for the Play expansion downloader's client stub: binds to the download service and
 * tells the client its messenger; the stand-in service downloads nothing.
 */
public class d implements IStub {
    private final IDownloaderClient client;
    private final Class<?> serviceClass;
    /**
     * Drops messages here; the library forwards state and progress to the client.
     */
    private final Messenger messenger = new Messenger(new Handler());
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            client.onServiceConnected(new Messenger(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public d(IDownloaderClient client, Class<?> serviceClass) {
        this.client = client;
        this.serviceClass = serviceClass;
    }

    @Override
    public void a(Context context) {
        context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void b(Context context) {
        // No bound check, unlike the library: unbinding before binding throws.
        context.unbindService(connection);
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }
}
