package com.briteto.p4bu.ii.lib.entities;

/**
 * A website the user applied for; the list is handed to the browser. No field is read in the app
 * yet.
 */
public class ApplyWebsiteTable {
}
