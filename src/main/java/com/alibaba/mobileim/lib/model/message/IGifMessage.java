/*
 * Interface fields are implicitly public, static and final; a new smiley needs an entry at the
 * same index in all three arrays.
 */
package com.alibaba.mobileim.lib.model.message;

/**
 * Table of the built-in GIF smileys: entry i is served at NEW_GIF_PATHS[i] with the file id
 * GIF_SHORT_CUTS[i] (GIF_SHORT_CUTS_DAILY[i] in the daily environment). The three arrays are
 * indexed in step. The kit's own placeholder smileys (res/values/arrays.xml: aliwx_gif_smily_res).
 */
public interface IGifMessage {

    String[] GIF_SHORT_CUTS = {"wave", "clap"};

    String[] GIF_SHORT_CUTS_DAILY = {"wave", "clap"};

    String[] NEW_GIF_PATHS = {"wave.gif", "clap.gif"};
}
