/*
 * Holds one zone of a car side together with the damages recorded in it, filled from a JSON object
 * through the zone type cache and the damage record parser.
 */
package com.prironia.malta_a2b.framework.models.damage_report;

import com.prironia.malta_a2b.framework.caches.ZoneTypeCache;
import com.prironia.malta_a2b.framework.parsers.DamageRecordParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneRecord
{
    private ZoneType type;
    private ArrayList<DamageRecord> damages;

    public ZoneRecord() {}

    
    /**
     * Resolves "carZoneId" in ZoneTypeCache and parses "damageReportList" into damages; a missing
     * key only prints the exception, so damages can stay null, which the null checks in SideRecord
     * and DamageReport allow for.
     */
    public ZoneRecord(JSONObject jsonObject)
    {
        try
        {
            setTypeId(jsonObject.getLong("carZoneId"));

            damages = (ArrayList) new DamageRecordParser().parseToList(jsonObject.getJSONArray("damageReportList"));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setType(ZoneType type)
    {
        this.type = type;
    }

    public void setTypeId(long id)
    {
        this.type = ZoneTypeCache.getInstance().getObjectById(id);
    }

    public ArrayList<DamageRecord> getDamages()
    {
        return damages;
    }
}
