/*
 * One DamageReportCache is built when the class loads, and getInstance returns it each time,
 * giving callers a shared BaseCache of DamageReport.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.damage_report.DamageReport;
import com.monkeytechy.framework.caches.BaseCache;

public class DamageReportCache extends BaseCache<DamageReport>
{
    private static final DamageReportCache instance = new DamageReportCache();

    public static DamageReportCache getInstance()
    {
        return instance;
    }
}
