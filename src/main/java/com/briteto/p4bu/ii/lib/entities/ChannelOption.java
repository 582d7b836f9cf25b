package com.briteto.p4bu.ii.lib.entities;

/**
 * The channel's options from the index, handed to the store page. No field is read in the app
 * yet.
 */
public class ChannelOption {
}
