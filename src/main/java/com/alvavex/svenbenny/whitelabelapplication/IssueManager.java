package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.applib.database.IssueStore;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent;
import com.alvavex.svenbenny.applib.network.NetworkUtils;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.utils.LogUtil;
import com.alvavex.svenbenny.serviceplus.ServiceCallback;
import com.alvavex.svenbenny.serviceplus.ServicePlusListener;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.serviceplus.events.ServicePlusGetAppConfigCompleteEvent;
import com.alvavex.svenbenny.serviceplus.events.ServicePlusGetLibraryCompleteEvent;
import com.alvavex.svenbenny.serviceplus.events.ServicePlusInitCompleteEvent;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.whitelabelapplication.events.DeleteIssueEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.ImportWizardDecompressEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The instance handles the products and deals with all related rules.
 */
public class IssueManager {
    /**
     * Tag used for log output from this class and its helpers.
     */
    static final String TAG = IssueManager.class.getSimpleName();
    /**
     * volatile so a thread that sees a non-null instance also sees its fully constructed fields
     * under double-checked locking.
     */
    private static volatile IssueManager sInstance;
    /**
     * Static and shared by all failures: it allows at most 5 delayed config retries until a
     * successful fetch resets it to 0.
     */
    private static int retryCount = 0;
    final Handler mainHandler;
    Context context;
    ProductAdapter issuesAdapter = null;
    ProductAdapter magazinesAdapter = null;
    ProductAdapter newsAdapter = null;
    ProductAdapter purchasedAdapter = null;
    ProductAdapter downloadedAdapter = null;
    /**
     * Kept free of duplicates by addListener.
     */
    final List<ProductObserver> listeners = new ArrayList<>();
    ProductInfo currentProduct = new ProductInfo();
    private ServiceCallback libraryListener = new IssuesLoadedCallback(this);
    private ServicePlusListener subscriptionProductsListener = new SubscriptionsLoadedCallback(this);
    private ServicePlusListener activeSubscriptionListener = new OwnedSubscriptionsCallback(this);
    private final Runnable retryRunnable = new ServicePlusRefreshRunnable(this);
    final Runnable refreshRunnable = new NotifyAdaptersRunnable(this);

    private boolean initialized = false;

    /**
     * Private constructor to prevent instantiation as not initialized instance.
     */
    private IssueManager() {
        mainHandler = new Handler(Looper.getMainLooper());
        EventBus.getDefault().register(this);
    }

