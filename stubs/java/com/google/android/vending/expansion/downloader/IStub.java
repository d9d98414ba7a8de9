package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Stand-in for the Play expansion downloader's client stub: a connects to the download service,
 * b disconnects, getMessenger is the client's messenger.
 */
public interface IStub {
    void a(Context context);

    void b(Context context);

    Messenger getMessenger();
}
