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
import com.alvavex.svenbenny.mibkit.adapters.VerticalPagerAdapter;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Jobs 1 and 4: the app opens an issue, pages through it, shows its overlay and thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private final ActivityController<WhiteLabelActivity> controller = Robolectric.buildActivity(WhiteLabelActivity.class);

    private String opened;

    public void onEvent(LoadNewMIBEvent e) {
        opened = e.mMIBPath;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The class names and texts of a view tree. */
    private static String dump(View v) {
        String s = v.getClass().getSimpleName() + (v instanceof TextView ? ((TextView) v).getText() : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += dump(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private ViewGroup open(boolean resume) {
        controller.get().issueOpener.open(IssueParserTest.ISSUE_101, "key", resume);
        idle();
        return (ViewGroup) ((ViewGroup) controller.get().getSupportFragmentManager().findFragmentByTag("content").getView()).getChildAt(0);
    }

    @Test
    public void opensPagesResumesAndNowReadingReturns() throws Exception {
        FragmentManager fm = controller.setup().get().getSupportFragmentManager();
        // the app shows the library once its start content is unpacked
        for (int i = 0; i < 100 && fm.findFragmentByTag("storelibrary") == null; i++) {
            Thread.sleep(20);
            idle();
        }
        EventBus bus = EventBus.getDefault();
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
        bus.post(new SingleTapEvent());
        assertEquals(View.VISIBLE, scrubber.getVisibility());
        scrubber.performItemClick(null, 1, 1);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(dump(pager).matches(".*Three sessions.*Monday: long ride.*"));

        bus.post(new SlidingMenuEvent(SlidingMenuEvent.EVENT.ABOUT));
        idle();
        bus.post(new SingleTapEvent());
        bus.post(new SlidingMenuEvent(SlidingMenuEvent.EVENT.NOW_READING));
        idle();
        assertNull(fm.findFragmentByTag("about"));
        assertSame(reader.getParent(), fm.findFragmentByTag("content").getView());
        assertEquals(View.GONE, scrubber.getVisibility());
        assertEquals(1, ((ViewPager) open(true).getChildAt(0)).getCurrentItem());
    }
}
