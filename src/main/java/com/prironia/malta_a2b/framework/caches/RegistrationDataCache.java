/*
 * Keeps a single RegistrationDataCache, created when the class loads, so each getInstance call
 * returns the same BaseCache of RegistrationData.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.RegistrationData;
import com.monkeytechy.framework.caches.BaseCache;

public class RegistrationDataCache extends BaseCache<RegistrationData>
{
    private static final RegistrationDataCache instance = new RegistrationDataCache();

    public static RegistrationDataCache getInstance()
    {
        return instance;
    }
}
