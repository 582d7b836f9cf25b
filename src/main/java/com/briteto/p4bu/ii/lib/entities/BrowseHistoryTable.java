package com.briteto.p4bu.ii.lib.entities;

/**
 * One entry of the browse history. No field is read in the app yet.
 */
public class BrowseHistoryTable {
}
