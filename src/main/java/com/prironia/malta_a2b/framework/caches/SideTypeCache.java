/*
 * Keeps one static SideTypeCache, built at class load, and getInstance always returns that same
 * BaseCache of SideType.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.damage_report.SideType;
import com.monkeytechy.framework.caches.BaseCache;

public class SideTypeCache extends BaseCache<SideType>
{
    private static final SideTypeCache instance = new SideTypeCache();

    public static SideTypeCache getInstance()
    {
        return instance;
    }
}
