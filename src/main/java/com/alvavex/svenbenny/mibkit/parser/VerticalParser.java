/*
 * Parses a vertical.xml with a pull parser into a VerticalInfo. parseVertical reads the root
 * attributes and then walks its children: hotspot elements become Hotspot objects tagged with the
 * folder name, and every other child goes to parseBlock, which builds a Block with its items and
 * recurses for the nested blocks of hosted items. Every reader leaves the parser on the end tag of
 * the element it read, so the next nextTag call lands on the following sibling or on the parent's
 * end tag. Parser errors, I/O errors and bad number or colour errors all surface as SAXException.
 */
package com.alvavex.svenbenny.mibkit.parser;

import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Xml;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.BlockItem;
import com.alvavex.svenbenny.mibkit.model.DisplayMode;
import com.alvavex.svenbenny.mibkit.model.FullFrameItem;
import com.alvavex.svenbenny.mibkit.model.HostedItem;
import com.alvavex.svenbenny.mibkit.model.ImageItem;
import com.alvavex.svenbenny.mibkit.model.MediaItem;
import com.alvavex.svenbenny.mibkit.model.OverlayItem;
import com.alvavex.svenbenny.mibkit.model.Popup;
import com.alvavex.svenbenny.mibkit.model.PopupType;
import com.alvavex.svenbenny.mibkit.model.TextItem;
import com.alvavex.svenbenny.mibkit.utils.Hotspot;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a vertical.xml (format in the README): its aspect, details, hotspots and blocks.
 */
public final class VerticalParser {

