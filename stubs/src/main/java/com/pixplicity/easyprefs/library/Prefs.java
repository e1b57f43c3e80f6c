// Stand-in for EasyPrefs' Prefs: static reads and writes on one SharedPreferences set up by Prefs.Builder.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Prefs
{
    private static SharedPreferences preferences;

    private Prefs()
    {
    }

    private static SharedPreferences get()
    {
        if (preferences == null)
        {
            throw new IllegalStateException("Prefs used before Prefs.Builder().build()");
        }
        return preferences;
    }

    public static String getString(String key, String defValue)
    {
        return get().getString(key, defValue);
    }

    public static void putString(String key, String value)
    {
        get().edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defValue)
    {
        return get().getLong(key, defValue);
    }

    public static void putLong(String key, long value)
    {
        get().edit().putLong(key, value).apply();
    }

    public static int getInt(String key, int defValue)
    {
        return get().getInt(key, defValue);
    }

    public static void putInt(String key, int value)
    {
        get().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue)
    {
        return get().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value)
    {
        get().edit().putBoolean(key, value).apply();
    }

    /**
     * An editor that clears every value once committed or applied.
     */
    public static SharedPreferences.Editor clear()
    {
        // Nothing is cleared until the caller applies or commits the returned editor, unlike
        // EasyPrefs, whose clear() applies the clearing itself before returning the editor.
        return get().edit().clear();
    }

    public static class Builder
    {
        private Context context;
        private int mode = ContextWrapper.MODE_PRIVATE;
        private String prefsName;
        private boolean useDefaultSharedPreference;

        public Builder setContext(Context context)
        {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode)
        {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String prefsName)
        {
            this.prefsName = prefsName;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefaultSharedPreference)
        {
            this.useDefaultSharedPreference = useDefaultSharedPreference;
            return this;
        }

        /**
         * The default preferences when asked for, else the named file (the package name when unnamed).
         */
        public void build()
        {
            if (context == null)
            {
                throw new IllegalStateException("Prefs.Builder needs a context");
            }
            if (useDefaultSharedPreference)
            {
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            else
            {
                // Only a null name falls back to the package name here; EasyPrefs also falls back
                // when the name is empty.
                preferences = context.getSharedPreferences(prefsName != null ? prefsName : context.getPackageName(), mode);
            }
        }
    }
}
