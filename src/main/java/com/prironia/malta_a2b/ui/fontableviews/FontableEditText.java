package com.prironia.malta_a2b.ui.fontableviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.prironia.malta_a2b.ui.fontableviews.abs.CustomFontGenerator;

/**
 * EditText whose font comes from the FontableView attribute (0 regular, 1 bold).
 */
public class FontableEditText extends EditText {

    public FontableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontGenerator.setCustomFont(context, attrs, this);
    }
}
