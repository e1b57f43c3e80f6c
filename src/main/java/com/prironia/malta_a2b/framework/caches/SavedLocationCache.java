/*
 * Holds a single SavedLocationCache created eagerly at class load, and getInstance returns it, a
 * BaseCache of SavedLocation.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.SavedLocation;
import com.monkeytechy.framework.caches.BaseCache;

public class SavedLocationCache extends BaseCache<SavedLocation>
{
    private static final SavedLocationCache instance = new SavedLocationCache();

    public static SavedLocationCache getInstance()
    {
        return instance;
    }
}
