/*
 * Main screen of the store app: it hosts a sliding menu and swaps fragments into the content frame
 * when a SlidingMenuEvent arrives on the EventBus. Internal links, decompression results and
 * app-config arrival also come in through EventBus handlers. Finished downloads go from the
 * DownloadManager receiver into checkCompletedDownloads, which reports each to Service Plus (or
 * parks the report in DOWNLOAD_COMPLETE_PREFS until the config arrives) and passes the file to the
 * decompressor. When the config arrives, parked reports are sent, analytics starts and a one-time
 * inclusive-issue offer may appear. The activity registers itself on the application in onResume
 * and clears that in onPause and onDestroy.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.appboy.ui.AppboyFeedbackFragment;
import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.applib.StoreActivity;
import com.alvavex.svenbenny.applib.analytics.AnalyticsConfig;
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager;
import com.alvavex.svenbenny.applib.analytics.AnalyticsProvider;
import com.alvavex.svenbenny.applib.database.IssueStore;
import com.alvavex.svenbenny.applib.events.SlidingMenuEvent;
import com.alvavex.svenbenny.applib.events.SlidingMenuEvent.EVENT;
import com.alvavex.svenbenny.applib.fragments.AlertsFragment;
import com.alvavex.svenbenny.applib.fragments.FeedbackFragment;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent;
import com.alvavex.svenbenny.mibkit.utils.LogUtil;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.serviceplus.events.ServicePlusGetAppConfigCompleteEvent;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.whitelabelapplication.fragments.AboutFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.FavoritesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.HelpFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.ImportExportFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.MenuFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.StoreLibraryFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionPopup;
import com.alvavex.svenbenny.whitelabelapplication.events.DownloadMIBEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Listens only to the "Badge New" preferences file, registered in onCreate and unregistered in
 * onDestroy.
 */
