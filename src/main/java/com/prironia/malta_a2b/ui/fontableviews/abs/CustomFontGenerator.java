/*
 * Resolves an integer font id to a Typeface loaded from the app's assets and applies it to
 * TextViews. The id comes either from the FontableView styled attribute or from the caller. Loaded
 * faces are kept in a static map shared by all callers, so ids 0 and 1 read their asset file once
 * and are reused after that.
 */
package com.prironia.malta_a2b.ui.fontableviews.abs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.utils.Log;

import java.util.Hashtable;

public class CustomFontGenerator {

    private static Hashtable<Integer, Typeface> fontCache = new Hashtable<>();

    public static void setCustomFont(Context context, AttributeSet attrs, TextView textView) {

        // Reads the first FontableView attribute as the font id, defaulting to 0 when it is
        // absent, and recycles the TypedArray once the id is read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FontableView);
        CustomFontGenerator.setCustomFont(context, array.getInteger(0, 0), textView);
        array.recycle();
    }

    /**
     * The return value is always true.
     */
    public static boolean setCustomFont(Context context, Integer fontId, TextView textView) {

        textView.setTypeface(getFont(fontId, context));
        return true;
    }

    public static Typeface getFont(Integer fontId, Context context) {

        try {
            // An unknown id such as 5 is stored under key 0, not 5, so the lookup below finds no
            // entry for 5 and falls back to the regular face at key 0.
            if (!fontCache.containsKey(fontId)) {

                switch (fontId) {
                    case 0:
                        fontCache.put(fontId, Typeface.createFromAsset(context.getAssets(), "fonts/Muller-Regular.otf"));
                        break;
                    case 1:
                        fontCache.put(fontId, Typeface.createFromAsset(context.getAssets(), "fonts/Muller-Bold.otf"));
                        break;
                    default:
                        fontCache.put(0, Typeface.createFromAsset(context.getAssets(), "fonts/Muller-Regular.otf"));
                }
            }
        } catch (Exception e) {
            // A failed asset load is only logged, so the lookup below can return null if nothing
            // was cached.
            Log.e("fontChange", "Could not get typeface: " + e.getMessage());
        }

        return fontCache.containsKey(fontId)
                ? fontCache.get(fontId)
                : fontCache.get(0);
    }

    public static void setDefaultFont(TextView textView) {

        // Uses the application context, so it works without a caller-supplied context.
        Typeface defaultFont = getFont(0, AutotelApplication.getContext());
        textView.setTypeface(defaultFont);
    }
}
