/*
 * Describes one side of a car as a cached reference entry with a Hebrew and English name, a
 * picture link and the zone types on that side. getName returns the name for the current layout
 * direction, and the instance resolves through SideTypeCache.
 */
package com.prironia.malta_a2b.framework.models.damage_report;

import com.prironia.malta_a2b.framework.caches.SideTypeCache;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

import java.util.ArrayList;

public class SideType extends BaseModel
{
    private String hebName;
    private String engName;

    private String sideTypePicUrl;
    /**
     * Zone types belonging to this side; the setter and getter pass the same list reference, so
     * callers share it.
     */
    private ArrayList<ZoneType> zones;

    @Override
    public BaseCache getInstanceOfCache()
    {
        return SideTypeCache.getInstance();
    }

    @Override
    protected Class getType()
    {
        return SideType.class;
    }

    public void setHebName(String hebName)
    {
        this.hebName = hebName;
    }

    public void setEngName(String engName)
    {
        this.engName = engName;
    }

    public String getSideTypePicUrl()
    {
        return sideTypePicUrl;
    }

    public void setSideTypePicUrl(String sideTypePicUrl)
    {
        this.sideTypePicUrl = sideTypePicUrl;
    }

    public String getName()
    {
        String name;

        if (UserManager.getInstance().isRtl())
            name = hebName;
        else
            name = engName;

        return name;
    }

    public void setZones(ArrayList<ZoneType> zones)
    {
        this.zones = zones;
    }

    public ArrayList<ZoneType> getZones()
    {
        return zones;
    }
}
