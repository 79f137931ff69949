package com.pririrex.libs.commons.utils;

/**
 * The measured size of a text: its advance width, its glyph height and the height of its line.
 */
public class TextSize {

    /**
     * All three values are set once by the constructor and never change.
     */
    public final float width;
    public final float height;
    public final float lineHeight;

    public TextSize(float width, float height, float lineHeight) {
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
    }
}
