package com.prilafen.app.plugin.imaging.core;

/**
 * A finger on the IMGView: NONE moves a sticker, DOODLE draws, CLIP moves the crop frame.
 */
public enum IMGMode {
    NONE,
    DOODLE,
    CLIP
}
