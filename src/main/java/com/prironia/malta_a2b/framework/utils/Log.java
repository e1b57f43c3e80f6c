/*
 * Static wrappers that pass each tag and message unchanged to the android.util.Log method of the
 * same level, so app logging goes through one class.
 */
package com.prironia.malta_a2b.framework.utils;

/**
 * The app's log calls, passed to android.util.Log.
 */
public class Log
{
    public static void d(String tag, String msg)
    {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg)
    {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        android.util.Log.e(tag, msg);
    }
}
