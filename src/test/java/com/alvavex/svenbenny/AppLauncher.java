/*
 * Runs the app as a single Robolectric test. Before any test it starts a local Service Plus server
 * on port 8765 with the stub data. The test then builds and sets up the chosen activity and pumps
 * the main looper until the library has loaded. Finally it prints the visible text of the window
 * and of any showing dialog, and draws the window into target/screen.png. The server is stopped
 * after the class finishes.
 */
package com.alvavex.svenbenny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.SingleIssueActivity;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import serviceplus.ServicePlusServer;

/**
 * The start: runs the app as Android would, under Robolectric, against the Service Plus stand-in.
 * Left out of the normal test run; README names the command. -Dlauncher.activity=single starts
 * the single-issue activity instead of the main one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h1200dp")
public class AppLauncher {

    private static ServicePlusServer server;

    /** The server runs before Robolectric starts the application, whose start fetches the config. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = ServicePlusServer.start(new File("stubs/serviceplus/data"), 8765);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launch() throws Exception {
        // Any other value, or no value, starts WhiteLabelActivity.
        boolean single = "single".equals(System.getProperty("launcher.activity"));
        Class<? extends Activity> type = single ? SingleIssueActivity.class : WhiteLabelActivity.class;
        // setup takes the activity through create, start, resume and visible, so it is on screen
        // before the loop begins.
        Activity activity = Robolectric.buildActivity(type).setup().get();

        // Let the main looper run until the library has loaded (or 20 s have passed).
        long end = System.currentTimeMillis() + 20000;
        // Each pass runs the queued main-looper tasks and then sleeps 100 ms so that background
        // work can post its results; this is roughly 200 passes at most.
        while (System.currentTimeMillis() < end && !libraryLoaded()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Ten more passes, about one second, after loading give the UI time to apply the loaded
        // data before it is read.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getTitle() + " ===");
        printText(root);
        // Only the most recently created dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            printText(dialog.getWindow().getDecorView());
        }

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measure and layout at the display size must run before draw, or the views have no size
        // to draw into.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must exist, or FileOutputStream
        // throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== window drawn to " + png.getAbsolutePath() + " ===");
    }

    private static boolean libraryLoaded() {
        // All three must hold: a library exists, it reports itself up to date, and the issues
        // adapter has at least one product.
        return ServicePlusManager.INSTANCE.getLibrary() != null && ServicePlusManager.INSTANCE.getLibrary().isUpToDate()
                && IssueManager.getInstance().getIssuesAdapter().getCount() > 0;
    }

    /**
     * Prints the text of every shown TextView (buttons and fields included), depth first; of the
     * content frame only the screen drawn on top.
     */
    private static void printText(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // For the content frame, the loop starts at its last child, the one drawn on top, so
            // with 3 children only index 2 is visited. Math.max keeps an empty frame's -1 from
            // being used as a start.
            int top = view.getId() == R.id.contentFrame ? group.getChildCount() - 1 : 0;
            for (int i = Math.max(top, 0); i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
