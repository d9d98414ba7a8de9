package com.google.android.vending.expansion.downloader.a;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;

/**
 * Stand-in for the Play expansion downloader's download service base: a plain service that
 * downloads nothing (the licence server stand-in refuses, so no file URL is ever had).
 */
public class n extends Service {

    /**
     * Starts the download service unless the main expansion file
     * (external storage: "Android/obb/&lt;package&gt;/main.&lt;versionCode&gt;.&lt;package&gt;.obb") is there.
     *
     * @return 0 when no download is required, 2 when the service was started
     */
    public static int a(Context context, PendingIntent launchIntent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        String pkg = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        if (new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main." + versionCode + "." + pkg + ".obb").exists()) {
            return 0;
        }
        context.startService(new Intent(context, serviceClass));
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null here, unlike the library, which returns its messenger's binder; binding clients
        // then get no onServiceConnected.
        return null;
    }
}
