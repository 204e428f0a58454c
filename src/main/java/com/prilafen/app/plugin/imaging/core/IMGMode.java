package com.prilafen.app.plugin.imaging.core;

/**
 * A finger on the IMGView: DOODLE draws, CLIP moves the crop frame.
 */
public enum IMGMode {
    /**
     * With NONE, IMGView still takes the touches but changes nothing.
     */
    NONE,
    DOODLE,
    CLIP
}
