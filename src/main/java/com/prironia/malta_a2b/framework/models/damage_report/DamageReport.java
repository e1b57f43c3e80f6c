/*
 * Aggregates the damage found on a car as a tree of side records, each holding zone records with
 * their damages, plus a separate list of damages added on top of that tree. The hit count walks
 * the side, zone and damage levels, and its formatted string is built from a localized resource.
 */
package com.prironia.malta_a2b.framework.models.damage_report;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.caches.DamageReportCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

import java.util.ArrayList;

public class DamageReport extends BaseModel
{
    private ArrayList<SideRecord> sides;
    /**
     * Created eagerly so callers can add to the list returned by getAddedDamages without a null
     * check; these damages are not included in getNumberOfHits.
     */
    private ArrayList<DamageRecord> addedDamages = new ArrayList<>();

    @Override
    public BaseCache getInstanceOfCache()
    {
        return DamageReportCache.getInstance();
    }

    @Override
    protected Class getType()
    {
        return DamageReport.class;
    }

    public ArrayList<SideRecord> getSides()
    {
        return sides;
    }

    public void setSides(ArrayList<SideRecord> sides)
    {
        this.sides = sides;
    }

    public String getNumberOfHitsString()
    {
        int numberOfHits = getNumberOfHits();
        return AutotelApplication.getContext().getResources().getString(R.string.damage_subTitle, "" + numberOfHits);
    }

    /**
     * Sums damage counts over every zone of every side, skipping null side or zone lists and
     * treating a null damage list as zero; e.g. two sides whose zones hold 2, 0 and 1 damages give
     * 3.
     */
    public int getNumberOfHits()
    {
        int hits = 0;
        if (getSides() != null)
        {
            for (SideRecord side : getSides())
            {
                if (side.getZones() != null)
                {
                    for (ZoneRecord zone : side.getZones())
                    {
                        hits += zone.getDamages() == null ? 0 : zone.getDamages().size();
                    }
                }
            }
        }

        return hits;
    }

    public ArrayList<DamageRecord> getAddedDamages()
    {
        return addedDamages;
    }
}
