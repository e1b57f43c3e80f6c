/*
 * Holds a single DamageTypeCache, created at class load, and getInstance always returns that same
 * BaseCache of DamageType models.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.damage_report.DamageType;
import com.monkeytechy.framework.caches.BaseCache;

public class DamageTypeCache extends BaseCache<DamageType>
{
    private static final DamageTypeCache instance = new DamageTypeCache();

    public static DamageTypeCache getInstance()
    {
        return instance;
    }
}
