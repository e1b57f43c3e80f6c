/*
 * Holds one recorded damage on a car: which side, which zone and what kind of damage, plus picture
 * links and a description kept in Hebrew and English. Side, zone and type are stored as objects,
 * either set directly or looked up by id in their own caches through the id setters. The
 * description getter picks one language from the user's current layout direction, and
 * getInstanceOfCache binds instances to DamageRecordCache.
 */
package com.prironia.malta_a2b.framework.models.damage_report;

import com.prironia.malta_a2b.framework.caches.DamageRecordCache;
import com.prironia.malta_a2b.framework.caches.DamageTypeCache;
import com.prironia.malta_a2b.framework.caches.SideTypeCache;
import com.prironia.malta_a2b.framework.caches.ZoneTypeCache;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

import java.util.ArrayList;

public class DamageRecord extends BaseModel
{
    private ArrayList<String> picsUrls;
    private String damageDescriptionEng;
    private String damageDescriptionHeb;
    private SideType carSide;
    private ZoneType carSideZone;
    private DamageType damageType;


    public DamageRecord() {}

    
    /**
     * Copy constructor: the side, zone and type objects are the same references as in the source,
     * while the picture list gets its own ArrayList, so adding or removing links on the copy
     * leaves the source list unchanged; the description strings are immutable, so sharing them is
     * harmless.
     */
    public DamageRecord(DamageRecord damageRecord)
    {
        setId(damageRecord.getId());
        setCarSide(damageRecord.getCarSide());
        setCarSideZone(damageRecord.getCarSideZone());
        setDamageType(damageRecord.getDamageType());

        // A null list is left null rather than copied, since the ArrayList copy constructor throws
        // on a null collection.
        if (damageRecord.getPicsUrls() != null)
            setPicsUrls(new ArrayList<>(damageRecord.getPicsUrls()));

        setDamageDescriptionEng(damageRecord.getDamageDescriptionEng());
        setDamageDescriptionHeb(damageRecord.getDamageDescriptionHeb());
    }


    @Override
    public BaseCache getInstanceOfCache()
    {
        return DamageRecordCache.getInstance();
    }

    @Override
    protected Class getType()
    {
        return DamageRecord.class;
    }

    public ArrayList<String> getPicsUrls()
    {
        return picsUrls;
    }

    public void setPicsUrls(ArrayList<String> picsUrls)
    {
        this.picsUrls = picsUrls;
    }

    /**
     * Returns the Hebrew text when the user manager reports right-to-left layout and the English
     * text otherwise; the result can be null if only the other language was set.
     */
    public String getDamageDescription()
    {
        String damageDescription;

        if (UserManager.getInstance().isRtl())
            damageDescription = damageDescriptionHeb;
        else
            damageDescription = damageDescriptionEng;

        return damageDescription;
    }

    public SideType getCarSide()
    {
        return carSide;
    }

    public void setCarSide(SideType carSide)
    {
        this.carSide = carSide;
    }

    public ZoneType getCarSideZone()
    {
        return carSideZone;
    }

    public void setCarSideZone(ZoneType carSideZone)
    {
        this.carSideZone = carSideZone;
    }

    public void setDamageType(DamageType damageType)
    {
        this.damageType = damageType;
    }

    public void setDamageDescriptionHeb(String damageDescriptionHeb)
    {
        this.damageDescriptionHeb = damageDescriptionHeb;
    }

    public void setDamageDescriptionEng(String damageDescriptionEng)
    {
        this.damageDescriptionEng = damageDescriptionEng;
    }

    /**
     * Looks the side up in SideTypeCache by id, so the stored object is whatever the cache holds
     * for that id at call time; the zone and type id setters below work the same way with their
     * caches.
     */
    public void setCarSideId(long carSideId)
    {
        this.carSide = SideTypeCache.getInstance().getObjectById(carSideId);
    }

    public void setCarSideZoneId(long carSideZoneId)
    {
        this.carSideZone = ZoneTypeCache.getInstance().getObjectById(carSideZoneId);
    }

    public void setDamageTypeId(long damageTypeId)
    {
        this.damageType = DamageTypeCache.getInstance().getObjectById(damageTypeId);
    }

    public DamageType getDamageType()
    {
        return damageType;
    }

    /**
     * Joins the localized damage type name and zone name with a dash, e.g. "Scratch - Front
     * bumper"; both the damage type and the zone must be set, otherwise the call throws a
     * NullPointerException.
     */
    public String getDamageAndZoneString()
    {
        return getDamageType().getName() + " - " + getCarSideZone().getName();
    }

    public String getDamageDescriptionEng()
    {
        return damageDescriptionEng;
    }

    public String getDamageDescriptionHeb()
    {
        return damageDescriptionHeb;
    }
}
