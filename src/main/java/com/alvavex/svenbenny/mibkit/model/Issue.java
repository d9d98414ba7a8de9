/*
 * Holds everything read about one issue: its folder, the verticals in order with their aspect
 * ratios, every vertical's hotspots in one list, and reader settings and design sizes. The three
 * lists are final and are filled after construction; the other fields are set one by one.
 * getHotspots picks from the shared hotspot list the entries that belong to one vertical.
 */
package com.alvavex.svenbenny.mibkit.model;

import com.alvavex.svenbenny.mibkit.utils.Hotspot;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * An issue as IssueParser reads it from path/issue.xml.
 */
public class Issue {
    /** Folder of the issue (holds issue.xml and verticals/). */
    public final String path;
    /**
     * Verticals in issue.xml order; verticalRatios must use the same indexes, so both lists are
     * appended together.
     */
    public final ArrayList<VerticalListElement> verticals = new ArrayList<VerticalListElement>();
    /** Aspect (height / width) of each vertical, index-aligned with verticals. */
    public final ArrayList<Float> verticalRatios = new ArrayList<Float>();
    /** Hotspots of all verticals. */
    public final ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>();
    public VerticalListElement overlay;
    public VerticalListElement tocVertical;

    public String mibVersion;
    public String orientation;
    public boolean longPressOnly;
    public NavigationType navigationType;
    public boolean disableJumpLinkAnimations;
    public EnumSet<IssueFeature> features;
    public boolean compactVerticals;
    public boolean bookmarkEnabled;

    public String brand;
    public String issueGuid;
    public String description;
    public String shortDescription;
    public String device;
    /** Design size of the pages in pixels. */
    public int width;
    public int height;
    public int tocViewWidth;
    public int tocViewHeight;
    public float hotZoneMargin;

    public Issue(String path) {
        this.path = path;
    }

    /**
     * The hotspots of the vertical with this link.
     */
    public ArrayList<Hotspot> getHotspots(String link) {
        // A new list is built on each call, empty when nothing matches, so changing it never
        // touches hotspots.
        ArrayList<Hotspot> result = new ArrayList<Hotspot>();
        for (Hotspot h : hotspots) {
            // Compares each hotspot's vertical with the link; a null link matches nothing.
            if (h.vertical.equals(link)) {
                result.add(h);
            }
        }
        return result;
    }
}
