/*
 * Result holder that VerticalParser.parseVertical fills: aspect and details from the root element,
 * then hotspots and orientation-filtered blocks appended in document order. The lists are final;
 * only their contents change.
 */
package com.alvavex.svenbenny.mibkit.parser;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.utils.Hotspot;

import java.util.ArrayList;

/**
 * What VerticalParser reads from one vertical.xml.
 */
public class VerticalInfo {
    /** Height / width of the vertical; 0 when not given. */
    public float aspect;
    public String details;
    public final ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>();
    /** Blocks for the orientation asked for, in file order. */
    public final ArrayList<Block> blocks = new ArrayList<Block>();
}
