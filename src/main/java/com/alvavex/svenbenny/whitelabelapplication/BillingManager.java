/*
 * Wraps the shared StoreBilling instance in a lazily created singleton. startBilling records the
 * activity and store type, registers this object on the event bus and starts the store. The
 * init-complete event then sets the initialized flag. isBillingAvailable also asks the store
 * whether it is ready, and it gates purchases, detail queries, purchase refreshes, purchase checks
 * and activity results. Purchases and detail queries hand PurchaseCallback and
 * ProductDetailsCallback objects to the store, and these translate store codes through
 * toStoreResult before calling the app's listeners. After stopBilling, both startBilling and a new
 * successful init event are needed before billing works again.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.store.ProductDetails;
import com.alvavex.svenbenny.store.RefreshListener;
import com.alvavex.svenbenny.store.StoreBilling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BillingManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built object.
     */
    private static volatile BillingManager instance;

    static final String TAG = BillingManager.class.getSimpleName();

    /**
     * Static and shared by every caller. It is 0 until startBilling stores the value it is given,
     * and that value is kept even when it is neither 1 nor 2.
     */
    private static int storeType = 0;

    /**
     * Filled by the constructor, so it stays null until getInstance has built the singleton once.
     */
    static StoreBilling billing;

    // Initialized?
    private boolean initialized = false;

    /**
     * The activity from the latest startBilling call; purchaseProduct launches the store purchase
     * from it.
     */
    private Activity activity;

    /*
    Constructs the manager.
     */
    private BillingManager() {
        billing = StoreBilling.INSTANCE;
    }

    /*
    The thread-safe init of the singleton instance.
     */
    public static BillingManager getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager();
                }
            }
        }
        return instance;
    }

    /*
    Maps a response code of the store to the result code handed to the listeners.
     */
    int toStoreResult(int responseCode) {
        // Store codes that are not listed fall to -1. For example, store code 4 becomes 2, 1001
        // becomes 6 and 2 becomes -1. The 99 reported for unavailable billing never comes from
        // this mapping.
        int result;
        switch (responseCode) {
            case 0:
                result = 1;
                break;
            case 3:
                result = 5;
                break;
            case 4:
                result = 2;
                break;
            case 5:
                result = 3;
                break;
            case 6:
                result = 4;
                break;
            case 1001:
                result = 6;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    void retryProductDetails(ProductDetailsCallback callback) {
        // Sends the request list kept in the callback again, with that same callback, so the
        // retried answer goes through the same matching and mapping.
        billing.retryProductDetails(callback.products, callback);
    }

    public final boolean isBillingAvailable() {
        // The flag only says that the last init event reported code 0, so the store's own
        // readiness is checked as well.
        return initialized && StoreBilling.isReady();
    }

    /*
    Start the billing.
     */
    public final void startBilling(Activity activity, int storeType) {
        this.activity = activity;
        // Lets startBilling be called again without registering this object twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        BillingManager.storeType = storeType;
        // Collapses the value for the store: 1 and 2 pass through, and anything else, such as 5,
        // starts the store with 0.
        int billingStoreType = storeType == 1 ? 1 : (storeType == 2 ? 2 : 0);
        // The application context is handed over, not the activity.
        BillingManager.billing.start(billingStoreType, activity.getApplicationContext());
    }

    /*
    Stop the billing.
     */
    public final void stopBilling() {
        EventBus.getDefault().unregister(this);
        // Cleared so that every gated call returns early until a new start brings a successful
        // init event.
        this.initialized = false;
        if (billing != null) {
            StoreBilling.stop();
        }
    }

    public void onEvent(BillingManagerInitCompleteEvent event) {
        // Any response code other than 0 leaves billing unavailable; a later event with 0 makes it
        // available.
        initialized = (event.mResponscode == 0);
    }

    public static int getStoreType() {
        return storeType;
    }

    public static String getStoreKey() {
        // Store types 1 and 2 give their keys; 0 or any other stored value gives the empty string.
        String storeName = "";
        switch (storeType) {
            case 1:
                storeName = "amazon";
                break;
            case 2:
                storeName = "google";
                break;
        }
        return storeName;
    }

    /**
     * Handles results coming from Purchase Activity
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isBillingAvailable()) {
            return;
        }
        StoreBilling.handleActivityResult(requestCode, resultCode, data);
    }

    public final void purchaseProduct(ProductInfo prodInfo, PurchaseListener purchaseListener) {
        if (!isBillingAvailable()) {
            // The listener gets 99 at once with the same ProductInfo, and the store is not called.
            purchaseListener.onPurchaseComplete(99, prodInfo);
            return;
        }
        // Only the SKU and type reach the store; the callback keeps the full ProductInfo so the
        // listener gets that same object back.
        ProductDetails productDetails = new ProductDetails(prodInfo.getSku(), prodInfo.getType());
        StoreBilling.purchase(activity, productDetails, new PurchaseCallback(
                BillingManager.this, prodInfo, purchaseListener));
    }

    public final void queryProductDetails(Collection<ProductInfo> products, ProductDetailsListener listener) {
        if (!isBillingAvailable()) {
            // Here the listener gets a null map, while the callback path always passes a map.
            listener.onProductsLoaded(99, null);
            return;
        }

        List<ProductDetails> requests = new ArrayList<ProductDetails>();

        // Products whose SKU is null or empty are left out of the request. For example, three
        // products with one empty SKU give two requests, yet all three still go to the callback.
        for (ProductInfo product : products) {
            String id = product.getSku();
            if (!TextUtils.isEmpty(id)) {
                ProductDetails productDetails = new ProductDetails(id, product.getType());
                requests.add(productDetails);
            }
        }

        // The request list goes to the callback too, so a retry can resend exactly these requests.
        billing.queryProductDetails(requests, new ProductDetailsCallback(
                BillingManager.this, listener, products, requests));
    }

    public final void checkLibraryUpToDate() {
        if (!isBillingAvailable()) {
            return;
        }
        StoreBilling.refreshPurchases(new RefreshListener() {
            @Override
            public final void onRefreshed(boolean changed) {
                // Nothing happens when the refresh reports no change or no library is loaded.
                // Otherwise the library is marked stale before its refresh is asked for.
                if (changed) {
                    Library library = ServicePlusManager.INSTANCE.getLibrary();
                    if (library != null) {
                        library.setUpToDate(false);
                        ServicePlusManager.INSTANCE.refreshLibrary();
                    }
                }
            }
        });
    }

    public final boolean isProductPurchased(ProductDetails product) {
        if (!isBillingAvailable()) {
            return false;
        }
        return StoreBilling.isPurchased(product);
    }

    public static String getStoreName(Context context) {
        // Reads build resource flags rather than the stored store type, so it works before
        // startBilling. The first true flag wins, and with neither flag set the device
        // manufacturer decides between the remaining two names.
        Resources resources = context.getResources();
        if (resources.getBoolean(R.bool.store_amazon)) {
            return "Amazon";
        } else if (resources.getBoolean(R.bool.store_google)) {
            return "GooglePlay";
        } else {
            return (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) ? "Amazon" : "Android";
        }
    }
}
