/*
 * Keeps a single DamageRecordCache created eagerly at class load, so each getInstance call hands
 * back the same BaseCache of DamageRecord.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.damage_report.DamageRecord;
import com.monkeytechy.framework.caches.BaseCache;

public class DamageRecordCache extends BaseCache<DamageRecord>
{
    private static final DamageRecordCache instance = new DamageRecordCache();

    public static DamageRecordCache getInstance()
    {
        return instance;
    }
}
