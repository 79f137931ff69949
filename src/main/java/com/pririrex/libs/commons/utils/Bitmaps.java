package com.pririrex.libs.commons.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import bratania.android.res.Font;

/**
 * Bitmap utilities.
 *
 */
public class Bitmaps {

    private Bitmaps() {
    }

    /**
     * Remove all edges (on four sides) that are transparent. This method scans every second column/row for more
     * performance, then checks the skipped neighbour.
     *
     * @param bm the bitmap to be trimmed.
     * @return trimmed bitmap.
     */
    @NonNull
    public static Bitmap trim(@NonNull Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        int run_top = 0, run_bottom = height - 1;
        int run_left = 0, run_right = width - 1;
        boolean found;

        /* Left edge */
        for (int x = run_left; x < width; x += 2) {
            found = false;
            for (int y = run_top; y < height; y++) {
                if (Color.alpha(bm.getPixel(x, y)) != 0) {
                    run_left = x;
                    found = true;
                    break;
                }
            }

            /* Look backwards to find the best point to crop */
            if (found && x > 0) {
                for (int y = run_top; y < height; y++) {
                    if (Color.alpha(bm.getPixel(x - 1, y)) != 0) {
                        run_left = x - 1;
                        break;
                    }
                }
            }

            if (found) {
                break;
            }
        }

        /* Top edge */
        for (int y = run_top; y < height; y += 2) {
            found = false;
            for (int x = 0; x < width; x++) {
                if (Color.alpha(bm.getPixel(x, y)) != 0) {
                    run_top = y;
                    found = true;
                    break;
                }
            }

            if (found && y > 0) {
                for (int x = 0; x < width; x++) {
                    if (Color.alpha(bm.getPixel(x, y - 1)) != 0) {
                        run_top = y - 1;
                        break;
                    }
                }
            }

            if (found) {
                break;
            }
        }

        /* Right edge */
        for (int x = run_right; x > run_left; x -= 2) {
            found = false;
            for (int y = 0; y < height; y++) {
                if (Color.alpha(bm.getPixel(x, y)) != 0) {
                    run_right = x;
                    found = true;
                    break;
                }
            }

            if (found && x < width - 1) {
                for (int y = 0; y < height; y++) {
                    if (Color.alpha(bm.getPixel(x + 1, y)) != 0) {
                        run_right = x + 1;
                        break;
                    }
                }
            }

            if (found) {
                break;
            }
        }

        /* Bottom edge */
        for (int y = run_bottom; y > run_top; y -= 2) {
            found = false;
            for (int x = 0; x < width; x++) {
                if (Color.alpha(bm.getPixel(x, y)) != 0) {
                    run_bottom = y;
                    found = true;
                    break;
                }
            }

            if (found && y < height - 1) {
                for (int x = 0; x < width; x++) {
                    if (Color.alpha(bm.getPixel(x, y + 1)) != 0) {
                        run_bottom = y + 1;
                        break;
                    }
                }
            }

            if (found) {
                break;
            }
        }

        int xoff = run_left, yoff = run_top;
        // For a fully transparent 10x10 bitmap, left and top stay 0 while right and bottom stay 9,
        // so the crop is the whole bitmap and no copy is made.
        width = run_right - run_left + 1;
        height = run_bottom - run_top + 1;

        // A copy is made only when the bounds shrank; otherwise the same instance is returned and
        // is not recycled.
        if (xoff > 0 || yoff > 0 || width != bm.getWidth() || height != bm.getHeight()) {
            try {
                // Sizes below 1 are clamped to 1 because createBitmap rejects a zero width or
                // height.
                return Bitmap.createBitmap(bm, xoff, yoff, width > 0 ? width : 1, height > 0 ? height : 1);
            } finally {
                // The source is recycled even when createBitmap throws, so callers must not use bm
                // after a trim that crops.
                bm.recycle();
            }
        }

        return bm;
    }

    /**
     * Draws a text on a {@code bitmap} with the specified {@code paint} and {@code font}.
     *
     * @param text          your text.
     * @param font          the font.
     * @param paint         the style for the {@code text}.
     * @param tightlyBitmap set {@code true} to remove all paddings at all edges (left, top, right, bottom), {@code false}
     *                      otherwise.
     * @return the bitmap, trimmed if {@code tightlyBitmap} is {@code true}.
     */
    @NonNull
    public static Bitmap drawText(@NonNull String text, @NonNull Font<?> font, @NonNull Paint paint,
                                  boolean tightlyBitmap) {
        float font_size = paint.getTextSize();
        float paddingLeft = font_size * font.paddingLeft;
        float paddingTop = font_size * font.paddingTop;
        float paddingRight = font_size * font.paddingRight;
        float paddingBottom = font_size * font.paddingBottom;

        Paint.FontMetrics fms = paint.getFontMetrics();

        // Font paddings are fractions of the text size; at 40px with paddingLeft 0.25 this adds
        // 10px.
        int width = Math.round(paint.measureText(text) + paddingLeft + paddingRight);
        int height = Math.round(fms.bottom - fms.top + paddingTop + paddingBottom);

        paint.setTextAlign(Paint.Align.LEFT);
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        float x = paddingLeft + font_size * font.dx;
        // The baseline sits fms.bottom above the bottom padding, so descenders fit; font.dy shifts
        // it by a fraction of the text size.
        float y = bm.getHeight() + font_size * font.dy - paddingBottom - fms.bottom;

        canvas.drawText(text, x, y, paint);

        // With tightlyBitmap, the bitmap created here may be recycled by trim and a new one
        // returned.
        return tightlyBitmap ? Bitmaps.trim(bm) : bm;
    }

    /**
     * Calls {@code drawText(text, font, paint, true)}.
     *
     * @param text  your text.
     * @param font  the font.
     * @param paint the style for the {@code text}.
     * @return a tightly bitmap.
     */
    public static Bitmap drawText(@NonNull String text, @NonNull Font<?> font, @NonNull Paint paint) {
        return drawText(text, font, paint, true);
    }
}
