package com.pririrex.libs.commons.utils;

/**
 * Colour helpers.
 */
public class Colors {

    /**
     * @return the colour with its alpha replaced, alpha in 0..255
     */
    public static int newColorWithAlpha(int color, int alpha) {
        // Only the low 8 bits of alpha survive the shift: 0x80 gives 0x80RRGGBB.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
