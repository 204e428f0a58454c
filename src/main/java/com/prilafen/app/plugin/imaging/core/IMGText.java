package com.prilafen.app.plugin.imaging.core;

/**
 * The words of a text sticker and their colour.
 */
public class IMGText {

    private String mText;
    /**
     * The colour is fixed for the sticker; only the words change, through the dialog.
     */
    private final int mColor;

    public IMGText(String text, int color) {
        mText = text;
        mColor = color;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public int getColor() {
        return mColor;
    }
}
