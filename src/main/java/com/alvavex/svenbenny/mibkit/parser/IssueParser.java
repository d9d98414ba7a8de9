/*
 * Builds an Issue from the issue.xml in the given folder, using android.sax listeners that fill
 * fields while the document streams through Xml.parse. Root attributes set flags and the
 * navigation type, and child text elements set brand, guid, descriptions and the target size. Each
 * vertical named under toc, overlay or verticals triggers a parse of its own vertical.xml through
 * VerticalParser. A vertical is kept only when that parse succeeds; list verticals also contribute
 * their aspect ratio and hotspots in document order. IO failures yield null, while SAX errors from
 * issue.xml reach the caller.
 */
package com.alvavex.svenbenny.mibkit.parser;

import android.content.res.Resources;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.alvavex.svenbenny.mibkit.DimenIds;
import com.alvavex.svenbenny.mibkit.model.Issue;
import com.alvavex.svenbenny.mibkit.model.IssueFeature;
import com.alvavex.svenbenny.mibkit.model.NavigationType;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.Hotspot;
import com.alvavex.svenbenny.mibkit.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A parser that reads an xml file describing an Issue and creates the required
 * Java objects.
 * 
 */
public final class IssueParser
{
    /**
     * Parses a decimal int. For example, "42" gives 42, while null or "abc" gives defaultValue.
     */
    static int parseIntOrDefault(String value, int defaultValue) {
        if (value != null) {
            try {
                return Integer.valueOf(value);
            } catch(NumberFormatException e) {}
        }

        return defaultValue;
    }

