/*
 * Keeps the backend settings, one worker Handler and the last known config and library in a single
 * enum instance. init must run first: it stores the application context, key and base URL, starts
 * the worker thread once and queues the cache load. The fetch and load methods queue jobs on that
 * worker, so they run one after another in call order. Each job sends a request, parses the JSON,
 * updates the volatile fields and the cache files, then reports through an EventBus event or the
 * caller's callback. Only removeSubscription runs on the caller's thread.
 */
package com.alvavex.svenbenny.serviceplus;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.alvavex.svenbenny.serviceplus.events.ServicePlusGetAppConfigCompleteEvent;
import com.alvavex.svenbenny.serviceplus.events.ServicePlusGetLibraryCompleteEvent;
import com.alvavex.svenbenny.serviceplus.events.ServicePlusInitCompleteEvent;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription;
import com.alvavex.svenbenny.whitelabelapplication.AsyncCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Service Plus backend: app config, the user's library, issue and subscription
 * details and download-complete reports, as JSON over HTTP. The network work runs one job at a
 * time on a worker thread with a looper; callbacks and events are delivered on that thread.
 * The last fetched config and library are kept in the files dir for the next start.
 */
public enum ServicePlusManager {
    /**
     * The single instance; every caller shares its fields and its worker.
     */
    INSTANCE;

    static final String TAG = "ServicePlusManager";
    /**
     * Both cache files sit in the internal files dir, and each write replaces the whole file.
     */
    private static final String CONFIG_CACHE = "serviceplus_config.json";
    private static final String LIBRARY_CACHE = "serviceplus_library.json";

    /**
     * The application context is kept rather than the caller's, so it outlives any activity.
     */
    private Context context;
    private String apiKey;
    /** Base URL of the server, ending in "/". */
    private String url;
    /**
     * Null until init, so the methods that post to it need init first.
     */
    private Handler worker;
    private volatile boolean initialized;
    /**
     * Written on the worker and read from any thread; volatile makes each new object visible at
     * once.
     */
    private volatile AppConfig appConfig;
    private volatile Library library;

    /**
     * Loads the cached config and library, then posts ServicePlusInitCompleteEvent. This starts
     * once the main thread's current work (the app's start) is done, so the first screen is up
     * when the answers come. The brand, app and store names are not needed by this backend.
     */
    public void init(Context ctx, String brandId, String appName, String apiKey, String storeName, String url) {
        this.context = ctx.getApplicationContext();
        this.apiKey = apiKey;
        this.url = url;
        // A second init reuses the running thread and only replaces the context, key and URL.
        if (worker == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        // Set as soon as init returns, before the cache load has run or its event was posted.
        initialized = true;
        Runnable load = () -> {
            try {
                // Cached ones come from an earlier start, so they are not up to date.
                String config = readCache(CONFIG_CACHE);
                String lib = readCache(LIBRARY_CACHE);
                // A missing file leaves the field null; cached objects are built with upToDate
                // false.
                appConfig = config == null ? null : new AppConfig(new JSONObject(config), false);
                library = lib == null ? null : new Library(new JSONObject(lib), false);
                // Success is reported even when neither cache file exists.
                post(new ServicePlusInitCompleteEvent(true, null));
            } catch (IOException | JSONException e) {
                post(new ServicePlusInitCompleteEvent(false, e));
            }
        };
        // Two hops: the load waits for the main thread's current work, then runs on the worker
        // after any job already queued there.
        new Handler(Looper.getMainLooper()).post(() -> worker.post(load));
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** @return The config, null until one was fetched or cached */
    public AppConfig getAppConfig() {
        return appConfig;
    }

    /** Fetches the config and posts ServicePlusGetAppConfigCompleteEvent. */
    public void fetchAppConfig() {
        worker.post(() -> {
            try {
                String json = request("GET", "config");
                // The field is updated before the cache is written, so a failed write still leaves
                // the new config in memory while a failure event is posted.
                appConfig = new AppConfig(new JSONObject(json), true);
                writeCache(CONFIG_CACHE, json);
                post(new ServicePlusGetAppConfigCompleteEvent(true, null));
            } catch (IOException | JSONException e) {
                post(new ServicePlusGetAppConfigCompleteEvent(false, e));
            }
        });
    }

    /** @return The library, null until one was fetched or cached */
    public Library getLibrary() {
        return library;
    }

    /** Fetches the library and posts ServicePlusGetLibraryCompleteEvent. */
    public void refreshLibrary() {
        worker.post(() -> {
            try {
                String json = request("GET", "library");
                library = new Library(new JSONObject(json), true);
                writeCache(LIBRARY_CACHE, json);
                post(new ServicePlusGetLibraryCompleteEvent(true, null));
            } catch (IOException | JSONException e) {
                post(new ServicePlusGetLibraryCompleteEvent(false, e));
            }
        });
    }

    /** Loads the issues with these ids; a failure is only logged. */
    public void observeIssues(List<Long> ids, ServiceCallback callback) {
        worker.post(() -> {
            try {
                // Ids are comma-joined, e.g. [12, 34] gives "issues?ids=12,34"; an empty list
                // sends "issues?ids=".
                JSONArray array = new JSONArray(request("GET", "issues?ids=" + TextUtils.join(",", ids)));
                List<ServicePlusIssue> issues = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    issues.add(new ServicePlusIssue(array.getJSONObject(i)));
                }
                callback.onIssuesLoaded(issues);
            } catch (IOException | JSONException e) {
                Log.w(TAG, "Unable to load issues", e);
            }
        });
    }

    /** Loads the subscription products with these ids. */
    public void observeProducts(List<Long> ids, ServicePlusListener listener) {
        worker.post(() -> {
            // The list is built outside the try, so the listener gets either onError or the full
            // list, never a partial one.
            List<ServicePlusSubscription> subscriptions = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(request("GET", "subscriptions?ids=" + TextUtils.join(",", ids)));
                for (int i = 0; i < array.length(); i++) {
                    subscriptions.add(new ServicePlusSubscription(array.getJSONObject(i)));
                }
            } catch (IOException | JSONException e) {
                Log.w(TAG, "Unable to load subscriptions", e);
                listener.onError();
                return;
            }
            listener.onSubscriptionsLoaded(subscriptions);
        });
    }

