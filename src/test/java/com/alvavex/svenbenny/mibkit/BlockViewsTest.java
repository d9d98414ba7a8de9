/*
 * Renders blocks through BlockRenderer.createBlockViews into one shared FrameLayout and checks the
 * views returned and added. Each build places the block at 100x80 with 5,5 margins and a scale of
 * 3. kids lists each child's class and margins in order, so one string checks both ordering and
 * placement. The last test checks BlockPagerAdapter's looping and padding.
 */
package com.alvavex.svenbenny.mibkit;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.*;
import android.view.*;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.adapters.BlockPagerAdapter;
import com.alvavex.svenbenny.mibkit.fragments.BlockFragment;
import com.alvavex.svenbenny.mibkit.model.*;
import com.alvavex.svenbenny.mibkit.render.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.ViewIdUtils;
import com.alvavex.svenbenny.mibkit.views.ZoomableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Jobs 3 and 4: createBlockViews per item type, popup, zoom, empty block and index; the slideshow loop. */
@RunWith(RobolectricTestRunner.class)
public class BlockViewsTest {
    /**
     * JUnit makes a new test object per test, so each test gets a fresh activity, fragment and
     * empty parent.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final Fragment fragment = new Fragment();
    private final FrameLayout parent = new FrameLayout(activity);

    {
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commit();
        // Running the transaction now attaches the fragment before any test renders with it.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    static Block block(BlockItem... items) {
        Block b = new Block();
        b.id = "b";
        // The height of 50 is what the empty block test expects on the placeholder it gets back.
        b.height = 50;
        b.items.addAll(Arrays.asList(items));
        return b;
    }

    static <T extends BlockItem> T item(T item, int left) {
        item.file = "/issue/a.png";
        // Left and top share one value, so each item's offset shows up as equal margins.
        item.left = item.top = left;
        return item;
    }

    static MediaItem fullscreen() {
        MediaItem m = new MediaItem();
        m.displayMode = DisplayMode.FULLSCREEN;
        return m;
    }

    private List<View> build(Block b, int index) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(100, 80);
        p.leftMargin = p.topMargin = 5;
        // An index of -1 appends the views at the end of the parent.
        return BlockRenderer.createBlockViews(fragment, parent, b, p, 3f, null, index);
    }

    // each child's class and left,top margins
    private static String kids(ViewGroup g) {
        String s = "";
        for (int i = 0; i < g.getChildCount(); i++) {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) g.getChildAt(i).getLayoutParams();
            s += " " + g.getChildAt(i).getClass().getSimpleName() + p.leftMargin + "," + p.topMargin;
        }
        return s;
    }

    @Test
    public void eachItemTypeWithOverlaysRaisedAndInlineMediaOnTop() {
        assertEquals(6, build(block(item(new MediaItem(), 1), item(new OverlayItem(), 3), item(new ImageItem(), 0),
                fullscreen(), new HostedItem(), item(new FullFrameItem(), 0), new TextItem()), -1).size());
        // Seven items give six returned views. Margins add the item's offset to the block's 5: the
        // overlay's 3 gives 8,8 and the media item's 1 gives 6,6. Both come last, so they lie
        // above the rest.
        assertEquals(" ImageView5,5 ViewPager5,5 WebView5,5 TextView5,5 ImageView8,8 VideoView6,6", kids(parent));
    }

    @Test
    public void inlinePopupHoldsTheViewsAtItsTopLeftAndModalPopupNone() {
        Block b = block(item(new ImageItem(), 0), new TextItem());
        b.popup = new Popup();
        b.popup.type = PopupType.MODAL;
        // A modal popup renders nothing, either returned or added.
        assertTrue(build(b, -1).isEmpty() && parent.getChildCount() == 0);
        b.backgroundColor = 0xFFFF0000;
        b.popup.type = PopupType.INLINE;
        b.popup.visible = false;
        View popup = build(b, -1).get(0);
        assertEquals(" InlinePopupView5,5", kids(parent));
        // Inside the popup the views sit at 0,0. The first child is a View, which appears only
        // after a background colour has been set.
        assertEquals(" View0,0 ImageView0,0 TextView0,0", kids((ViewGroup) popup));
        assertEquals(View.GONE, popup.getVisibility());
        // The popup's view id comes from the block id through ViewIdUtils.toViewId.
        assertEquals(ViewIdUtils.toViewId("b"), popup.getId());
    }

    @Test
    public void zoomOpensAtTheFitFactorWithinMaxZoomAndPanAtMostOne() {
        Block b = block(new TextItem(), item(new ImageItem(), 0));
        b.zoom = 4;
        b.imageWidth = b.imageHeight = 100;
        b.frameWidth = 50;
        b.frameHeight = 40;
        // fit = min(100/50, 100/40) = 2; max = min(100*4/100, 100*4/80) = 4
        assertEquals(2f, ((ZoomableImageView) build(b, -1).get(0)).getZoom(), 0f);
        b.frameWidth = b.frameHeight = 10;
        // A frame of 10 gives a fit of min(100/10, 100/10) = 10, which the maximum of min(4, 5) =
        // 4 cuts down to 4.
        assertEquals(4f, ((ZoomableImageView) build(b, -1).get(0)).getZoom(), 0f);
        b.zoom = 1;
        b.panning = true;
        // With a zoom of 1 the maximum is min(100/100, 100/80) = 1, so the view opens at 1.
        assertEquals(1f, ((ZoomableImageView) build(b, -1).get(0)).getZoom(), 0f);
        // inside an inline popup the image lies at the popup's top left
        b.popup = new Popup();
        assertEquals(" ZoomableImageView0,0", kids((ViewGroup) build(b, -1).get(0)));
        b.popup = null;
        b.items.remove(1);
        // Once the image is removed, the text item alone renders nothing.
        assertTrue(build(b, -1).isEmpty());
    }

    @Test
    public void emptyBlockTakesItsPlaceAndItemsGoInAtTheIndex() {
        Block b = block();
        b.backgroundColor = 0xFF0000FF;
        // An empty block still returns one view, and that view carries the block's background
        // colour.
        assertEquals(0xFF0000FF, ((ColorDrawable) build(b, -1).get(0).getBackground()).getColor());
        assertEquals(50, build(block(), -1).get(0).getLayoutParams().height);
        b = block(fullscreen(), item(new ImageItem(), 0));
        b.backgroundColor = 0xFFFF0000;
        build(b, 1);
        build(block(item(new ImageItem(), 0)), 99);
        // All four builds add to the same parent. An index of 1 puts the new views among the
        // earlier ones, and 99, past the end, adds at the end.
        assertEquals(" View5,5 View5,5 ImageView5,5 Space0,5 ImageView5,5", kids(parent));
    }

    @Test
    public void slideshowLoopsOverBlocksPaddedToTheMinimum() {
        Block a = block(), b = block();
        BlockPagerAdapter adapter = new BlockPagerAdapter(activity.getSupportFragmentManager());
        adapter.setBlocks(Arrays.asList(a, b));
        adapter.setMinimumCount(5);
        adapter.setLooping(true);
        // Looping reports Integer.MAX_VALUE pages, while getRealCount gives the two blocks.
        assertEquals(Integer.MAX_VALUE, adapter.getCount());
        assertEquals(2, adapter.getRealCount());
        // A,B padded to A,B,A,B,A,B
        assertSame(b, ((BlockFragment) adapter.getItem(5)).getArguments().getSerializable("block"));
        adapter.setBlocks(Arrays.asList());
        // With no blocks the count is 0, even with looping on.
        assertEquals(0, adapter.getCount());
    }
}
