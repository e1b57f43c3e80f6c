// Stand-in for the maker's base library dp-to-pixel helper.
package com.monkeytechy.commonutils;

import android.content.Context;

public class DpUtils
{
    public static int getPixelsFromDP(Context context, float dp)
    {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
