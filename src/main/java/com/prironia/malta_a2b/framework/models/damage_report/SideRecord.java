/*
 * Holds the damage state of one side of a car: the side type and the zones on that side that carry
 * damages. It is built either empty for a given side type or from a JSON object whose zone array
 * is turned into ZoneRecord objects. It offers a flattened list of all its damages and a localized
 * count string.
 */
package com.prironia.malta_a2b.framework.models.damage_report;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.caches.SideTypeCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SideRecord
{
    private SideType type;
    private ArrayList<ZoneRecord> zones;


    public SideRecord() {}

    
    /**
     * Reads "id" and then the "carSideZoneList" array; if either key is missing the JSONException
     * is only printed and zones stays null, so code reading zones has to allow for null.
     */
    public SideRecord(JSONObject jsonObject)
    {
        try
        {
            setTypeId(jsonObject.getLong("id"));

            JSONArray jsonArray = jsonObject.getJSONArray("carSideZoneList");
            zones = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                ZoneRecord zoneRecord = new ZoneRecord(jsonArray.getJSONObject(i));
                zones.add(zoneRecord);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public SideRecord(SideType type)
    {
        this.type = type;
        this.zones = new ArrayList<>();
    }

    public void setType(SideType type)
    {
        this.type = type;
    }

    public void setTypeId(long id)
    {
        this.type = SideTypeCache.getInstance().getObjectById(id);
    }

    public SideType getType()
    {
        return type;
    }

    /**
     * Counts zones, not damages: a side with one zone holding three damages yields 1, unlike
     * DamageReport.getNumberOfHits, which counts damages.
     */
    public String getNumberOfHitsString()
    {
        int numberOfHits = zones == null ? 0 : zones.size();
        return AutotelApplication.getContext().getResources().getString(R.string.damage_numOfHits, "" + numberOfHits);
    }

    public ArrayList<ZoneRecord> getZones()
    {
        return zones;
    }

    /**
     * Builds a new list on each call by concatenating the damage lists of all zones in order,
     * skipping null lists; changing the returned list does not change the zones.
     */
    public ArrayList<DamageRecord> getDamages()
    {
        ArrayList<DamageRecord> allDamages = new ArrayList<>();

        if (getZones() != null)
        {
            for (ZoneRecord zoneRecord : getZones())
            {
                if (zoneRecord.getDamages() != null)
                {
                    for (DamageRecord damageRecord : zoneRecord.getDamages())
                    {
                        allDamages.add(damageRecord);
                    }
                }
            }
        }

        return allDamages;
    }
}
