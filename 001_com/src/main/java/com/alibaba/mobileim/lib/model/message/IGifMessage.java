package com.alibaba.mobileim.lib.model.message;

/**
 * Table of the built-in GIF smileys: entry i is served at NEW_GIF_PATHS[i] with the file id
 * GIF_SHORT_CUTS[i] (GIF_SHORT_CUTS_DAILY[i] in the daily environment). The three arrays are
 * indexed in step. The repository holds no smiley data, so the table is empty.
 */
public interface IGifMessage {

    String[] GIF_SHORT_CUTS = new String[0];

    String[] GIF_SHORT_CUTS_DAILY = new String[0];

    String[] NEW_GIF_PATHS = new String[0];
}