    /**
     * Expects path to be a folder holding issue.xml and a verticals subfolder. Returns null if
     * issue.xml cannot be opened or read.
     */
    public static Issue parseIssue(String path, final Resources resources) throws SAXException
    {
        InputStream in = null;

        final Issue issue = new Issue(path);

        final String verticalsPath = path + File.separator + "verticals";

        // The listeners append straight into the issue's own lists through these aliases.
        final ArrayList<VerticalListElement> verticals = issue.verticals;
        final ArrayList<Float> verticalRatios = issue.verticalRatios;

        // All listeners are registered before parsing and fire only during Xml.parse, in document
        // order.
        RootElement root = new RootElement("issue");
        root.setStartElementListener(new StartElementListener() {
            @Override
            public final void start(Attributes attributes) {
                // An absent attribute leaves these fields null.
                issue.mibVersion = attributes.getValue("mib-version");
                issue.orientation = attributes.getValue("orientation");

                // Now check for the optional "long-press-only" attribute
                issue.longPressOnly = Boolean.parseBoolean(
                        attributes.getValue("long-press-only"));

                // Set the navigation type, defaulting to DEFAULT
                NavigationType t = null;
                // Matching is case-insensitive. An absent or unrecognised value falls back to
                // Default.
                String type = attributes.getValue("navigation-type");
                if (type != null) {
                    if (type.equalsIgnoreCase("default")) {
                        t = NavigationType.Default;
                    } else if (type.equalsIgnoreCase("manual")) {
                        t = NavigationType.Manual;
                    } else if (type.equalsIgnoreCase("links")) {
                        t = NavigationType.Links;
                    } else if (type.equalsIgnoreCase("links-no-chrome")) {
                        t = NavigationType.LinksNoChrome;
                    }
                }
                if (t == null)
                    t = NavigationType.Default;
                issue.navigationType = t;

                String animations = attributes.getValue("disable-jump-link-animations");
                // Any value other than "0" turns the flag on. For example, "1" or "true" enables
                // it, while "0" or a missing attribute leaves it off.
                issue.disableJumpLinkAnimations = animations != null && animations.equalsIgnoreCase("0") == false;

                // Default navigation gets every IssueFeature; every other navigation type gets
                // none.
                if (t != NavigationType.Default) {

                    issue.features = EnumSet.noneOf(IssueFeature.class);
                } else {
                    issue.features = EnumSet.allOf(IssueFeature.class);
                }

                String compactVerticals = attributes.getValue("compact-verticals");
                issue.compactVerticals = compactVerticals != null && compactVerticals.equalsIgnoreCase("0") == false;

                String value = attributes.getValue("bookmark-disabled");
                // This flag is inverted. A missing attribute or "0" leaves bookmarks enabled, and
                // any other value disables them.
                issue.bookmarkEnabled = !(value != null && !value.equalsIgnoreCase("0"));
            }
        });

        Element brandAttr = root.getChild("brand");
        brandAttr.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                issue.brand = body;
            }
        });

        Element guidAttr = root.getChild("issue-guid");
        guidAttr.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public final void end(String body) {
                issue.issueGuid = body;
            }

        });

        // The publication-date text is read but not stored.
        Element pubdateAttr = root.getChild("publication-date");
        pubdateAttr.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public final void end(String body) {
            }
        });

        Element descAttr = root.getChild("description");
        descAttr.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public final void end(String body) {
                issue.description = body;
            }
        });

        Element shortDescAttr = root.getChild("short-description");
        shortDescAttr.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public final void end(String body) {
                issue.shortDescription = body;
            }
        });

        // The device string carries the target resolution of the package
        final Element deviceAttr = root.getChild("device");
        deviceAttr.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public final void end(String body) {
                issue.device = body;
                
                // For a body such as "tablet_1280x800", the first segment is skipped, the second
                // gives width 1280 and height 800, and any later segments are ignored. An empty
                // body falls back to 1024x768.
                if (issue.device != null && issue.device.length() > 0) {
                    LogUtil.log("Issue", "device: " + issue.device);

                    // The size is delimited by an underscore
                    TextUtils.StringSplitter s = new TextUtils.SimpleStringSplitter('_');
                    s.setString(issue.device);

                    int i = 0;
                    for (String sizeString : s) {
                        // We only care about the second part of the device
                        // string
                        switch (i) {
                        case 0:
                            break;

                        case 1:
                            // The second segment must contain an "x" between two integers.
                            // Otherwise an uncaught exception leaves this listener.
                            String[] widthHeightPair = sizeString.split("x");
                            issue.width = Integer.valueOf(widthHeightPair[0]);
                            issue.height = Integer.valueOf(widthHeightPair[1]);
                        }

                        i++;
                    }
                } else {
                    issue.width = 1024;
                    issue.height = 768;
                }
            }
        });

        // The mib-size text is read but not stored.
        final Element miBSizeAttr = root.getChild("mib-size");
        miBSizeAttr.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public final void end(String body) {
            }
        });

        final Element tocAttr = root.getChild("toc");
        tocAttr.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes)
            {
                // A missing or non-numeric size becomes -1.
                final int tocViewWidth = parseIntOrDefault(attributes.getValue("tocViewWidth"), -1);
                final int tocViewHeight = parseIntOrDefault(attributes.getValue("tocViewHeight"), -1);

                issue.tocViewWidth = tocViewWidth;
                issue.tocViewHeight = tocViewHeight;
            }
        });

        // Only vertical elements nested inside toc reach this listener.
        final Element tocVerticalAttr = tocAttr.getChild("vertical");
        tocVerticalAttr.setStartElementListener(new StartElementListener() {
            @Override
            public final void start(Attributes attributes) {
                VerticalInfo info = null;
                // A SAXException from the vertical's file is printed, and that vertical is
                // skipped.
                try {
                    String path = verticalsPath + File.separator + attributes.getValue("link") + File.separator
                            + "vertical.xml";

                    // The orientation is taken from the current configuration at the moment of
                    // parsing.
                    int orientation = resources.getConfiguration().orientation;
                    info = VerticalParser.parseVertical(path, orientation);
                } catch (SAXException e1) {
                    e1.printStackTrace();
                }
                if (info != null) {
                    // Each toc vertical overwrites the previous one, so the last successfully
                    // parsed one wins.
                    issue.tocVertical = new VerticalListElement(attributes.getValue("link"), attributes.getValue("name"),
                            info.details);
                }
            }
        });

        final Element overlayVerticalAttr = root.getChild("overlay").getChild(
                "vertical");
        overlayVerticalAttr.setStartElementListener(new StartElementListener() {
            @Override
            public final void start(Attributes attributes) {
                VerticalInfo info = null;
                try {
                    String path = verticalsPath + File.separator + attributes.getValue("link") + File.separator
                            + "vertical.xml";
                    int orientation = resources.getConfiguration().orientation;
                    info = VerticalParser.parseVertical(path, orientation);

                } catch (SAXException e) {
                    e.printStackTrace();
                }

                if (info != null) {
                    // As with toc, a later overlay vertical replaces an earlier one.
                    issue.overlay = new VerticalListElement(attributes.getValue("link"), attributes.getValue("name"),
                            info.details);
                }
            }
        });

        Element verticalsAttr = root.getChild("verticals").getChild("vertical");
        verticalsAttr.setStartElementListener(new StartElementListener() {
            @Override
            public final void start(Attributes attributes) {
                VerticalInfo info = null;
                try {
                    String path = verticalsPath + File.separator + attributes.getValue("link") + File.separator
                            + "vertical.xml";
                    int orientation = resources.getConfiguration().orientation;
                    info = VerticalParser.parseVertical(path, orientation);
                } catch (SAXException e) {
                    e.printStackTrace();
                }

                if (info != null) {
                    // Ratios and verticals are added together only on success, so they stay
                    // index-aligned.
                    verticalRatios.add(info.aspect);

                    if (info.hotspots != null) {
                        for (Hotspot h : info.hotspots) {
                            // Hotspots from all list verticals accumulate in one issue-wide list.
                            issue.hotspots.add(h);
                        }
                    }
                    VerticalListElement elem = new VerticalListElement(attributes.getValue("link"), attributes
                            .getValue("name"), info.details);
                    verticals.add(elem);
                }
            }
        });

        try {
            final String issueFilePath = path + File.separator + "issue.xml";
            in = new FileInputStream(issueFilePath);
            
            // A SAXException from malformed issue.xml propagates after the finally block closes
            // the stream.
            Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            
        } catch (IOException ioe) {
            // Any fields filled before the IO failure are discarded along with the issue.
            return null;
        } finally {
            // Errors while closing the stream are ignored.
            if (in != null)
                try {
                    in.close();
                } catch (IOException ioe2) {
                }
        }

        // Add the default hotzone margin to our new issue.
        issue.hotZoneMargin = resources.getDimension(DimenIds.hotZoneMargin);

        return issue;
    }

}