    /**
     * Get the singleton instance of the IssueManager.
     *
     * @return Instance of the IssueManager
     */
    public static IssueManager getInstance() {
        // The first check skips locking once the instance exists. The second check inside the lock
        // stops two racing threads from each creating an instance.
        if (sInstance == null) {
            synchronized (IssueManager.class) {
                if (sInstance == null) {
                    sInstance = new IssueManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Immediately initialize the IssueManager.
     *
     * @param ctx Application context
     */
    public final void init(Context ctx) {
        // Calling init again replaces the context, but adapters that already exist are kept, along
        // with their products and the context they were built with.
        this.context = ctx;
        initialized = true;

        if (issuesAdapter == null) {
            issuesAdapter = new ProductAdapter(ctx);
        }
        if (magazinesAdapter == null) {
            magazinesAdapter = new ProductAdapter(ctx);
        }
        if (newsAdapter == null) {
            newsAdapter = new ProductAdapter(ctx);
        }
        if (purchasedAdapter == null) {
            purchasedAdapter = new ProductAdapter(ctx);
        }
        if (downloadedAdapter == null) {
            downloadedAdapter = new ProductAdapter(ctx);
        }
    }

    /**
     * Check if the IssueManager is initialized.
     *
     * @return true if the IssueManager is initialized
     */
    public final boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Update the columns in all adapters from the configured grid item count.
     */
    public final void updateGridColumns() {
        // Needs init to have run, because context and all five adapters are dereferenced without
        // null checks.
        int columns = context.getResources().getInteger(R.integer.library_grid_items);
        issuesAdapter.setGridColumns(columns);
        magazinesAdapter.setGridColumns(columns);
        newsAdapter.setGridColumns(columns);
        purchasedAdapter.setGridColumns(columns);
        downloadedAdapter.setGridColumns(columns);
    }

    /**
     * Get the adapter of all issues.
     *
     * @return Product list for library
     */
    public final ProductAdapter getIssuesAdapter() {
        return this.issuesAdapter;
    }

    /**
     * Get the adapter of magazines.
     *
     * @return Product list for library used to display magazines
     */
    public final ProductAdapter getMagazinesAdapter() {
        return this.magazinesAdapter;
    }

    /**
     * Get the adapter of purchased products.
     *
     * @return Product list for library used to display purchased products
     */
    public final ProductAdapter getPurchasedAdapter() {
        return this.purchasedAdapter;
    }

    /**
     * Get the adapter of all downloaded products.
     *
     * @return Product list for downloaded
     */
    public final ProductAdapter getDownloadedAdapter() {
        return this.downloadedAdapter;
    }

    /**
     * Get all purchased issues.
     *
     * @return Collection of purchased products
     */
    public final Collection<ProductInfo> getPurchasedProducts() {
        return this.purchasedAdapter.getProducts();
    }

    /**
     * Get owned products.
     *
     * @return A list of the owned products
     */
    public final List<ProductInfo> getOwnedProducts() {
        List<ProductInfo> ownedProducts = new ArrayList<>();

        for (ProductInfo p : this.issuesAdapter.getProducts()) {
            // Only products whose type is 1 are returned. The same value gates the library refresh
            // after a purchase.
            if (p.getType() == 1) {
                ownedProducts.add(p);
            }
        }
        return ownedProducts;
    }

    /**
     * Get the current product.
     *
     * @return Current product
     */
    public final ProductInfo getCurrentProduct() {
        return currentProduct;
    }

    /**
     * Handle the data when initialization on Service Plus is done.
     * Such data are current fetched library data or previously downloaded data.
     * @param event Event object holding information about the success
     */
    @SuppressWarnings("unused")
    public void onEvent(ServicePlusInitCompleteEvent event) {
        // Config is fetched only on success, but locally downloaded issues are still loaded below
        // so they show even when init failed.
        if (event.success) {
            ServicePlusManager.INSTANCE.fetchAppConfig();
        }

        Library lib = ServicePlusManager.INSTANCE.getLibrary();
        if (lib != null) {
            removeExpiredProducts(lib);
        }

        // Null when storage is unavailable or the library directory is missing. Both cases skip
        // loading.
        File[] filesInLibraryPath = listIssueFiles();
        List<ProductInfo> downloadedIssues = null;
        if (filesInLibraryPath != null && filesInLibraryPath.length > 0) {
            downloadedIssues = new ArrayList<>();
            for (File f : filesInLibraryPath) {
                File exportXmlFile = new File(f.getAbsolutePath() + File.separator + "export.xml");
                // A directory counts as a downloaded issue only if it holds an export.xml file.
                // Other directories are ignored.
                if (exportXmlFile.exists() && exportXmlFile.isFile()) {
                    ProductInfo info = new ProductInfo(f);
                    downloadedIssues.add(info);
                }
            }
        }

        // With no valid issue directories, nothing is added and no refresh is posted.
        if (downloadedIssues != null && !downloadedIssues.isEmpty()) {
            if (this.issuesAdapter == null) {
                this.issuesAdapter = new ProductAdapter(context);
            }

            this.issuesAdapter.addProducts(downloadedIssues);
            refreshProducts();
        }
    }


    /**
     * Check the library for any expired products. If expire dates are in the past they
     * will be removed from the library and their data will be deleted from the storage.
     *
     * @param lib The current library object
     */
    private void removeExpiredProducts(Library lib) {
        if (lib != null && lib.getExpiredProducts() != null) {
            int expiredProductsCount = 0;
            for (long expiredId : lib.getExpiredProducts()) {
                // The id is appended to the library path with no separator, so the path is
                // expected to end in one.
                File expiredProduct = new File(ServicePlusManager.INSTANCE.getLibraryPath() + String.valueOf(expiredId));
                if (expiredProduct.exists()) {
                    try {
                        String expiryDate = lib.getExpiredProductExpiryDate(expiredId);
                        // The literal 'Z' is not parsed as a zone, so the time zone is set to UTC
                        // explicitly. Otherwise the device zone would shift the expiry.
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        long millis = format.parse(expiryDate).getTime();
                        // A product is removed only when its expiry is strictly before now. A
                        // listed id whose directory no longer exists is skipped.
                        if (millis - System.currentTimeMillis() < 0) {
                            // Reset for active issue
                            SharedPreferences sp = context.getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0);
                            String expiredProductPath = expiredProduct.getAbsolutePath();
                            String activeIssuePath = sp.getString("issue", null);
                            // Drops the stored "issue" entry when it points at the directory about
                            // to be deleted.
                            if (expiredProductPath.equals(activeIssuePath)){
                                sp.edit().remove("issue").apply();
                            }

                            // Cleanup prefs and db
                            context.getSharedPreferences("AlvaVexStoreItemViewStates", 0).edit().remove(String.valueOf(expiredId)).apply();
                            context.getSharedPreferences("Badge New", 0).edit().remove(String.valueOf(expiredId)).apply();
                            IssueStore
                                    .getInstance(context)
                                    .removeIssue(ServicePlusManager.INSTANCE.getLibraryPath() + String.valueOf(expiredId));

                            // Deletion comes after the prefs and store cleanup, and is counted
                            // whether or not every file was removed.
                            deleteRecursively(expiredProduct);
                            expiredProductsCount++;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        LogUtil.warn(TAG, "Received non parseble date-string.");
                        // Returns at once, so later ids are not processed and no toast is shown,
                        // even for products already deleted in this pass.
                        return;
                    }
                }
            }

            if (expiredProductsCount > 0) {
                String s;
                // Singular text for one product. The plural text takes the count as a format
                // argument.
                if (expiredProductsCount == 1) {
                    s = context.getResources().getString(R.string.expired_issues_dialog_message_sing);
                } else {
                    s = String.format(context.getResources().getString(R.string.expired_issues_dialog_message_plur), expiredProductsCount);
                }
                Toast.makeText(context, s,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Once application config is fetched, start refreshing the library.
     * @param event Event object holding information about the success
     */
    @SuppressWarnings("unused")
    public void onEvent(ServicePlusGetAppConfigCompleteEvent event) {
        if (!event.success) {
            AppConfig appConfig = ServicePlusManager.INSTANCE.getAppConfig();
            // A cached config that is still up to date suppresses the message and any retry.
            if (appConfig == null || !appConfig.isUpToDate()) {
                showMessage(R.string.unable_to_fetch_appconfig);

                if (event.exception != null) {
                    event.exception.printStackTrace();
                }

                // Online: retry after 60 s, up to 5 times. Offline: request the connectivity
                // receiver, whose event triggers a refetch once a connection returns.
                if (NetworkUtils.isOnline(context)) {
                    if (retryCount < 5) {
                        retryCount++;
                        mainHandler.postDelayed(retryRunnable, 60000);
                    }
                } else {
                    NetworkConnectivityEvent cEvent = new NetworkConnectivityEvent();
                    cEvent.startBroadcastReceiver = true;
                    EventBus.getDefault().post(cEvent);
                }
            }
        } else {
            retryCount = 0;
            ServicePlusManager.INSTANCE.refreshLibrary();
            // Library refresh runs on every successful fetch. The billing check runs only when
            // billing is available.
            if (BillingManager.getInstance().isBillingAvailable()) {
                BillingManager.getInstance().checkLibraryUpToDate();
            }
        }
    }

    /**
     * Outputs an text on the screen where the text is a given resource id.
     * @param resourceId Identifier of a resource
     */
    private void showMessage(int resourceId) {
        if (context.getResources() != null) {
            Toast.makeText(context, resourceId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the connection state of the device.
     * @param event Event object carrying information about connectivity
     */
    @SuppressWarnings("unused")
    public void onEvent(NetworkConnectivityEvent event) {
        // Refetches only when a connection exists and the config is missing or stale.
        if (event.hasConnection && (ServicePlusManager.INSTANCE.getAppConfig() == null || !ServicePlusManager.INSTANCE.getAppConfig().isUpToDate())) {
            ServicePlusManager.INSTANCE.fetchAppConfig();
        }
    }

    /**
     * Handles the data when library fetch is done.
     * @param event Event object holding information about the success
     */
    @SuppressWarnings("unused")
    public void onEvent(ServicePlusGetLibraryCompleteEvent event) {
        Library lib = ServicePlusManager.INSTANCE.getLibrary();

        // Offline with no up-to-date library: ask for connectivity updates so a later connection
        // can recover.
        if (!NetworkUtils.isOnline(context) && (lib == null || !lib.isUpToDate())) {
            NetworkConnectivityEvent cEvent = new NetworkConnectivityEvent();
            cEvent.startBroadcastReceiver = true;
            EventBus.getDefault().post(cEvent);
        }

        if (!event.success && lib == null) {
            if (event.exception != null) {
                event.exception.printStackTrace();
            }

            // IllegalStateException failures are logged but not shown to the user.
            if (!(event.exception instanceof IllegalStateException)) {
                showMessage(R.string.unable_to_fetch_library);
            }
        }

        if (lib != null) {
            // Initialize badges
            SharedPreferences badges = context.getSharedPreferences("Badge New", 0);
            SharedPreferences.Editor spe = badges.edit();

            SharedPreferences firstStart = context.getSharedPreferences("firstStart", 0);

            int badgesPerRefresh = 0;
            int max = 5;
            // The first launch badges at most 1 issue, later refreshes at most 5. Example: 8
            // unseen ids give 5 true and 3 false.
            if (firstStart.getBoolean("firstStart", true)) {
                // commit writes synchronously, so the first-start flag is stored before any badges
                // are assigned.
                firstStart.edit().putBoolean("firstStart", false).commit();
                max = 1;
            }

            for (Long id : lib.getAvailableIssues()) {
                // Ids already stored as false are skipped here, so an issue that missed the cap is
                // never badged later.
                if (badges.getBoolean(String.valueOf(id), true)) {
                    if (badgesPerRefresh < max) {
                        spe.putBoolean(String.valueOf(id), true);
                        badgesPerRefresh++;
                    } else {
                        spe.putBoolean(String.valueOf(id), false);
                    }
                }
            }

            // Synchronous commit, so getUnreadCount sees the new badges immediately.
            spe.commit();

            // Remove old issues
            removeExpiredProducts(lib);

            ServicePlusManager.INSTANCE.observeIssues(lib.getAvailableIssues(), libraryListener);
            ServicePlusManager.INSTANCE.observeProducts(lib.getAvailableSubscriptionProducts(), subscriptionProductsListener);

            // Active subscriptions are observed only when billing is available and the store type
            // is 2.
            if (BillingManager.getInstance().isBillingAvailable() && BillingManager.getInstance().getStoreType() == 2) {
                ServicePlusManager.INSTANCE.observeProducts(lib.getActiveSubscriptionProducts(), activeSubscriptionListener);
            }
        }
    }

    /**
     * Add a listener to this manager.
     * @param listener Listener to add
     */
    public final void addListener(ProductObserver listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove listener from this manager.
     * @param listener Listener to remove
     */
    public final void removeListener(ProductObserver listener) {
        listeners.remove(listener);
    }

    /**
     * Delete a product from this app.
     * @param event Event object holding information about the product
     */
    @SuppressWarnings("unused")
    public void onEvent(DeleteIssueEvent event) {
        File issueDir = new File(event.mProduct.getPath());
        // Does nothing when the issue directory is already gone.
        if (issueDir.exists()) {
            long id = event.mProduct.getId();
            // Non-owned products get view state 1 and their new-issue flag reads false, as after
            // reading, so the next refresh does not badge them again. Owned products are
            // also removed from the issues list.
            if (!event.mProduct.isOwned()) {
                context.getSharedPreferences("AlvaVexStoreItemViewStates", 0).edit().putInt(String.valueOf(id), 1).apply();
                context.getSharedPreferences("Badge New", 0).edit().putBoolean(String.valueOf(id), false).apply();
            }
            // Files are deleted on a separate thread, while the store entry and adapters update
            // immediately.
            new FileDeleteThread(this, issueDir).start();
            IssueStore.getInstance(context).removeIssueEntry(issueDir.getAbsolutePath(), false);
            this.purchasedAdapter.removeProduct(event.mProduct);
            this.downloadedAdapter.removeProduct(event.mProduct);
            if (event.mProduct.isOwned()) {
                this.issuesAdapter.removeProduct(event.mProduct);
            }
            notifyAdapters();
        }
    }

    /**
     * Handles the purchase request.
     * @param event Event object holding information about the product
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(PurchaseProductEvent event) {
        if (event.mProduct != null) {
            BillingManager.getInstance().purchaseProduct(event.mProduct, new PurchaseEventListener(this));
        }
    }

    /**
     * Refreshes the library after a successful purchase.
     * @param event Event object holding information about the product
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ProductPurchasedEvent event) {
        if (event.mResult == 1 && event.mProduct != null && event.mProduct.getType() == 1) {
            ServicePlusManager.INSTANCE.refreshLibrary();
        }
    }

    /**
     * Helper to delete files in storage.
     * @param fileOrDirectory A file or directory to delete
     * @return True when successfully deleted
     */
    boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // Children are deleted first because File.delete fails on a non-empty directory. Their
            // results are ignored, and only the top-level result is returned.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Handles data when the decompression is done.
     * @param event Event object holding information about the decompression
     */
    @SuppressWarnings("unused")
    public void onEvent(DecompressEvent event) {
        if (event.isDone) {
            if (this.purchasedAdapter == null) {
                this.purchasedAdapter = new ProductAdapter(context);
            }

            SharedPreferences.Editor editor = context
                    .getSharedPreferences("AlvaVexStoreItemViewStates", 0)
                    .edit();
            // Last path segment, minus its final four characters. For example, "42.zip" gives
            // "42".
            final String fullname = event.mMIBPath.substring(event.mMIBPath.lastIndexOf(File.separator) + 1);
            final String mibName = fullname.substring(0, fullname.length() - 4);
            final ProductInfo product;

            // A plain DecompressEvent with a non-numeric name is ignored. Import-wizard events are
            // added to the issues and downloaded lists. Otherwise the name is taken as the product
            // id.
            if (!TextUtils.isDigitsOnly(mibName) && event.getClass().equals(DecompressEvent.class)) {
                return;
            } else if (event.getClass().equals(ImportWizardDecompressEvent.class)) {
                product = new ProductInfo(new File(event.mDecompressPath));
                this.issuesAdapter.addProduct(product);
                this.downloadedAdapter.addProduct(product);
            } else {
                product = this.issuesAdapter.getProduct(Long.valueOf(mibName));
            }

            this.mainHandler.post(new AdapterProductUpdater(this, product));

            // isDone is always true here, so this stores 3 on success and 99 on failure.
            if (event.isDone && event.result) {
                editor.putInt(mibName, 3);
            } else if (event.isDone) {
                editor.putInt(mibName, 99);
            }

            editor.apply();
        }
    }

    /**
     * Remove an unread flag from a product after completed loading.
     *
     * @param event Event object with information about the product
     */
    @SuppressWarnings("unused")
    public void onEvent(LoadNewMIBEvent event) {
        // The unread key is the full last path segment of the MIB path.
        final String fullname = event.mMIBPath.substring(event.mMIBPath.lastIndexOf(File.separator) + 1);
        // The count reads "Badge New"; false (not removed) so the next refresh does not badge it again.
        SharedPreferences badges = context.getSharedPreferences("Badge New", 0);
        if (badges.getBoolean(fullname, false)) {
            badges.edit().putBoolean(fullname, false).apply();
        }
    }

    /**
     * Get the amount of products flagged with a new badge.
     *
     * @return Amount of flagged products
     */
    public final int getUnreadCount() {
        int count = 0;
        // Counts "Badge New" entries set to true. Every stored value must be a Boolean, or the
        // cast throws.
        Map allUnread = context.getSharedPreferences("Badge New", 0).getAll();
        if (!allUnread.isEmpty()) {
            for (Object key : allUnread.keySet()) {
                count += (Boolean) allUnread.get(key) ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Helper to list issue files.
     * @return Files in storage.
     */
    private static File[] listIssueFiles() {
        File[] files = null;

        if (ServicePlusManager.INSTANCE.isStorageAvailable()) {
            File libraryPathDir = new File(ServicePlusManager.INSTANCE.getLibraryPath());
            if (libraryPathDir.exists() && libraryPathDir.isDirectory()) {
                // May still be null if the listing fails, so callers check for null.
                files = libraryPathDir.listFiles(new IssueDirectoryFilter());
            }
        }

        return files;
    }

    /**
     * Adds the issues found in storage to the purchased adapter.
     */
    final void refreshProducts() {
        final File[] files = listIssueFiles();

        if (files != null) {
            if (this.purchasedAdapter == null) {
                this.purchasedAdapter = new ProductAdapter(context);
            }

            for (File f : files) {
                ProductInfo p = null;
                Long id;

                try {
                    // Directory names are expected to be numeric ids. A non-numeric name is logged
                    // and then loaded from its path.
                    id = Long.valueOf(f.getName());
                    p = this.issuesAdapter.getProduct(id);
                } catch (NumberFormatException exception) {
                    LogUtil.error(TAG, exception.toString());
                }

                if (p == null) {
                    // Falls back to loading from disk when the issues adapter does not already
                    // hold the product.
                    p = this.issuesAdapter.loadProduct(f.getAbsolutePath());
                }

                if (p != null) {
                    this.purchasedAdapter.addProduct(p);
                }
            }

            // Posted to the main looper so the UI refresh runs on the main thread whatever thread
            // called this.
            this.mainHandler.post(new PurchasedAdapterRefresher(this));
        }
    }

    /**
     * Notifies all adapters that their data has changed.
     */
    final void notifyAdapters() {
        // All five adapters must exist, so init must have run.
        this.issuesAdapter.notifyDataSetChanged();
        this.magazinesAdapter.notifyDataSetChanged();
        this.newsAdapter.notifyDataSetChanged();
        this.purchasedAdapter.notifyDataSetChanged();
        this.downloadedAdapter.notifyDataSetChanged();
    }

    /**
     * Filter issues within the adapterViews.
     *
     * @param filter Criteria to filter by
     */
    public final void filter(CharSequence filter) {
        // The same criteria are applied to all five adapters.
        this.issuesAdapter.getFilter().filter(filter);
        this.magazinesAdapter.getFilter().filter(filter);
        this.newsAdapter.getFilter().filter(filter);
        this.purchasedAdapter.getFilter().filter(filter);
        this.downloadedAdapter.getFilter().filter(filter);
    }

}
