package com.alvavex.svenbenny.mibkit.model;

/**
 * Reader features an issue offers; only Default navigation gets them.
 */
public enum IssueFeature {
    /** The thumbnail strip that a tap on a page shows. */
    Scrubber
}
