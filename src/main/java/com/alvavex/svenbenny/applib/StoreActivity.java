package com.alvavex.svenbenny.applib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import de.greenrobot.event.EventBus;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent;
import com.alvavex.svenbenny.applib.events.SlidingMenuEvent;
import com.alvavex.svenbenny.applib.network.NetworkUtils;
import com.alvavex.svenbenny.applib.widget.SlidingMenu;
import com.alvavex.svenbenny.mibkit.IssueOpener;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.utils.Decompressor;
import com.alvavex.svenbenny.mibkit.utils.LogUtil;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the store screens: the content frame under a sliding menu, the start content unpacked
 * from the assets, the share item, the connectivity receiver and the issue opener. It is
 * registered on the EventBus while it exists.
 */
public class StoreActivity extends FragmentActivity {

    static final String TAG = StoreActivity.class.getSimpleName();
    /** The bundled start content (a small issue holding the help). */
    private static final String START_ASSET = "start.zip";

    protected SlidingMenu slidingMenu;
    protected FragmentManager fragmentManager;
    protected FragmentManager mStartFragmentManager;
    protected Decompressor decompressor;
    protected MenuItem sharingMenuItem;
    protected boolean appboyEnabled;
    public IssueOpener issueOpener;

    private String localStartPath;
    private BroadcastReceiver connectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity);
        slidingMenu = new SlidingMenu(this);
        slidingMenu.attachToActivity(this);
        getActionBar().setHomeButtonEnabled(true);

        fragmentManager = getSupportFragmentManager();
        mStartFragmentManager = getSupportFragmentManager();
        decompressor = new Decompressor();
        issueOpener = new IssueOpener(this, R.id.contentFrame);

        try {
            getAssets().open(START_ASSET).close();
            localStartPath = new File(getFilesDir(), "start").getPath();
        } catch (IOException e) {
            // No start content in this app
        }
        EventBus.getDefault().register(this);

        // A fresh start unpacks the start content; its done event brings up the start screen.
        if (savedInstanceState == null && localStartPath != null) {
            try {
                copySingleIssueMib(START_ASSET);
                getActionBar().hide();
                decompressor.decompress(new File(getFilesDir(), START_ASSET).getPath(), localStartPath);
            } catch (IOException e) {
                LogUtil.e(TAG, "Unable to copy the start content", e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        super.onDestroy();
    }

    /** The folder of the unpacked start content, or null when the app has none. */
    public String getLocalStartPath() {
        return localStartPath;
    }

    /** Opens an issue folder in the reader. */
    public void openIssue(String path) {
        issueOpener.open(path, ServicePlusManager.INSTANCE.getAppKey(), false);
    }

    /** Copies an asset to a file of the same name in the files directory. */
    protected void copySingleIssueMib(String assetName) throws IOException {
        Decompressor.copy(getAssets().open(assetName), new FileOutputStream(new File(getFilesDir(), assetName)));
    }

    /**
     * Drops the window background once the start screen is up and sets the screen orientation
     * from then on. backgroundPictureFilePath names the picture shown meanwhile (null: none).
     */
    protected void setWindowBackgroundNone(String backgroundPictureFilePath, int startScreenOrientation) {
        getWindow().setBackgroundDrawable(null);
        setRequestedOrientation(startScreenOrientation);
    }

    /** Links are routed by the subclass. */
    public void onEvent(InternalLinkEvent event) {
    }

    /** The screens of the menu entries are opened by the subclass. */
    public void onEvent(SlidingMenuEvent event) {
    }

    public void onEventMainThread(DecompressEvent event) {
        if (event.isDone && localStartPath != null && localStartPath.equals(event.mDecompressPath)) {
            setWindowBackgroundNone(null, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // The start content is the reader under the screens that the subclass opens; a screen
            // that a link opened meanwhile stays shown.
            if (event.result && fragmentManager.getBackStackEntryCount() == 0) {
                openIssue(localStartPath);
            }
        }
    }

    /** Registers the connectivity receiver once, when asked to. */
    public void onEventMainThread(NetworkConnectivityEvent event) {
        if (event.startBroadcastReceiver && connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    NetworkConnectivityEvent state = new NetworkConnectivityEvent();
                    state.hasConnection = NetworkUtils.isOnline(context);
                    EventBus.getDefault().post(state);
                }
            };
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        sharingMenuItem = menu.add(R.string.applib_share);
        sharingMenuItem.setIcon(android.R.drawable.ic_menu_share);
        sharingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            slidingMenu.toggle();
            return true;
        } else if (item == sharingMenuItem) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, getString(R.string.brand_app_name));
            startActivity(Intent.createChooser(send, item.getTitle()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