public class WhiteLabelActivity extends StoreActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String TAG = WhiteLabelActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this activity; this class only ever sets it to
     * true, in onCreate.
     */
    public static boolean importExportEnabled = false;
    /**
     * Set to true only when a successful app config reports the subscription API as enabled; a
     * later config with it disabled does not reset it.
     */
    public static boolean subscriptionApiEnabled = false;
    /**
     * This class never assigns this flag or the next one; it only reads them as guards that stop
     * the inclusive-issue dialog.
     */
    public static boolean inclusiveIssueShown = false;
    public static boolean inclusiveIssuePending = false;

    // Brand Start Activity
    private static String LIBRARY_START = "Library";
    /**
     * Compared with R.string.brand_start_in using case-sensitive equals, so the resource must
     * match these values exactly.
     */
    private static String MYACCOUNT_START = "MyAccount";
    private static String LIVE_START = "Live";

    // Constants for Inclusive Issue preference
    private static String INCLUSIVE_PREFS = "IncusiveIssuePreferences";
    /**
     * Boolean read with a default of true and set to false just before the dialog opens, so the
     * offer appears at most once while this preference exists.
     */
    private static String INCLUSIVE_FIRST_KEY = "IncusiveIssueFirst";

    /**
     * Holds reports that could not be sent yet: each key is a product id string and each value is
     * a mib id. Entries are removed only when a post succeeds.
     */
    static String DOWNLOAD_COMPLETE_PREFS = "DownloadCompletePreferences";

    // Fragments for Sliding Menu
    Fragment aboutFragment = new AboutFragment();
    Fragment alertsFragment = new AlertsFragment();
    Fragment feedbackFragment = new FeedbackFragment();
    Fragment importExportFragment = new ImportExportFragment();
    Fragment favoritesFragment = new FavoritesFragment();
    Fragment liveFragment = new LiveFragment();
    Fragment myAccountFragment = new MyAccountFragment();
    Fragment storeLibraryFragment = new StoreLibraryFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Billing starts only if it is not already running. storeId stays 0 when neither store
        // flag is set, and the Amazon flag wins if both are set.
        if (!BillingManager.getInstance().isBillingAvailable()) {
            int storeId = 0;
            if (getResources().getBoolean(R.bool.store_amazon)) {
                storeId = 1;
            } else if (getResources().getBoolean(R.bool.store_google)) {
                storeId = 2;
            }
            BillingManager.getInstance().startBilling(this, storeId);
        }

        com.e.a.d.a(this);

        // Import/export is only available when enabled in the resources
        if (getResources().getBoolean(R.bool.konrad)) {
            importExportEnabled = true;
        } else {
            // Dropped when the feature is off; the IMPORT_EXPORT menu case checks
            // importExportEnabled before it uses this field.
            importExportFragment = null;
        }

        // Both receivers are unregistered in onDestroy. The register and unregister calls must
        // stay paired, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadNotificationReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        // Setup Sliding Menu
        slidingMenu.setMenu(R.layout.menu_fragment);
        Resources resources = getResources();
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        int slidingMenuWidth = (int) resources.getDimension(R.dimen.default_sliding_menu_width);
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        // The behind offset is the part of the screen the content keeps while the menu is open, so
        // the menu ends up exactly its configured width. Example: a 1080 px screen with a 300 px
        // menu gives an offset of 780.
        slidingMenu.setBehindOffset(screenWidth - slidingMenuWidth);
        slidingMenu.setFadeEnabled(resources.getBoolean(R.bool.slidingmenu_fading_enabled));
        // Fade degrees are stored as string resources and parsed here; a non-numeric value throws
        // NumberFormatException during onCreate.
        slidingMenu.setFadeDegree(Float.valueOf(resources.getString(R.string.sliding_menu_fadedegree)));
        slidingMenu.setContentFadeEnabled(resources.getBoolean(R.bool.content_fading_enabled));
        slidingMenu.setContentFadeDegree(Float.valueOf(resources.getString(R.string.content_fadedegree)));
        slidingMenu.setShadowWidthRes(R.dimen.default_sliding_menu_shadow_width);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The menu fragment is placed here once; the config handler replaces it again later to
        // refresh the badge.
        transaction.replace(R.id.menu_fragment, new MenuFragment());
        transaction.commit();

        // Refresh the menu when the new-issue badge changes
        SharedPreferences prefs = getSharedPreferences("Badge New", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            // An intent relaunched from the recent-apps list still carries the old link data, so
            // links are handled only for fresh launches.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                if (handleInternalLink(intent)) {
                    // Clear out the intent that got us here because we have handled it
                    Intent newIntent = new Intent(Intent.ACTION_MAIN);
                    // After a rotation, onCreate runs again and reads getIntent; the replacement
                    // has no data, so the link does not open a second time.
                    setIntent(newIntent);
                }
            }
        }
    }

	@Override
	protected void onPause() {
		// Detach happens before super.onPause, so the application no longer points at this
		// activity once it leaves the foreground.
		detachFromApplication();
		
		super.onPause();
	}

    @Override
    protected void onResume() {
        // Attach to Application
        WhiteLabelApplication app = (WhiteLabelApplication) getApplication();
        // Paired with detachFromApplication; whichever activity resumes last becomes the
        // application's current activity.
        app.setCurrentActivity(this);
        super.onResume();
    }

    /**
     * Clears the application's reference only if it still points at this activity, so an older
     * activity that pauses or is destroyed late does not unset a newer one that has already
     * resumed.
     */
    void detachFromApplication() {
        // Detach from Application
        WhiteLabelApplication app = (WhiteLabelApplication) getApplication();
        Activity a = app.getCurrentActivity();
        if (a != null && a.equals(this)) {
            app.setCurrentActivity(null);
        }
    }

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

        // onPostCreate runs after onCreate and onStart, so downloads that finished while no
        // receiver was registered are picked up on each creation.
        checkCompletedDownloads();
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Update Grid Column Count	    
        IssueManager.getInstance().updateGridColumns();
    }

    /**
     * Scans "AlvaVexStoreItemViewStates" for keys of the form "<product>_downloadID" (a long) that
     * sit beside "<product>_MibId" (an int). Example: the key "1234_downloadID" gives the product
     * key "1234" and the MibId key "1234_MibId". A download id of 0 counts as none.
     * getUriForDownloadedFile returns null until a download has succeeded, so unfinished downloads
     * keep their keys and are checked again on a later call.
     */
    protected final void checkCompletedDownloads() {
        // Reports and unpacks every issue download that has completed.
        SharedPreferences prefs = getSharedPreferences("AlvaVexStoreItemViewStates", MODE_PRIVATE);

        Map<String, ?> allEntries = prefs.getAll();
        Iterator<String> keys = allEntries.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.contains("_downloadID")) {
                long downloadID = prefs.getLong(key, 0);
                if (downloadID != 0) {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri uri = downloadManager.getUriForDownloadedFile(downloadID);
                    if (uri != null) {
                        String productKey = key.substring(0, key.indexOf("_downloadID"));
                        int mibId = prefs.getInt(productKey + "_MibId", -1);
                        try {
                            // If the product key is not numeric, the NumberFormatException is only
                            // logged. Removing the keys and decompressing still run, because that
                            // code sits after the try.
                            long productId = Integer.parseInt(productKey);
                            // A MibId of -1 means none was stored: no report is made, but the file
                            // is still unpacked below.
                            if (mibId != -1) {
                                if (!ServicePlusManager.INSTANCE.isInitialized() || ServicePlusManager.INSTANCE.getAppConfig() == null) {
                                    // Service Plus is not ready yet, so save the download complete in prefs to try
                                    // to report later.
                                    SharedPreferences downloadPrefs = getSharedPreferences(DOWNLOAD_COMPLETE_PREFS, MODE_PRIVATE);
                                    // Parked under the product key; the
                                    // ServicePlusGetAppConfigCompleteEvent handler sends it later.
                                    downloadPrefs.edit().putInt(productKey, mibId).apply();
                                } else {
                                    // Report the download complete to Service Plus
                                    ServicePlusManager.INSTANCE.postDownloadComplete(productId, mibId, new DownloadCompleteCallback(productKey, mibId));
                                }
                            }
                        } catch (IllegalStateException ise) {
                            LogUtil.e(TAG, "Unable post download complete", ise);
                        } catch (NumberFormatException nfe) {
                            LogUtil.e(TAG, "Unable post download complete", nfe);
                        }
                        
                        // Remove the downloadID so we don't have to unzip it again
                        prefs.edit().remove(key).apply();
                        
                        // Remove the MIBid from the preference
                        prefs.edit().remove(productKey + "_MibId").apply();
                        
                        // Start the unzip and processing. From Android 7 on the uri is a content
                        // uri, so the file is taken from the download's local uri.
                        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadID));
                        // The query filters on one download id, so the first row is the only one.
                        // Its local-URI path goes to the decompressor, and the result comes back
                        // as a DecompressEvent.
                        cursor.moveToFirst();
                        decompressor.decompress(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath(), null);
                    }
                }
            }
        }
    }

	@Override
	protected void onDestroy() {
        unregisterReceiver(downloadCompleteReceiver);
        unregisterReceiver(downloadNotificationReceiver);
        
        // Stop In App Billing
        if (BillingManager.getInstance().isBillingAvailable()) {
            // Stopped only when available, matching the condition under which onCreate starts
            // billing.
            BillingManager.getInstance().stopBilling();
        }

        SharedPreferences prefs = getSharedPreferences("Badge New", Activity.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(this);

		// Detach from Application
		detachFromApplication();

        super.onDestroy();
    }

	
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// The result is ignored and setIntent is not called here, so getIntent still returns the
    	// intent the activity was created with.
    	handleInternalLink(intent);
	}

    private boolean handleInternalLink(Intent intent) {
    	boolean isLinkHandled = false;
    	
    	// Check if there is a data intent with the correct scheme
        Uri data = intent.getData();
        if (data != null && data.getScheme() != null && data.getScheme().equals("internal")) {
        	InternalLinkEvent event = new InternalLinkEvent();
        	event.mDestination = data.getSchemeSpecificPart().substring(2);
        	onEvent(event);
        	
        	isLinkHandled = true;
        }
        
        return isLinkHandled;
    }
    
    @Override
    public void onEvent(InternalLinkEvent event) {
    	super.onEvent(event);
    	
    	// "issue/42" splits into ["issue", "42"]. A destination made only of slashes splits into
    	// an empty array, which the length check below skips.
    	String[] destinations = event.mDestination.split("/");
    	if (destinations.length > 0) {
    		if (destinations[0].equalsIgnoreCase("issue")) {
    			if (destinations.length > 1) {
            		IssuePreviewEvent ipEvent = new IssuePreviewEvent();
                	ipEvent.mProduct = new ProductInfo();
                    long id = -1;
                    try {
                        // If the id is not numeric, the error is logged and the product id stays
                        // -1, but both events are still posted.
                        id = Long.valueOf(destinations[1]);
                    } catch (NumberFormatException ae) {
                        LogUtil.e(TAG, "Unable to parse issue id", ae);
                    }
                	ipEvent.mProduct.setProductId(id);
                	// Product type 0: issue
                	ipEvent.mProduct.setProductType(0);
                	ipEvent.mOnlyThisProduct = true;
                	
                	// Go to the library
                    EventBus.getDefault().post(new SlidingMenuEvent(EVENT.STORELIBRARY));
                    
    	    		// The menu event is posted first so the library screen gets added; the preview
    	    		// is posted sticky so the library still receives it if it subscribes after
    	    		// this post.
    	    		EventBus.getDefault().postSticky(ipEvent);
    			}
            } else if (destinations[0].equalsIgnoreCase("subscriptions")) {
            	if (destinations.length > 1) {
            		// "subscriptions/open" opens the popup; any other second segment is read as a
            		// subscription id and previewed the same way as an issue.
            		if (destinations[1].equalsIgnoreCase("open")) {
            			EventBus.getDefault().post(new SubscriptionPopupEvent());
            		} else {
                		IssuePreviewEvent ipEvent = new IssuePreviewEvent();
                    	ipEvent.mProduct = new ProductInfo();
                        long id = -1;
                        try {
                            id = Long.valueOf(destinations[1]);
                        } catch (NumberFormatException ae) {
                            LogUtil.e(TAG, "Unable to parse subscription id", ae);
                        }
                    	ipEvent.mProduct.setProductId(id);
                    	// Product type 1: subscription
                    	ipEvent.mProduct.setProductType(1);
                    	ipEvent.mOnlyThisProduct = true;
                    	
                    	// Go to the library
                        EventBus.getDefault().post(new SlidingMenuEvent(EVENT.STORELIBRARY));
                        
        	    		EventBus.getDefault().postSticky(ipEvent);
            		}
            	}
            } else if (destinations[0].equalsIgnoreCase("library")) {
            	// Only "library/open" navigates; "library" on its own, or with any other segment,
            	// does nothing.
            	if (destinations.length > 1) {
            		if (destinations[1].equalsIgnoreCase("open")) {
            			EventBus.getDefault().post(new SlidingMenuEvent(EVENT.STORELIBRARY));
            		}
            	}
            }
        }
    }
    
	@Override
	public void onEvent(SlidingMenuEvent event) {
        // Each case picks a fragment only if none with that tag is already in the manager, so
        // choosing the screen already on show adds nothing, but the menu still toggles below.
        Fragment fragment = null;
        String fragmentTag = null;
        
        ActionBar actionBar = getActionBar();
		// Screens chosen from the menu always bring back an action bar that was hidden.
		if (actionBar != null && !actionBar.isShowing()) {
			actionBar.show();
		}
		
        switch (event.eventType) {
        case STORELIBRARY:
        	if (fragmentManager.findFragmentByTag("storelibrary") == null) {
        		fragment = storeLibraryFragment;
                fragmentTag = "storelibrary";
        	}
            break;
        case FAVORITES:
            if (fragmentManager.findFragmentByTag("favorites") == null) {
                fragment = favoritesFragment;
                fragmentTag = "favorites";
            }
            break;
        case LIVE:
            if (fragmentManager.findFragmentByTag("live") == null) {
                fragment = liveFragment;
                fragmentTag = "live";
            }
            break;
        case MYACCOUNT:
            if (fragmentManager.findFragmentByTag("myaccount") == null) {
                fragment = myAccountFragment;
                fragmentTag = "myaccount";
            }
            break;
        case ALERTS:
            if (fragmentManager.findFragmentByTag("alerts") == null) {
                fragment = alertsFragment;
                fragmentTag = "alerts";
            }
            break;
        case FEEDBACK:
            if (fragmentManager.findFragmentByTag("feedback") == null) {
                fragment = feedbackFragment;
                ((AppboyFeedbackFragment) fragment).a(new com.appboy.ui.a_2() {

                    @Override
                    public void a() { slidingMenu.showContent(); }
                    
                });
                fragmentTag = "feedback";
            }
            break;
        case ABOUT:
            if (fragmentManager.findFragmentByTag("about") == null) {
                fragment = aboutFragment;
                fragmentTag = "about";
            }
            break;
        case IMPORT_EXPORT:
            // Checked first, so the fragment that onCreate set to null is never added while the
            // feature is off.
            if (importExportEnabled && fragmentManager.findFragmentByTag("importexport") == null) {
                fragment = importExportFragment;
                fragmentTag = "importexport";
            }
            break;
        case NOW_READING:
        	LogUtil.d(TAG, "Now Reading");
            // Popping to the entry named "content" with flags 0 keeps that entry and removes
            // everything above it. fragmentTag stays null here, so no fragment is added and no
            // analytics event is posted.
            fragmentManager.popBackStack("content", 0);
            
            // Turn the scrubber off
        	ScrubberEvent se = new ScrubberEvent();
        	se.mAction = "off";
        	EventBus.getDefault().post(se);
            break;
        case HELP:
            if (fragmentManager.findFragmentByTag("help") == null) {
                String file = getLocalStartPath();
                // With no local start path there is no help screen, and the menu only toggles.
                if (file != null) {
                    fragment = HelpFragment.newInstance(file);
                    fragmentTag = "help";
                }
            }
            break;
        default:
            break;
        }

        // Show selected fragment in content frame
        if (fragment != null && fragmentTag != null) {
            // Popping back to "content" first keeps at most one menu screen above it; each screen
            // then goes onto the back stack under its own tag.
            fragmentManager.popBackStack("content", 0);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.contentFrame, fragment, fragmentTag);
            transaction.addToBackStack(fragmentTag);
            transaction.commit();
        }

        // Toggle the slider state
        slidingMenu.toggle();
        
        // Only a newly added screen is reported, with its tag as the screen name.
        if (fragmentTag != null) {
	        AnalyticsEvent ae = new AnalyticsEvent();
	        ae.mScreenTag = fragmentTag;
	    	EventBus.getDefault().post(ae);
        }
	}

    @Override
    public void onEventMainThread(DecompressEvent event) {
    	super.onEventMainThread(event);
    	
        // Only finished events count. If a successful result has the brand start path, the app
        // moves to the brand's start screen; a successful result with any other path is registered
        // as an issue; failures are ignored.
        if (event.isDone) {
            if (event.result && event.mDecompressPath.equals(getLocalStartPath())) {
            	// Switch to the brand's start screen
            	String startIn = getResources().getString(R.string.brand_start_in);
                // If brand_start_in matches none of the three values, no screen changes, but the
                // action bar is still shown.
                if (startIn.equals(LIBRARY_START)) {
                    EventBus.getDefault().post(new SlidingMenuEvent(EVENT.STORELIBRARY));
                } else if (startIn.equals(LIVE_START)) {
                    EventBus.getDefault().post(new SlidingMenuEvent(EVENT.LIVE));
                } else if (startIn.equals(MYACCOUNT_START)) {
                    EventBus.getDefault().post(new SlidingMenuEvent(EVENT.MYACCOUNT));
                }
                
                getActionBar().show();
            } else if (event.result) {
            	// Setup the mibFile in the database
                IssueStore.getInstance(this).addIssue(event.mDecompressPath, true);
            }
        }
	}

    public void onEventMainThread(ServicePlusGetAppConfigCompleteEvent event) {
        // Nothing runs if the config request failed. Otherwise the steps run in this order: send
        // parked reports, start analytics, maybe offer the inclusive issue, record the
        // subscription flag, rebuild the menu, and sync the sharing item.
        if (event.success) {
            // Post outstanding download completes
            SharedPreferences downloadPrefs = getSharedPreferences(DOWNLOAD_COMPLETE_PREFS, MODE_PRIVATE);
            Map<String, ?> allEntries = downloadPrefs.getAll();
            Iterator<String> keys = allEntries.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // A missing or zero mib id is skipped. The one-argument callback leaves mibId
                    // at 0, so its error log leaves out the id. A report that fails stays in the
                    // preferences and is tried again on the next successful config.
                    long productId = Integer.parseInt(key);
                    int mibId = downloadPrefs.getInt(key, 0);
                    if (mibId != 0) {
                        ServicePlusManager.INSTANCE.postDownloadComplete(productId, mibId, new DownloadCompleteCallback(key));
                    }
                } catch (IllegalStateException ise) {
                    LogUtil.e(TAG, "Unable post download complete", ise);
                } catch (NumberFormatException nfe) {
                    LogUtil.e(TAG, "Unable post download complete", nfe);
                }
            }

            // Get the config
            final AppConfig config = ServicePlusManager.INSTANCE.getAppConfig();
            
            // Initialize Analytics
            ArrayList<AnalyticsConfig> analyticsConfig = new ArrayList<AnalyticsConfig>();

            // Each provider is added only when its key is non-null, and Omniture also gets its
            // tracking server. The list may be empty when it reaches AnalyticsManager.start.
            if (config.getLocalyticsKey() != null) {
                AnalyticsConfig ac = new AnalyticsConfig();
                ac.provider = AnalyticsProvider.Localytics;
                ac.key = config.getLocalyticsKey();
                analyticsConfig.add(ac);
            }
            if (config.getOmnitureKey() != null) {
                AnalyticsConfig ac = new AnalyticsConfig();
                ac.provider = AnalyticsProvider.Omniture;
                ac.key = config.getOmnitureKey();
                ac.trackingServer = config.getOmnitureTrackingServer();
                analyticsConfig.add(ac);
            }
            if (config.getFlurryKey() != null) {
                AnalyticsConfig ac = new AnalyticsConfig();
                ac.provider = AnalyticsProvider.Flurry;
                ac.key = config.getFlurryKey();
                analyticsConfig.add(ac);
            }
            if (config.getGoogleAnalyticsKey() != null) {
                AnalyticsConfig ac = new AnalyticsConfig();
                ac.provider = AnalyticsProvider.Google;
                ac.key = config.getGoogleAnalyticsKey();
                analyticsConfig.add(ac);
            }
            AnalyticsManager.getInstance().start(this, analyticsConfig);

            // Show Inclusive Issue
            SharedPreferences inclusiveIssuePrefs = getSharedPreferences(INCLUSIVE_PREFS, MODE_PRIVATE);
            // All four conditions must hold: a non-zero issue id, neither static guard set, and
            // the first-time flag still true. The flag is cleared before the dialog opens, so
            // answering No or dismissing it also counts as offered.
            if (config.getInclusiveIssueId() != 0 && !inclusiveIssueShown && !inclusiveIssuePending && inclusiveIssuePrefs.getBoolean(INCLUSIVE_FIRST_KEY, true)) {
                // Update Preferences
                inclusiveIssuePrefs.edit().putBoolean(INCLUSIVE_FIRST_KEY, false).apply();

                // Show Alert
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The download request is posted sticky, with the id as a string, so
                            // the library screen opened on the next line can still pick it up
                            // after it registers.
                            DownloadMIBEvent dlEvent = new DownloadMIBEvent();
                            dlEvent.mMIBId = String.valueOf(config.getInclusiveIssueId());
                            EventBus.getDefault().postSticky(dlEvent);

                            // Go to the library
                            EventBus.getDefault().post(new SlidingMenuEvent(EVENT.STORELIBRARY));
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Do nothing
                            break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.inclusive_issue_download_dialog_title);
                builder.setMessage(R.string.inclusive_issue_download_dialog_text);
                builder.setPositiveButton(getString(R.string.dialog_button_YES), dialogClickListener);
                builder.setNegativeButton(getString(R.string.dialog_button_NO), dialogClickListener);
                builder.show();
            }

            // Check if Subscription API is enabled
            if (config.isSubscriptionApiEnabled()) {
            	subscriptionApiEnabled = true;
            }
            
            // Refresh the menu badge
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.menu_fragment, new MenuFragment());
            transaction.commit();

            // sharingMenuItem is null until the options menu exists. The menu is invalidated only
            // when the visibility actually changes.
            if (sharingMenuItem != null) {
                boolean sharingEnabled = config.isSharingEnabled();
                if (sharingEnabled != sharingMenuItem.isVisible()) {
                    sharingMenuItem.setVisible(sharingEnabled);
                    invalidateOptionsMenu();
                }
            }
        }
    }

    public void onEventMainThread(SubscriptionPopupEvent e) {
        SubscriptionPopup p = SubscriptionPopup.getInstance();
        // SubscriptionPopup is a single shared instance, shown under the "SubscriptionsPopup" tag.
        p.show(fragmentManager, "SubscriptionsPopup");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing manager sees the result before the superclass does.
        BillingManager.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Check if we have new issues and if so post new issue alert
        if (fragmentManager != null) {
            MenuFragment menuFragment = (MenuFragment) fragmentManager.findFragmentById(R.id.menu_fragment);
            if (menuFragment != null) {
                if (!menuFragment.isDetached()) {
                    menuFragment.refreshMenu();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        AppConfig config = ServicePlusManager.INSTANCE.getAppConfig();
        if (config != null) {
            // Until Service Plus has a config, the item keeps whatever visibility the superclass
            // gave it; both menu callbacks return true, so the menu is shown.
            sharingMenuItem.setVisible(config.isSharingEnabled());
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        AppConfig config = ServicePlusManager.INSTANCE.getAppConfig();
        if (config != null) {
            sharingMenuItem.setVisible(config.isSharingEnabled());
        }

        return true;
    }

    /**
     * Reacts to every finished download the system broadcasts. On success it rescans all stored
     * downloads, not only this id, so one broadcast can process several finished issues.
     */
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadID));
            // Filtering by a single id normally yields at most one row; an unknown id yields none,
            // and the loop does not run.
            while (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                int status = cursor.getInt(columnIndex);

                switch (status) {
                case DownloadManager.STATUS_FAILED:
                    LogUtil.d(TAG, "Download failed!");
                    Toast.makeText(getApplicationContext(), "Download Failed!", Toast.LENGTH_SHORT).show();
                    break;

                case DownloadManager.STATUS_PAUSED:
                    LogUtil.d(TAG, "Download paused!");
                    break;

                case DownloadManager.STATUS_PENDING:
                    LogUtil.d(TAG, "Download pending!");
                    break;

                case DownloadManager.STATUS_RUNNING:
                    LogUtil.d(TAG, "Download in progress!");
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    LogUtil.d(TAG, "Download complete!");
                    checkCompletedDownloads();
                    if (appboyEnabled) {
                        com.appboy.a_2.a(context).a("Issue Downloaded");
                    }
                    break;

                default:
                    LogUtil.d(TAG, "Download is nowhere in sight");
                    break;
                }
            }
            cursor.close();
        }
    };

    /**
     * Only logs the download id of a clicked notification; it takes no other action.
     */
    private final BroadcastReceiver downloadNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
            LogUtil.d(TAG, "Clicked notification for download: " + downloadID);
        }
    };

    /**
     * Removes the product key from DOWNLOAD_COMPLETE_PREFS when a post succeeds. For reports sent
     * directly from checkCompletedDownloads, the key was never stored, so the removal changes
     * nothing. Errors are only logged and leave any parked entry in place for the next config.
     */
    private class DownloadCompleteCallback implements AsyncCallback<Void> {
        private String productKey;
        private int mibId;

        public DownloadCompleteCallback(String key, int id) {
            productKey = key;
            mibId = id;
        }

        public DownloadCompleteCallback(String key) {
            productKey = key;
        }

        @Override
        public void onError(Exception e) {
            logError(e);
        }

        @Override
        public void onSuccess(Void result) {
            SharedPreferences downloadPrefs = getSharedPreferences(DOWNLOAD_COMPLETE_PREFS, MODE_PRIVATE);
            downloadPrefs.edit().remove(productKey).apply();
        }

        private void logError(Exception e) {
            // mibId is 0 when the one-argument constructor was used, and then the log message
            // leaves it out.
            if (mibId != 0) {
                LogUtil.e(TAG, "Could not post DownloadComplete to Service Plus " + productKey + " " + mibId, e);
            } else {
                LogUtil.e(TAG, "Could not post DownloadComplete to Service Plus " + productKey, e);
            }
        }
    }
}
