/*
 * Applies the font from the layout's attributes at inflation, and again whenever setFont is called
 * with a font id; CustomFontGenerator does the work both times.
 */
package com.prironia.malta_a2b.ui.fontableviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prironia.malta_a2b.ui.fontableviews.abs.CustomFontGenerator;

/**
 * TextView whose font comes from the FontableView attribute (0 regular, 1 bold).
 */
public class FontableTextView extends TextView {

    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontGenerator.setCustomFont(context, attrs, this);
    }

    public void setFont(int fontId) {
        CustomFontGenerator.setCustomFont(getContext(), fontId, this);
    }
}
