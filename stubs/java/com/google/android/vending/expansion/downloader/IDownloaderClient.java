package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the Play expansion downloader's client interface: the activity that shows a
 * download gets the service's messenger, the download state and the progress.
 */
public interface IDownloaderClient {
    void onServiceConnected(Messenger service);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