    /**
     * Tells the server that the user no longer holds a subscription. Blocks, so it must not be
     * called on the main thread.
     *
     * @param productIdentifier The subscription's product id in the store
     * @return True when the server removed it
     */
    public boolean removeSubscription(String productIdentifier) {
        try {
            // Uri.encode escapes the sku so characters like & or spaces stay inside the parameter;
            // the request runs on the caller's thread, alongside any worker job.
            String json = request("POST", "subscriptions/remove?sku=" + Uri.encode(productIdentifier));
            // A missing or non-boolean success key throws JSONException, which also ends in false.
            return new JSONObject(json).getBoolean("success");
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Unable to remove subscription " + productIdentifier, e);
            return false;
        }
    }

    /** Reports that an issue's MIB has been downloaded. */
    public void postDownloadComplete(long productId, int mibId, AsyncCallback<Void> callback) {
        worker.post(() -> {
            try {
                // The answer body is ignored; only a non-200 status or a network error reaches
                // onError.
                request("POST", "downloadcomplete?productId=" + productId + "&mibId=" + mibId);
            } catch (IOException e) {
                callback.onError(e);
                return;
            }
            // Sits after the try, so an exception thrown by onSuccess is not routed to onError.
            callback.onSuccess(null);
        });
    }

    /** @return The folder downloaded issues are unpacked into, ending in a separator */
    public String getLibraryPath() {
        // The external files dir when media is mounted, else internal storage; the answer can
        // change if the storage state changes between calls.
        File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalFilesDir(null) : context.getFilesDir();
        return new File(base, "library").getAbsolutePath() + File.separator;
    }

    /** @return The path of the issue last opened in the reader, or null */
    public String getIssuePath() {
        // Reads a preference file named after another class, in private mode (0).
        return context.getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0).getString("issue", null);
    }

    /** @return True when the library folder exists or could be made */
    public boolean isStorageAvailable() {
        File dir = new File(getLibraryPath());
        // mkdirs runs only when the directory is missing, and fails if a plain file already has
        // that path.
        return dir.isDirectory() || dir.mkdirs();
    }

    public String getAppKey() {
        return apiKey;
    }

    /** @return URL of the issue's MIB (a zip) on the server */
    public String getMibUrl(long issueId) {
        // The base URL followed by, e.g., "mib/42.zip" for issue 42.
        return url + "mib/" + issueId + ".zip";
    }

    private static void post(Object event) {
        // Subscribers in EventBus's default thread mode run on the posting thread, which here is
        // the worker.
        EventBus.getDefault().post(event);
    }

    /** @return The body of a 200 answer */
    private String request(String method, String path) throws IOException {
        // The path is appended directly, so url must end with "/".
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // Connecting and each read give up after 10 seconds with an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any other status, even another 2xx, throws, and the error body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            return read(connection.getInputStream());
        } finally {
            // The body is already fully read when this runs, so disconnecting loses nothing.
            connection.disconnect();
        }
    }

    /** @return The cached text, or null when there is none */
    private String readCache(String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        // read closes the stream it is given.
        return file.exists() ? read(new FileInputStream(file)) : null;
    }

    private void writeCache(String name, String text) throws IOException {
        // Truncates and rewrites the file; try-with-resources closes it even when the write fails.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String read(InputStream stream) throws IOException {
        // Takes ownership of the stream and always closes it.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoding happens once over all bytes, so a multi-byte character split across chunks
            // still decodes whole.
            return out.toString("UTF-8");
        }
    }
}
