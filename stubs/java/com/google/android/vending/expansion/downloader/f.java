package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the Play expansion downloader's service proxy: sends the client's messenger to
 * the service.
 */
public class f implements IDownloaderService {
    private final Messenger service;

    public f(Messenger service) {
        this.service = service;
    }

    @Override
    public void onClientUpdated(Messenger client) {
        // The library sends a client-update code, messenger in the data bundle.
        Message message = Message.obtain();
        message.replyTo = client;
        try {
            service.send(message);
        } catch (RemoteException e) {
            // The service is gone; it has nothing to report.
        }
    }
}
