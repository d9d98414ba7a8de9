/*
 * Drives SingleIssueActivity under Robolectric through its start paths. They cover no network, a
 * refused or failing licence check, an assets zip unpacked or failing, the issue path kept or
 * rebuilt, and expansion download states. setUp drops the bus and manager singletons, clears
 * ServicePlusManager's initialized flag and reruns the application start. start() can add a zip to
 * an extra asset path before the activity is set up. Tests then click dialogs by title, check
 * toasts and wait on the main looper. tearDown clears the static inclusive issue flags and
 * unregisters the activity.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import de.greenrobot.event.EventBus;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.mibkit.ContentFragment;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.whitelabelapplication.expansion.ExpansionFileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The single-issue app's jobs, run through SingleIssueActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleIssueActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity of the latest start(), which tearDown unregisters from the bus.
     */
    private SingleIssueActivity activity;

    @Before
    public void setUp() throws Exception {
        // The bus and the managers live on from an earlier test, whose last main thread delivery
        // the looper's reset may have dropped: start them anew.
        ProductsTest.dropSingletons(EventBus.class, IssueManager.class, BillingManager.class);
        // INSTANCE itself is kept; clearing initialized lets app.onCreate initialize it again.
        Field initialized = ServicePlusManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(ServicePlusManager.INSTANCE, false);
        app.onCreate();
    }

    @After
    public void tearDown() {
        // Static flags outlive the activity, so a test that sets them must not leak them into the
        // next.
        WhiteLabelActivity.inclusiveIssueShown = false;
        WhiteLabelActivity.inclusiveIssuePending = false;
        if (EventBus.getDefault().isRegistered(activity)) {
            EventBus.getDefault().unregister(activity);
        }
    }

    /** Builds the activity, bundles the zip (null: none) in its assets and starts it. */
    private void start(byte[] bundled) throws Exception {
        // The zip goes in as assets/bundled.zip inside a new archive in the cache folder. That
        // archive is added to the not yet created activity's assets, so onCreate during setup sees
        // it.
        var controller = Robolectric.buildActivity(SingleIssueActivity.class);
        if (bundled != null) {
            File apk = new File(app.getCacheDir(), "bundle.apk");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
                out.putNextEntry(new ZipEntry("assets/bundled.zip"));
                out.write(bundled);
            }
            controller.get().getAssets().addAssetPath(apk.getPath());
        }
        activity = controller.setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round moves main-looper time on by 100 ms and sleeps 20 ms for worker threads. It
        // fails with "timed out" after 300 rounds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Clicks the button of the last dialog shown with the title. */
    private void click(int title, int button) {
        // Several dialogs may share a title across starts; reduce keeps the last one shown, and
        // get() throws if none matches.
        Dialog last = ShadowDialog.getShownDialogs().stream()
                .filter(d -> app.getString(title).equals(String.valueOf(shadowOf(d).getTitle()))).reduce((a, b) -> b).get();
        ((AlertDialog) last).getButton(button).performClick();
        // Runs the work posted by the click before the caller's checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean toasted(int text) {
        return ShadowToast.showedToast(app.getString(text));
    }

    @Test
    public void googleOfflineWithoutFileSaysSoAndFinishes() throws Exception {
        WhiteLabelActivity.inclusiveIssueShown = true;
        // No active network and no expansion file: the no-internet dialog's neutral button must
        // finish the activity.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(null);
        click(R.string.single_issue_no_internet_title, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleLicenceRefusedShowsFailureDialog() throws Exception {
        // The permission is granted, yet isLicensed must be false. Each button is tried on a fresh
        // start, with tearDown between rounds.
        shadowOf(app).grantPermissions("com.android.vending.CHECK_LICENSE");
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            WhiteLabelActivity.inclusiveIssueShown = true;
            start(null);
            assertFalse(LicenseChecker.isLicensed(app));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
            click(R.string.single_license_fail_title, button);
            // Continue detaches the screen; Exit and Cancel close it.
            boolean positive = button == DialogInterface.BUTTON_POSITIVE;
            // For example, with BUTTON_NEGATIVE positive is false, so the activity must be
            // finishing and still the application's current activity.
            assertEquals(!positive, activity.isFinishing());
            assertEquals(!positive, ((WhiteLabelApplication) app).getCurrentActivity() == activity);
            tearDown();
        }
    }

    @Test
    public void googleApplicationErrorFinishes() throws Exception {
        WhiteLabelActivity.inclusiveIssueShown = true;
        // Denying the permission must give the application-error toast and finish.
        shadowOf(app).denyPermissions("com.android.vending.CHECK_LICENSE");
        start(null);
        assertTrue(toasted(R.string.single_issue_license_app_fail));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void amazonBundledIssueIsUnpackedAndOpened() throws Exception {
        WhiteLabelActivity.inclusiveIssuePending = true;
        // start.zip from the test assets is bundled. Once the "content" fragment exists, the
        // bundle must be copied to files, unpacked at the issue path, and that path passed to the
        // fragment.
        start(app.getAssets().open("start.zip").readAllBytes());
        FragmentManager fm = activity.getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag("content") != null);
        String issuePath = ServicePlusManager.INSTANCE.getIssuePath();
        assertTrue(new File(app.getFilesDir(), "bundled.zip").exists());
        assertTrue(new File(issuePath, "issue.xml").exists());
        assertEquals(issuePath, fm.findFragmentByTag("content").getArguments().getString(ContentFragment.ARG_PATH));
        // the start content's and the issue's progress, both closed
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue(d instanceof ProgressDialog && !d.isShowing());
        }
    }

    @Test
    public void amazonWithoutBundledIssueFinishes() throws Exception {
        WhiteLabelActivity.inclusiveIssuePending = true;
        start(null);
        waitFor(() -> activity.isFinishing());
        assertTrue(toasted(R.string.single_issue_amazon_mib_missing));
    }

    @Test
    public void amazonFailedUnpackDeletesFolder() throws Exception {
        WhiteLabelActivity.inclusiveIssuePending = true;
        byte[] zip = app.getAssets().open("start.zip").readAllBytes();
        // Half of the zip's bytes give an archive that cannot be fully unpacked.
        start(Arrays.copyOf(zip, zip.length / 2));
        File issueDir = new File(ServicePlusManager.INSTANCE.getIssuePath());
        // A folder placed in the issue path before the failure must be deleted along with it.
        new File(issueDir, "partial").mkdirs();
        waitFor(() -> activity.isFinishing());
        assertTrue(toasted(R.string.single_issue_decompress_failed));
        assertFalse(issueDir.exists());
    }

    @Test
    public void issuePathIsRebuiltOnlyWhenItDiffers() throws Exception {
        start(null);
        // The first start builds a path ending in my_single_issue. A different path stored in the
        // content fragment's preferences is then kept as is by the next start.
        assertTrue(ServicePlusManager.INSTANCE.getIssuePath().endsWith("/my_single_issue/"));
        app.getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0).edit().putString("issue", "/kept/").commit();
        tearDown();
        start(null);
        assertEquals("/kept/", ServicePlusManager.INSTANCE.getIssuePath());
    }

    @Test
    public void downloadStates() throws Exception {
        start(null);
        // until the start content is unpacked
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        File file = new File(ExpansionFileHelper.getExpansionFilePath(activity));
        file.getParentFile().mkdirs();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // States 15 to 19 each must delete the file created just before them. Afterwards the
        // orientation is unspecified again and a download-failed toast has been shown.
        for (int state = 15; state <= 19; state++) {
            file.createNewFile();
            activity.onDownloadStateChanged(state);
            assertFalse(file.exists());
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(toasted(R.string.single_issue_download_failed));
        // Complete: the delivered file (not a zip here) is unpacked.
        try (RandomAccessFile delivered = new RandomAccessFile(file, "rw")) {
            // The length is set to the expected expansion size. State 5 then must start unpacking,
            // which fails with the decompress toast and finishes the activity.
            delivered.setLength(ExpansionFileHelper.getExpansionFileSize(activity));
        }
        activity.onDownloadStateChanged(5);
        waitFor(() -> activity.isFinishing());
        assertTrue(toasted(R.string.single_issue_decompress_failed));
    }
}
