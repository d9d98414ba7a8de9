/*
 * Runs the whole application start under Robolectric against a ServicePlusServer on port 8765,
 * then checks the jobs that follow. These are: issue folders listed, config and library fetched
 * and cached, download reports sent or replayed, expired issues removed, badges capped and config
 * fetches retried. App ignores Robolectric's own onCreate call. start() resets singletons, the
 * bus, the retry counter and the initialized flag, registers the test at a low bus priority and
 * then runs onCreate for real. The onEvent handlers turn events into short strings, which await()
 * polls while draining the main looper. stopServer stops any server still running.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.serviceplus.events.ServicePlusGetAppConfigCompleteEvent;
import com.alvavex.svenbenny.serviceplus.events.ServicePlusGetLibraryCompleteEvent;
import com.alvavex.svenbenny.serviceplus.events.ServicePlusInitCompleteEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.DownloadMIBEvent;
import com.ironlifemag.ironlife.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import serviceplus.ServicePlusServer;

/**
 * The Service Plus jobs and rules, from the app's own start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServicePlusJobsTest.App.class)
public class ServicePlusJobsTest {
    /** The app; each test starts it once its data and server are ready. */
    public static class App extends WhiteLabelApplication {
        /**
         * False while Robolectric makes the application, so folders, preferences and the server
         * can be prepared before the start runs.
         */
        boolean started;

        @Override
        public void onCreate() {
            if (started) {
                super.onCreate();
            }
        }
    }

    /**
     * Relative to the working directory of the test run. The badge test copies its
     * config.properties and builds its own issues folder in the same shape.
     */
    static final File DATA = new File("stubs/serviceplus/data");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Issue folders placed here before start() are what the start lists into the issues adapter.
     */
    final File library = new File(app.getFilesDir(), "library");
    /** What happened, e.g. "configfalse", "librarytrue", "download101", "receiver". */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Null when no server runs; tests set it back to null after stopping one, so stopServer does
     * not stop it twice.
     */
    ServicePlusServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startListsIssueFoldersAndFetchesConfig() throws Exception {
        // Folder 150 exists only locally, so finding it in the adapter shows the start read the
        // library folder.
        issueFolder(library, 150, "");
        server = ServicePlusServer.start(DATA, 8765);
        start();
        await(() -> events.contains("librarytrue"));
        // Init success must be the first event of the start.
        assertEquals("inittrue", events.get(0));
        assertNotNull(IssueManager.getInstance().issuesAdapter.getProduct(150));
        assertEquals(101, ServicePlusManager.INSTANCE.getAppConfig().getInclusiveIssueId());

        // The next start has the cached config and library, not up to date.
        server.stop();
        // With no server, the second start is expected to still have a config and a library,
        // neither up to date. The featured id 102 comes from what the first start kept.
        server = null;
        start();
        await(() -> events.contains("configfalse"));
        assertFalse(ServicePlusManager.INSTANCE.getAppConfig().isUpToDate());
        assertEquals(102, ServicePlusManager.INSTANCE.getLibrary().getFeaturedContentId());
    }

    @Test
    public void configFetchedRunsActivityJobs() throws Exception {
        SharedPreferences stored = app.getSharedPreferences("DownloadCompletePreferences", 0);
        // A download report, 102 with value 2, stored before start.
        stored.edit().putInt("102", 2).commit();
        startWithActivity();
        // The first config fetch fails because no server runs yet, and a toast says so.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.unable_to_fetch_appconfig)));
        // The report stored while Service Plus was not ready is replayed.
        await(() -> server.getDownloadCompletes().contains("102:2") && stored.getAll().isEmpty());
        assertTrue(WhiteLabelActivity.subscriptionApiEnabled);
        // Pressing the positive button of the last alert dialog must lead to a DownloadMIBEvent
        // for 101.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> events.contains("download101"));
    }

    @Test
    public void libraryFetchedFillsAdaptersAndDropsUnownedSubscription() throws Exception {
        startWithActivity();
        IssueManager im = IssueManager.getInstance();
        // Billing owns nothing, so 201 is removed on the server and the library loads once more.
        await(() -> Collections.frequency(events, "librarytrue") == 2 && im.issuesAdapter.getProduct(201) != null);
        assertEquals(Collections.singleton("com.ironlifemag.ironlife.sub.monthly"), server.getRemovedSubscriptions());
        assertNotNull(im.magazinesAdapter.getProduct(101));
        assertNotNull(im.newsAdapter.getProduct(102));
        assertEquals(102, im.getCurrentProduct().getId());
        // Gives any third load time to happen; the count must still be 2, so the removal reload
        // runs only once.
        Thread.sleep(300);
        assertEquals(2, Collections.frequency(events, "librarytrue"));
    }

    @Test
    public void downloadCompleteReachesServer() throws Exception {
        server = ServicePlusServer.start(DATA, 8765);
        start();
        await(() -> events.contains("librarytrue"));
        // Reports id 101 with value 1, which the server records as "101:1".
        ServicePlusManager.INSTANCE.postDownloadComplete(101, 1, new AsyncCallback<Void>() {
            public void onError(Exception e) {
            }

            public void onSuccess(Void result) {
                events.add("reported");
            }
        });
        await(() -> events.contains("reported"));
        assertEquals(Collections.singletonList("101:1"), server.getDownloadCompletes());
    }

    @Test
    public void badgesAreCappedAndExpiredIssuesRemoved() throws Exception {
        // A private copy of the data folder: the config is copied, and issues 101 to 107 have no
        // expiry. 108 expires in the past and 109 in the future.
        File data = tmp.newFolder();
        Files.copy(new File(DATA, "config.properties").toPath(), new File(data, "config.properties").toPath());
        for (int id = 101; id <= 107; id++) {
            issueFolder(new File(data, "issues"), id, "");
        }
        issueFolder(new File(data, "issues"), 108, "expires=\"2020-01-01T00:00:00Z\"");
        issueFolder(new File(data, "issues"), 109, "expires=\"2999-01-01T00:00:00Z\"");
        // 108 and 109 also exist locally. 108 has a view state, a badge, and is stored as the open
        // issue in the content fragment's preferences.
        File expired = issueFolder(library, 108, "");
        issueFolder(library, 109, "");
        app.getSharedPreferences("AlvaVexStoreItemViewStates", 0).edit().putInt("108", 3).commit();
        app.getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0).edit().putString("issue", expired.getAbsolutePath()).commit();
        SharedPreferences badges = app.getSharedPreferences("Badge New", 0);
        badges.edit().putBoolean("108", true).commit();
        server = ServicePlusServer.start(data, 8765);

        start();
        await(() -> events.contains("librarytrue"));
        // After the load, 108's folder, view state and open-issue path must be gone with a
        // singular expired toast, and 109 kept.
        assertEquals(1, IssueManager.getInstance().getUnreadCount());
        assertFalse(expired.exists());
        assertTrue(new File(library, "109").exists());
        assertFalse(app.getSharedPreferences("AlvaVexStoreItemViewStates", 0).contains("108"));
        assertEquals(null, ServicePlusManager.INSTANCE.getIssuePath());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.expired_issues_dialog_message_sing)));

        // A later start badges at most 5 of the 8 new issues.
        badges.edit().clear().commit();
        start();
        await(() -> events.contains("librarytrue"));
        assertEquals(5, IssueManager.getInstance().getUnreadCount());
        assertEquals(8, badges.getAll().size());
    }

    @Test
    public void configRetriedAtMostFiveTimesThenOnReconnect() throws Exception {
        // No server runs, so every config fetch fails.
        start();
        for (int i = 1; i <= 7; i++) {
            // After the first failure each 60 s of looper time brings one retry, at most five. So
            // rounds 1 to 6 expect 1 to 6 failures, and round 7 still expects 6.
            int fails = Math.min(i, 6);
            await(() -> Collections.frequency(events, "configfalse") == fails);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        }
        // Gives a seventh failure time to show up, which must not happen.
        Thread.sleep(300);
        assertEquals(6, Collections.frequency(events, "configfalse"));

        // Offline: the connectivity receiver is asked for; its event brings the fetch back.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        connection();
        await(() -> events.contains("receiver"));
        server = ServicePlusServer.start(DATA, 8765);
        connection();
        await(() -> events.contains("librarytrue"));
    }

    /**
     * Each handler records the event name plus its success flag or id, the strings the tests look
     * for.
     */
    public void onEvent(ServicePlusInitCompleteEvent e) {
        events.add("init" + e.success);
    }

    public void onEvent(ServicePlusGetAppConfigCompleteEvent e) {
        events.add("config" + e.success);
    }

    public void onEvent(ServicePlusGetLibraryCompleteEvent e) {
        events.add("library" + e.success);
    }

    public void onEvent(DownloadMIBEvent e) {
        events.add("download" + e.mMIBId);
    }

    public void onEvent(NetworkConnectivityEvent e) {
        // Only events asking for the receiver are recorded as "receiver".
        if (e.startBroadcastReceiver) {
            events.add("receiver");
        }
    }

    /** Starts the app as a new process would: fresh singletons, bus and counters. */
    private void start() throws Exception {
        // Fields are reset by name, so a renamed field makes getDeclaredField throw.
        reset(EventBus.class, "defaultInstance", null);
        reset(IssueManager.class, "sInstance", null);
        // Back to 0, so each start gets its own five config retries.
        reset(IssueManager.class, "retryCount", 0);
        reset(BillingManager.class, "instance", null);
        // INSTANCE itself is kept; clearing initialized lets the start set it up again.
        Field initialized = ServicePlusManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(ServicePlusManager.INSTANCE, false);
        WhiteLabelActivity.subscriptionApiEnabled = false;
        // Cleared so that contains and frequency checks count only this start's events.
        events.clear();
        // Lower priority than the app's subscribers, so a counted event has been handled.
        EventBus.getDefault().register(this, -1);
        app.started = true;
        // With started set, onCreate runs the real application start.
        app.onCreate();
    }

    /** The first config fetch fails (no server); the activity starts; the 60 s retry succeeds. */
    private void startWithActivity() throws Exception {
        // The activity is built after the failed fetch. The server starts only then, so the retry
        // after 60 s of looper time is the fetch that reaches it.
        start();
        await(() -> events.contains("configfalse"));
        Robolectric.buildActivity(WhiteLabelActivity.class).setup();
        server = ServicePlusServer.start(DATA, 8765);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> events.contains("librarytrue"));
    }

    private static void connection() {
        NetworkConnectivityEvent event = new NetworkConnectivityEvent();
        event.hasConnection = true;
        EventBus.getDefault().post(event);
    }

    /**
     * Writes an empty issue.xml and an export.xml with type 0 and sku "issue<id>", plus any extra
     * attributes such as expires; returns the folder.
     */
    private static File issueFolder(File parent, int id, String extra) throws Exception {
        File dir = new File(parent, String.valueOf(id));
        dir.mkdirs();
        new File(dir, "issue.xml").createNewFile();
        Files.write(new File(dir, "export.xml").toPath(), ("<export id=\"" + id + "\" type=\"0\" title=\"Issue " + id
                + "\" sku=\"issue" + id + "\" mib-id=\"1\" " + extra + "/>").getBytes("UTF-8"));
        return dir;
    }

    /**
     * Static fields only, since the target object passed to set is null.
     */
    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the worker thread's answers have come. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last drain runs main-thread work posted just as the condition turned true, before
        // the checks that follow the wait.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