    /**
     * A missing or unreadable file and malformed content (unknown element, bad number or
     * colour) throw SAXException. Blocks marked for the other orientation are left out.
     */
    public static VerticalInfo parseVertical(String path, int orientation) throws SAXException {
        // The path must name a file inside a folder, since getParentFile on a bare name returns
        // null.
        File file = new File(path);
        // Item src paths are resolved against dir, and link, the folder's name, is stamped on
        // every hotspot as its vertical.
        String dir = file.getParent();
        String link = file.getParentFile().getName();
        // Any orientation other than landscape, including undefined, counts as portrait.
        String current = orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        VerticalInfo info = new VerticalInfo();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, "UTF-8");
            // nextTag skips the XML declaration and whitespace; require then fails unless the root
            // element is vertical.
            p.nextTag();
            p.require(XmlPullParser.START_TAG, null, "vertical");
            // A missing aspect gives 0; a non-number throws NumberFormatException, which the
            // IllegalArgumentException handler below turns into SAXException.
            info.aspect = Float.parseFloat(attr(p, "aspect", "0"));
            info.details = p.getAttributeValue(null, "details");
            // The loop stops at the end tag of vertical, because every child handler leaves the
            // parser on its own end tag.
            while (p.nextTag() == XmlPullParser.START_TAG) {
                if (p.getName().equals("hotspot")) {
                    info.hotspots.add(new Hotspot(link, p.getAttributeValue(null, "link"), num(p, "x", 0),
                            num(p, "y", 0), num(p, "width", 0), num(p, "height", 0)));
                    // Steps onto the hotspot's end tag, treating hotspot as an empty element.
                    p.nextTag();
                } else {
                    // Read now, before parseBlock moves the parser off this start tag.
                    String only = p.getAttributeValue(null, "orientation");
                    // The block is parsed even when it will be dropped, so the parser still passes
                    // over its content.
                    Block block = parseBlock(p, dir);
                    // A block without orientation is kept in both; a landscape block read for
                    // portrait is skipped.
                    if (only == null || only.equals(current)) {
                        info.blocks.add(block);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        } catch (IllegalArgumentException e) {
            // Covers NumberFormatException from num and Float.parseFloat and the
            // IllegalArgumentException Color.parseColor throws for an unknown colour.
            throw new SAXException(e);
        } finally {
            // Close errors are ignored so they never replace the result or an exception already on
            // its way out.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return info;
    }

    /** Reads a block element and its children; the parser ends on its end tag. */
    private static Block parseBlock(XmlPullParser p, String dir) throws XmlPullParserException, IOException {
        // A child of vertical other than hotspot or block fails here and reaches the caller as
        // SAXException.
        p.require(XmlPullParser.START_TAG, null, "block");
        Block b = new Block();
        b.id = p.getAttributeValue(null, "id");
        b.left = num(p, "x", 0);
        b.top = num(p, "y", 0);
        b.width = num(p, "width", 0);
        b.height = num(p, "height", 0);
        // A missing background becomes fully transparent, which BlockRenderer treats as no
        // background.
        b.backgroundColor = Color.parseColor(attr(p, "background", "#00000000"));
        // parseBoolean gives false for null and for anything but "true", ignoring case.
        b.panning = Boolean.parseBoolean(p.getAttributeValue(null, "panning"));
        b.zoom = Float.parseFloat(attr(p, "zoom", "1"));
        // Image and frame sizes default to the block size, so a block without them gets a fit
        // factor of 1 in BlockRenderer, e.g. 800/800.
        b.imageWidth = num(p, "image-width", b.width);
        b.imageHeight = num(p, "image-height", b.height);
        b.frameWidth = num(p, "frame-width", b.width);
        b.frameHeight = num(p, "frame-height", b.height);
        b.panX = num(p, "pan-x", 0);
        b.panY = num(p, "pan-y", 0);
        // Each child is either a popup, which sets block settings, or an item; the loop ends on
        // the block's end tag.
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String tag = p.getName();
            if (tag.equals("popup")) {
                b.popup = new Popup();
                // Any type but exactly "modal", including none, gives INLINE; only the exact
                // string "false" hides the popup.
                b.popup.type = "modal".equals(p.getAttributeValue(null, "type")) ? PopupType.MODAL : PopupType.INLINE;
                b.popup.visible = !"false".equals(p.getAttributeValue(null, "visible"));
                // Moves to the popup's end tag; continue skips item creation.
                p.nextTag();
                continue;
            }
            BlockItem item;
            // src and position are read while the parser still sits on the item's start tag,
            // because the text and hosted branches move it.
            String src = p.getAttributeValue(null, "src");
            int x = num(p, "x", 0), y = num(p, "y", 0), w = num(p, "width", 0), h = num(p, "height", 0);
            if (tag.equals("image")) {
                item = new ImageItem();
            } else if (tag.equals("media")) {
                MediaItem media = new MediaItem();
                if ("fullscreen".equals(p.getAttributeValue(null, "display"))) {
                    media.displayMode = DisplayMode.FULLSCREEN;
                }
                item = media;
            } else if (tag.equals("overlay")) {
                item = new OverlayItem();
            } else if (tag.equals("fullframe")) {
                item = new FullFrameItem();
            } else if (tag.equals("text")) {
                TextItem text = new TextItem();
                // nextText returns the body and leaves the parser on the end tag of text.
                text.text = p.nextText();
                item = text;
            } else if (tag.equals("hosted")) {
                HostedItem hosted = new HostedItem();
                hosted.looping = Boolean.parseBoolean(p.getAttributeValue(null, "loop"));
                // Each nested block ends on its own end tag, so this loop stops at the end tag of
                // hosted.
                while (p.nextTag() == XmlPullParser.START_TAG) {
                    hosted.blocks.add(parseBlock(p, dir));
                }
                item = hosted;
            } else {
                // Any tag outside the known set aborts the whole parse.
                throw new XmlPullParserException("Unknown element " + tag, p, null);
            }
            // Leaves the parser on the item's end tag.
            if (p.getEventType() == XmlPullParser.START_TAG) {
                // Only empty items still sit on their start tag here; text and hosted have already
                // reached their end tag.
                p.nextTag();
            }
            // src is joined to the vertical's folder; without src the file stays null.
            item.file = src == null ? null : dir + File.separator + src;
            item.left = x;
            item.top = y;
            item.width = w;
            item.height = h;
            b.items.add(item);
        }
        return b;
    }

    /**
     * Returns the fallback only when the attribute is absent; an empty value is returned as is.
     */
    private static String attr(XmlPullParser p, String name, String fallback) {
        String value = p.getAttributeValue(null, name);
        return value == null ? fallback : value;
    }

    private static int num(XmlPullParser p, String name, int fallback) {
        String value = p.getAttributeValue(null, name);
        // Integer.parseInt rejects values such as "1.5" or "" with NumberFormatException, which
        // parseVertical turns into SAXException.
        return value == null ? fallback : Integer.parseInt(value);
    }
}
