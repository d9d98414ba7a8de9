/*
 * Immutable value for one vertical; getLink exposes the folder name that Issue.getHotspots
 * compares with each hotspot's vertical. Name and details are kept as given.
 */
package com.alvavex.svenbenny.mibkit.model;

/**
 * One vertical of an issue as issue.xml lists it: its folder name (link), name and details.
 */
public class VerticalListElement {
    public final String link;
    public final String name;
    public final String details;

    public VerticalListElement(String link, String name, String details) {
        this.link = link;
        this.name = name;
        this.details = details;
    }

    public String getLink() {
        return link;
    }
}
