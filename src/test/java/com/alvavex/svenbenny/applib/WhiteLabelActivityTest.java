/*
 * Drives WhiteLabelActivity under Robolectric against one ServicePlusServer shared by the whole
 * class. Before each test, reflection clears the bus and manager singletons, the application's
 * onCreate runs again, and the test waits for three issues. Then start builds the activity,
 * optionally from a VIEW link, and waits until the library is the top screen. Helpers step the
 * main looper (idle, waitFor), read which fragment lies on top of the content frame (shown), and
 * pick menu rows by EVENT ordinal (choose). Teardown destroys the activity and clears the
 * singletons again, so no test inherits another's bus registrations or library.
 */
package com.alvavex.svenbenny.applib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.applib.analytics.AnalyticsTracker;
import com.alvavex.svenbenny.applib.events.SlidingMenuEvent.EVENT;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import serviceplus.ServicePlusServer;

/**
 * The main screen's jobs, run through WhiteLabelActivity against the Service Plus stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WhiteLabelActivityTest.FileDownloads.class)
public class WhiteLabelActivityTest {

    /** Screen tags by menu entry (NOW_READING has none). */
    private static final String[] TAGS = {"storelibrary", "favorites", "live", "myaccount", "alerts", "feedback", "about", "importexport", null, "help"};
    /**
     * Static, so one server on port 8765 serves every test. The download test also reads the
     * completions it has recorded.
     */
    private static ServicePlusServer server;
    /**
     * Stays null when a test fails before start, which tearDown checks.
     */
    private ActivityController<WhiteLabelActivity> controller;
    private WhiteLabelActivity activity;
    private FragmentManager fm;
    /**
     * Filled only while this test object is registered on the bus, which happens only in the
     * subscription popup test.
     */
    private ProductInfo purchased;

    /** DownloadManager whose ids start at 1, as on a device (0 means "no id" to the app). */
    @Implements(DownloadManager.class)
    public static class FileDownloads extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // If the shadow hands out 0, the request is enqueued a second time and that id is
            // returned. For example, a first id of 0 leads to a second id of 1, so the app never
            // stores the 0 it treats as no download.
            long id = super.enqueue(request);
            return id == 0 ? super.enqueue(request) : id;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The data directory is a relative path, so it resolves against the working directory and
        // the tests must run from the project root.
        server = ServicePlusServer.start(new File("stubs/serviceplus/data"), 8765);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The singletons are cleared before onCreate, so onCreate builds a new bus, a new
        // IssueManager and a new ServicePlusManager setup instead of keeping those of the last
        // test.
        resetManagers();
        RuntimeEnvironment.getApplication().onCreate();
        // Offered only when not held
        ServicePlusManager.INSTANCE.removeSubscription("com.ironlifemag.ironlife.sub.monthly");
        // The start-up fetch finishes off the main thread, so the test polls until the adapter
        // holds all three issues from the data directory. Tests that count or find products rely
        // on this.
        waitFor(() -> IssueManager.getInstance().getIssuesAdapter().getCount() == 3);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Going through pause, stop and destroy runs the activity's own teardown before the
            // singletons are dropped.
            controller.pause().stop().destroy();
        }
        resetManagers();
    }

    /**
     * Drops the managers and the event bus, so that the application makes them anew. A new bus
     * also forgets a main thread delivery that a worker queued as the test ended: the looper's
     * reset drops it, and the old bus would wait for it ever after.
     */
    private static void resetManagers() throws Exception {
        // The private field names must match those in EventBus, IssueManager and
        // ServicePlusManager. A renamed field makes every test fail in setUp with
        // NoSuchFieldException.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Field issueManager = IssueManager.class.getDeclaredField("sInstance");
        issueManager.setAccessible(true);
        issueManager.set(null, null);
        Field initialized = ServicePlusManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // ServicePlusManager is reached through a static INSTANCE, so only its flag is reset here
        // and the instance itself is kept.
        initialized.set(ServicePlusManager.INSTANCE, false);
    }

    private static void idle() {
        // Runs everything already queued on the main looper without moving the clock, so delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle and a 20 ms sleep, about ten seconds in all. The condition is
        // checked after each idle, so results that background threads posted to the main thread
        // are delivered before the check.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Starts the screen and waits for the start content to bring up the library. */
    private void start(String link) throws Exception {
        // setup takes the activity through create, start, resume and visible. A null link means
        // the activity is started with no intent data.
        controller = Robolectric.buildActivity(WhiteLabelActivity.class, link == null ? null : link(link)).setup();
        activity = controller.get();
        fm = activity.fragmentManager;
        waitFor(() -> shown("storelibrary"));
    }

    private static Intent link(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /** Fetches the config again: the screen starts the analytics and offers the inclusive issue. */
    private void loadConfig() throws Exception {
        ServicePlusManager.INSTANCE.fetchAppConfig();
        // Any alert dialog counts, so this wait assumes no earlier dialog is still on record in
        // the same test.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /** The screen with this tag is the one drawn on top of the content frame. */
    private boolean shown(String tag) {
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.contentFrame);
        Fragment screen = fm.findFragmentByTag(tag);
        // Only the frame's last child counts. A screen that exists but lies under another, or that
        // has no view yet, gives false.
        return screen != null && frame.getChildCount() > 0 && frame.getChildAt(frame.getChildCount() - 1) == screen.getView();
    }

    /** A screen's view (inside the support library's frame). */
    private static View view(Fragment screen) {
        // Child 0 of the fragment's root view is the screen's own layout.
        return ((ViewGroup) screen.getView()).getChildAt(0);
    }

    private ListView menu() {
        // The menu is found by container id, not by tag.
        return (ListView) view(fm.findFragmentById(R.id.menu_fragment));
    }

    /** Chooses a menu entry; with Import/Export on, the positions are those of EVENT. */
    private void choose(EVENT entry) {
        // The list position is the EVENT ordinal, and a null view with id 0 is enough for the
        // click listener. The idle afterwards runs the fragment transaction that the click queued.
        menu().performItemClick(null, entry.ordinal(), 0);
        idle();
    }

    private GridView library() {
        return (GridView) view(fm.findFragmentByTag("storelibrary")).findViewById(R.id.library_grid);
    }

    /** The action on the cell that the library grid shows for the product, once drawn. */
    private String shownAction(long productId) {
        // Moves the clock 100 ms so that delayed layout posts run before the grid is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView grid = library();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Child i of the grid shows adapter position getFirstVisiblePosition() + i. Products
            // scrolled out of view are therefore not found, and the method returns null.
            if (((ProductInfo) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i)).getId() == productId) {
                return ((Button) grid.getChildAt(i).findViewById(R.id.product_action)).getText().toString();
            }
        }
        return null;
    }

    private static boolean logged(String message) {
        // Appboy events are only checked through what the app logs under the Appboy tag.
        return ShadowLog.getLogsForTag("Appboy").stream().anyMatch(log -> log.msg.equals(message));
    }

    private static File fetchIssue(long id, File file) throws Exception {
        try (InputStream in = new URL(ServicePlusManager.INSTANCE.getMibUrl(id)).openStream()) {
            // Files.copy refuses to overwrite, so the target file must not exist yet.
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /**
     * EventBus finds this method by its onEvent name and calls it on the posting thread. That is
     * why the purchase is set before performItemClick returns.
     */
    public void onEvent(PurchaseProductEvent event) {
        purchased = event.mProduct;
    }

    @Test
    public void menuEntriesOpenTheirScreensToggleTheMenuAndReport() throws Exception {
        start(null);
        loadConfig();
        // The start content is the reader under the start screen: Now reading brings it back
        choose(EVENT.NOW_READING);
        // Now reading removes the library from the fragment manager, not just from the frame.
        assertTrue(shown("content") && fm.findFragmentByTag("storelibrary") == null);

        // Each entry, chosen after another one, twice over
        AnalyticsTracker.SENT.clear();
        // Two rounds, so each entry is chosen after a different one, the first entry after the
        // last of the first round included. Every choice must flip the menu and send a screen
        // report.
        for (int round = 0; round < 2; round++) {
            for (EVENT entry : EVENT.values()) {
                String tag = TAGS[entry.ordinal()];
                if (tag != null) {
                    boolean menuShown = activity.slidingMenu.isMenuShowing();
                    choose(entry);
                    assertTrue(tag, shown(tag));
                    // The menu state is taken before each choice, because a choice toggles the
                    // menu whether it was open or closed.
                    assertNotEquals(menuShown, activity.slidingMenu.isMenuShowing());
                    assertTrue(AnalyticsTracker.SENT.contains("Localytics ironlife-localytics-demo: screen " + tag));
                }
            }
        }

        // After Read: the menu's screens, Now reading and library/open
        activity.openIssue(activity.getLocalStartPath());
        waitFor(() -> shown("content"));
        choose(EVENT.HELP);
        assertTrue(shown("help"));
        choose(EVENT.NOW_READING);
        assertTrue(shown("content") && fm.findFragmentByTag("help") == null);
        controller.newIntent(link("internal://library/open"));
        idle();
        assertTrue(shown("storelibrary"));

        // The Library entry counts the new issues
        activity.getSharedPreferences("Badge New", 0).edit().putBoolean("901", true).commit();
        assertEquals("Library (" + IssueManager.getInstance().getUnreadCount() + " new)", menu().getItemAtPosition(0));
    }

    @Test
    public void internalLinksShowTheLinkedProduct() throws Exception {
        start("internal://issue/101");
        // A link to one product narrows the grid to that product alone.
        assertEquals(1, library().getCount());
        assertEquals(101, ((ProductInfo) library().getItemAtPosition(0)).getId());

        controller.newIntent(link("internal://subscriptions/201"));
        idle();
        assertEquals(1, library().getCount());
        assertEquals(201, ((ProductInfo) library().getItemAtPosition(0)).getId());
    }

    @Test
    public void routingRules() throws Exception {
        // A bad id shows the whole library
        start("internal://issue/abc");
        // An id that isn't a number falls back to the full issues adapter and posts no preview
        // event.
        assertSame(IssueManager.getInstance().getIssuesAdapter(), library().getAdapter());
        assertNull(EventBus.getDefault().getStickyEvent(IssuePreviewEvent.class));

        // An unknown link does nothing
        int screens = fm.getBackStackEntryCount();
        boolean menuShown = activity.slidingMenu.isMenuShowing();
        controller.newIntent(link("internal://nowhere/101"));
        idle();
        assertEquals(screens, fm.getBackStackEntryCount());
        assertEquals(menuShown, activity.slidingMenu.isMenuShowing());

        // A menu entry already shown only toggles the menu
        choose(EVENT.STORELIBRARY);
        assertEquals(screens, fm.getBackStackEntryCount());
        // Choosing the library while it is shown adds no screen and only flips the menu.
        assertNotEquals(menuShown, activity.slidingMenu.isMenuShowing());
    }

    @Test
    public void aDownloadedIssueIsReportedUnpackedAndAdded() throws Exception {
        start(null);
        // Set before the config loads, so the analytics started by the config include Appboy
        // logging.
        activity.appboyEnabled = true;
        loadConfig();
        // Yes to the inclusive issue: the library downloads it
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        SharedPreferences states = activity.getSharedPreferences("AlvaVexStoreItemViewStates", 0);
        // Per-product keys in AlvaVexStoreItemViewStates hold the download id, a MibId of 1 and
        // the state. The state is 2 while downloading, shown as "…" on the cell, and 3 once the
        // issue is unpacked.
        long id = states.getLong("101_downloadID", 0);
        assertEquals(1, states.getInt("101_MibId", 0));
        assertEquals(2, states.getInt("101", 0));
        assertEquals("…", shownAction(101));
        // Shadow.extract returns the FileDownloads shadow, which keeps each request by its id.
        DownloadManager.Request request = ((FileDownloads) Shadow.extract(activity.getSystemService(DownloadManager.class))).getRequest(id);
        assertEquals(ServicePlusManager.INSTANCE.getMibUrl(101), shadowOf(request).getUri().toString());

        // The zip arrives and the DownloadManager reports it done
        fetchIssue(101, new File(shadowOf(request).getDestination().getPath()));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        activity.sendBroadcast(done);
        // Completion is asynchronous. It ends with state 3, a "101:1" completion on the server and
        // the issue in the purchased adapter, all waited for together.
        waitFor(() -> states.getInt("101", 0) == 3 && server.getDownloadCompletes().contains("101:1")
                && IssueManager.getInstance().getPurchasedAdapter().getProduct(101) != null);
        assertTrue(new File(ServicePlusManager.INSTANCE.getLibraryPath() + "101", "export.xml").isFile());
        assertTrue(logged("custom event: Issue Downloaded"));
        assertEquals("Read", shownAction(101));

        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        // The same id is sent again with a failed status, and the activity must answer with a
        // toast.
        activity.sendBroadcast(done);
        idle();
        assertEquals("Download Failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStartContentUnpacksAndTheStartScreenOpens() throws Exception {
        start(null);
        assertTrue(new File(activity.getLocalStartPath(), "issue.xml").isFile());
        assertTrue(activity.getActionBar().isShowing());

        // Rotated, the library grid takes the landscape column count, and the platform's super call is made
        Field called = Activity.class.getDeclaredField("mCalled");
        called.setAccessible(true);
        // The platform sets mCalled when Activity.onConfigurationChanged runs. Clearing it first
        // shows that the activity's override called super.
        called.set(activity, false);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue((boolean) called.get(activity));
        // Measuring makes the grid work out its column count for the landscape resources.
        library().measure(0, 0);
        assertEquals(3, library().getNumColumns());
    }

    @Test
    public void sentFeedbackReturnsToTheContent() throws Exception {
        start(null);
        choose(EVENT.FEEDBACK);
        // The menu is opened first, so the test can show that sending closes it.
        activity.slidingMenu.toggle();
        ViewGroup form = (ViewGroup) view(fm.findFragmentByTag("feedback"));
        ((EditText) form.getChildAt(0)).setText("Great issue");
        form.getChildAt(1).performClick();
        assertTrue(logged("feedback: Great issue"));
        assertFalse(activity.slidingMenu.isMenuShowing());
    }

    @Test
    public void anImportedIssueAppearsInTheLibrary() throws Exception {
        start(null);
        choose(EVENT.IMPORT_EXPORT);
        view(fm.findFragmentByTag("importexport")).findViewById(R.id.import_issue).performClick();
        // The import button starts a content picker for a result. That intent is answered below
        // with a file Uri for a zip fetched from the server.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File zip = fetchIssue(102, new File(activity.getCacheDir(), "102.zip"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The imported issue is unpacked in the background and lands in the downloaded adapter,
        // not the purchased one.
        waitFor(() -> IssueManager.getInstance().getDownloadedAdapter().getProduct(102) != null);
        assertTrue(new File(ServicePlusManager.INSTANCE.getLibraryPath() + "102", "export.xml").isFile());
    }

    @Test
    public void theSubscriptionPopupListsSubscriptionsAndBuysOne() throws Exception {
        // Registered before start, so the purchase event reaches onEvent. The bus is dropped in
        // tearDown, so no unregister is needed.
        EventBus.getDefault().register(this);
        start("internal://subscriptions/open");
        ListView list = (ListView) view(fm.findFragmentByTag("SubscriptionsPopup"));
        // Only one subscription is offered, because setUp removed the monthly subscription from
        // the held ones.
        assertEquals(1, list.getCount());
        assertEquals("Iron Life Monthly", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        assertEquals(201, purchased.getId());
    }
}
