/*
 * Runs the reader inside WhiteLabelActivity. start sets up the activity and waits for the library,
 * and open goes through issueOpener and returns the reader root of the content fragment. That root
 * holds the page pager, the overlay pager and the thumbnail scrubber as children 0, 1 and 2. dump
 * flattens a view tree into class names and texts, so tests can search it for content.
 */
package com.alvavex.svenbenny.mibkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.SlidingMenuEvent;
import com.alvavex.svenbenny.mibkit.adapters.ThumbnailAdapter;
import com.alvavex.svenbenny.mibkit.adapters.VerticalPagerAdapter;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.model.Issue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 1 and 4: the app opens an issue, pages through it, shows its overlay and thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Only built here. start sets the activity up, and tearDown assumes that every test has called
     * start.
     */
    private final ActivityController<WhiteLabelActivity> controller = Robolectric.buildActivity(WhiteLabelActivity.class);
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by onEvent while this test object is registered on the bus.
     */
    private String opened;

    public void onEvent(LoadNewMIBEvent e) {
        opened = e.mMIBPath;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    static void idle() {
        // Moves the clock one second each time, so delayed posts such as page loads and animations
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The class names and texts of a view tree. */
    private static String dump(View v) {
        // Names and texts are joined with no separator, so the tests can only search for
        // substrings or patterns.
        String s = v.getClass().getSimpleName() + (v instanceof TextView ? ((TextView) v).getText() : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += dump(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    /** Starts the app and waits for the library, which it shows once its start content is unpacked. */
    private FragmentManager start() throws InterruptedException {
        FragmentManager fm = controller.setup().get().getSupportFragmentManager();
        // Up to 100 rounds of a 20 ms sleep and a one-second idle. If the library never appears,
        // the method returns anyway and the test fails later.
        for (int i = 0; i < 100 && fm.findFragmentByTag("storelibrary") == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return fm;
    }

    private ViewGroup open(boolean resume) {
        return open(IssueParserTest.ISSUE_101, resume);
    }

    private ViewGroup open(String issuePath, boolean resume) {
        // The issue is opened with the key "key". The flag chooses whether to resume at the saved
        // page.
        controller.get().issueOpener.open(issuePath, "key", resume);
        idle();
        // Child 0 of the content fragment's view is the reader root that the tests take apart.
        return (ViewGroup) ((ViewGroup) controller.get().getSupportFragmentManager().findFragmentByTag("content").getView()).getChildAt(0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensPagesResumesAndNowReadingReturns() throws Exception {
        FragmentManager fm = start();
        EventBus bus = EventBus.getDefault();
        // Registered only for the open call, so only the load event of that call is recorded.
        bus.register(this);
        ViewGroup reader = open(false);
        bus.unregister(this);
        assertEquals(IssueParserTest.ISSUE_101, opened);
        ViewPager pager = (ViewPager) reader.getChildAt(0);
        assertTrue(dump(pager).contains("IRON LIFE 01/2026"));
        ViewPager overlay = (ViewPager) reader.getChildAt(1);
        assertTrue(dump(((VerticalPagerAdapter) overlay.getAdapter()).getFragment(0).getView()).endsWith("ImageView"));
        Gallery scrubber = (Gallery) reader.getChildAt(2);
        // a 6x8 page and an 8x4 overlay give 8x8
        android.graphics.drawable.Drawable thumb = ((ImageView) scrubber.getAdapter().getView(1, null, scrubber)).getDrawable();
        assertEquals("8x8", thumb.getIntrinsicWidth() + "x" + thumb.getIntrinsicHeight());
        // with no thumbnail files the page has no picture
        Issue bare = new Issue(tmp.getRoot().getPath());
        bare.verticals.add(bare.overlay = new VerticalListElement("a", "A", null));
        thumb = ((ImageView) new ThumbnailAdapter(controller.get().getResources(), bare).getView(0, null, scrubber)).getDrawable();
        assertNull(((android.graphics.drawable.BitmapDrawable) thumb).getBitmap());
        // A single tap makes the scrubber visible.
        bus.post(new SingleTapEvent());
        assertEquals(View.VISIBLE, scrubber.getVisibility());
        // Clicking thumbnail 1 moves the pager to page 1.
        scrubber.performItemClick(null, 1, 1);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(dump(pager).matches(".*Three sessions.*Monday: long ride.*"));

        bus.post(new SlidingMenuEvent(SlidingMenuEvent.EVENT.ABOUT));
        idle();
        // This tap hides the scrubber again, and it must stay hidden after the return to Now
        // reading.
        bus.post(new SingleTapEvent());
        bus.post(new SlidingMenuEvent(SlidingMenuEvent.EVENT.NOW_READING));
        idle();
        assertNull(fm.findFragmentByTag("about"));
        // Now reading reuses the same reader view instead of building a new one.
        assertSame(reader.getParent(), fm.findFragmentByTag("content").getView());
        assertEquals(View.GONE, scrubber.getVisibility());
        // Reopening with resume set returns to page 1, the page left earlier.
        assertEquals(1, ((ViewPager) open(true).getChildAt(0)).getCurrentItem());
    }

    private void write(String path, String xml) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes());
    }

    @Test
    public void aSlideshowOnABlockWithAnIdShowsItsSlidesWhenItsPageIsMadeAgain() throws Exception {
        // Three pages, so moving two pages on leaves the first one outside the pager's kept
        // neighbours.
        write("issue.xml", "<issue><device>name_768x1024</device><verticals><vertical link='a'/><vertical link='b'/>"
                + "<vertical link='c'/></verticals></issue>");
        write("verticals/a/vertical.xml", "<vertical><block id='slides' x='0' y='0' width='768' height='400'><hosted loop='true'>"
                + "<block><text>Slide one</text></block><block><text>Slide two</text></block></hosted></block></vertical>");
        for (String page : new String[] {"b", "c"}) {
            write("verticals/" + page + "/vertical.xml", "<vertical><block x='0' y='0' width='768' height='100'><text>Page</text></block></vertical>");
        }
        start();
        ViewPager pager = (ViewPager) open(tmp.getRoot().getPath(), false).getChildAt(0);
        assertTrue(dump(pager).contains("Slide one"));
        // two pages on, the first page goes; back, it is made again
        pager.setCurrentItem(2, false);
        idle();
        assertFalse(dump(pager).contains("Slide one"));
        pager.setCurrentItem(0, false);
        idle();
        // The slideshow's slides must come back when the page is built again.
        assertTrue(dump(pager).contains("Slide one"));
    }
}
