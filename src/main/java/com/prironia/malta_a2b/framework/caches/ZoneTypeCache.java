/*
 * Keeps a single ZoneTypeCache, created eagerly at class load, and getInstance returns that same
 * BaseCache of ZoneType.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.damage_report.ZoneType;
import com.monkeytechy.framework.caches.BaseCache;

public class ZoneTypeCache extends BaseCache<ZoneType>
{
    private static final ZoneTypeCache instance = new ZoneTypeCache();

    public static ZoneTypeCache getInstance()
    {
        return instance;
    }
}
