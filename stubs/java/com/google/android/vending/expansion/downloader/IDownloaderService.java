package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the Play expansion downloader's service interface: the client hands over its
 * messenger.
 */
public interface IDownloaderService {
    /**
     * The library's interface also has pause, continue, abort, flag and status requests.
     */
    void onClientUpdated(Messenger client);
}
