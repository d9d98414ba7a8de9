/*
 * Lists the four navigation modes an issue's reader can use.
 */
package com.alvavex.svenbenny.mibkit.model;

/**
 * How the reader of an issue is navigated (issue.xml "navigation-type").
 */
public enum NavigationType {
    Default, Manual, Links, LinksNoChrome
}
