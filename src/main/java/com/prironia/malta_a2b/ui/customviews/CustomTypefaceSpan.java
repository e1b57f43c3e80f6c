/*
 * A text span that applies a given Typeface and color both when text is measured and when it is
 * drawn, so width and look stay in step. The family string only reaches the base TypefaceSpan; the
 * stored Typeface is what gets applied.
 */
package com.prironia.malta_a2b.ui.customviews;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface newType;
    private final int         newColor;

    public CustomTypefaceSpan(String family, Typeface type, int color) {
        super(family);
        newType = type;
        newColor = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeFace(ds, newType, newColor);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, newType, newColor);
    }

    private static void applyCustomTypeFace(Paint paint, Typeface tf, int color) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Style bits the old typeface had that the new one lacks are faked: old BOLD|ITALIC with a
        // BOLD typeface leaves ITALIC, giving a -0.25 skew; a null old typeface counts as style 0,
        // so nothing is faked.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
        paint.setColor(color);
    }
}
