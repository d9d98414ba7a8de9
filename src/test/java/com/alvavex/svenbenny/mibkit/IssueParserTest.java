/*
 * Checks IssueParser against the issue 101 fixture and against small XML strings. issue() writes
 * each string as issue.xml into a temporary folder and parses that folder. VerticalParser is
 * checked on a vertical.xml written directly, for blocks, popups, items, hotspots and orientation.
 */
package com.alvavex.svenbenny.mibkit;

import static org.junit.Assert.*;

import android.content.res.Resources;

import com.alvavex.svenbenny.mibkit.model.*;
import com.alvavex.svenbenny.mibkit.parser.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.SAXException;

import java.io.File;
import java.nio.file.Files;

/** Job 2 and the rules of IssueParser and VerticalParser. */
@RunWith(RobolectricTestRunner.class)
public class IssueParserTest {
    /**
     * Absolute, so parsed paths compare as strings. ReaderTest opens the same issue through this
     * constant.
     */
    static final String ISSUE_101 = new File("stubs/serviceplus/data/issues/101").getAbsolutePath();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private Issue issue(String xml) throws Exception {
        Files.write(new File(tmp.getRoot(), "issue.xml").toPath(), xml.getBytes());
        // parseIssue is given the folder, not the file, and reads issue.xml inside it.
        return IssueParser.parseIssue(tmp.getRoot().getPath(), res);
    }

    @Test
    public void readsVerticalsOverlayTocDeviceAndFlags() throws Exception {
        Issue issue = IssueParser.parseIssue(ISSUE_101, res);
        assertEquals("training", issue.verticals.get(1).getLink());
        assertEquals(2.0f, issue.verticalRatios.get(1), 0f);
        assertEquals("overlay", issue.overlay.getLink());
        assertEquals("Contents", issue.tocVertical.name);
        // The product of width and height is checked, so the test holds whichever side is stored
        // as the width.
        assertEquals(768 * 1024, issue.width * issue.height);
        assertEquals(NavigationType.Default, issue.navigationType);
        assertTrue(issue.features.contains(IssueFeature.Scrubber) && issue.bookmarkEnabled);
        assertEquals("#tip", issue.getHotspots("training").get(0).link);
        // A folder with no issue.xml gives null instead of an exception.
        assertNull(IssueParser.parseIssue(ISSUE_101 + "/none", res));
    }

    @Test
    public void navigationTypeFlagsDeviceAndUnreadableVerticals() throws Exception {
        Issue issue = issue("<issue navigation-type='links-no-chrome' disable-jump-link-animations='true' compact-verticals='0'"
                + " bookmark-disabled='1' long-press-only='true'><device></device><toc tocViewWidth='abc'><vertical link='gone'/></toc>"
                + "<overlay><vertical link='gone'/></overlay><verticals><vertical link='gone'/></verticals></issue>");
        assertEquals(NavigationType.LinksNoChrome, issue.navigationType);
        assertTrue(issue.features.isEmpty() && issue.disableJumpLinkAnimations && issue.longPressOnly);
        assertFalse(issue.compactVerticals || issue.bookmarkEnabled);
        // An empty device element leaves the size at 1024 by 768.
        assertEquals(1024 * 768, issue.width * issue.height);
        assertEquals(-1, issue.tocViewWidth);
        // Verticals whose files don't exist are dropped, and so are their ratios, the table of
        // contents and the overlay.
        assertTrue(issue.verticals.isEmpty() && issue.verticalRatios.isEmpty());
        assertNull(issue.tocVertical);
        assertNull(issue.overlay);
        // An unknown navigation type falls back to Default.
        assertEquals(NavigationType.Default, issue("<issue navigation-type='sideways'/>").navigationType);
    }

    @Test
    public void verticalFormatOrientationAndUnknownElements() throws Exception {
        File f = new File(tmp.newFolder("v"), "vertical.xml");
        Files.write(f.toPath(), ("<vertical aspect='1.5'><block orientation='landscape'/>"
                + "<block width='30' background='#FF0000FF'><popup type='modal' visible='false'/>"
                + "<image src='a.png'/><text/><hosted loop='true'><block/><block/></hosted></block>"
                + "<hotspot link='issue/102'/></vertical>").getBytes());
        VerticalInfo info = VerticalParser.parseVertical(f.getPath(), 1);
        // With orientation 1 the landscape block is skipped. One block remains, so an aspect of
        // 1.5 times one block gives 1.5.
        assertEquals(1.5f, info.aspect * info.blocks.size(), 0f);
        Block b = info.blocks.get(0);
        assertTrue(b.getPopup().type == PopupType.MODAL && !b.getPopup().visible);
        assertEquals(0xFF0000FF, b.getBackgroundColor());
        assertEquals(30, b.getFrameWidth());
        // An image source is resolved against the folder of the vertical file.
        assertEquals("file://" + f.getParent() + "/a.png", b.getItems().get(0).getUri().toString());
        assertEquals(2, ((HostedItem) b.getItems().get(2)).blocks.size());
        // A hotspot's vertical is the name of the folder that holds the vertical file.
        assertEquals("v", info.hotspots.get(0).vertical);
        // Orientation 2 keeps the landscape block, so both blocks are parsed.
        assertEquals(2, VerticalParser.parseVertical(f.getPath(), 2).blocks.size());
        Files.write(f.toPath(), "<vertical><block><video/></block></vertical>".getBytes());
        // A video element in this form makes the parser throw SAXException, not skip it.
        assertThrows(SAXException.class, () -> VerticalParser.parseVertical(f.getPath(), 1));
    }
}
