/*
 * Describes one zone of a car side as a cached reference entry whose name is held in Hebrew and
 * English and read in the language of the current layout direction.
 */
package com.prironia.malta_a2b.framework.models.damage_report;

import com.prironia.malta_a2b.framework.caches.ZoneTypeCache;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

public class ZoneType extends BaseModel
{
    private String hebName;
    private String engName;

    private String name;

    @Override
    public BaseCache getInstanceOfCache()
    {
        return ZoneTypeCache.getInstance();
    }

    @Override
    protected Class getType()
    {
        return ZoneType.class;
    }

    public void setHebName(String hebName)
    {
        this.hebName = hebName;
    }

    public void setEngName(String engName)
    {
        this.engName = engName;
    }

    /**
     * Chooses hebName when the user manager reports right-to-left layout and engName otherwise, so
     * the result follows the setting at call time.
     */
    public String getName()
    {
        String name;

        if (UserManager.getInstance().isRtl())
            name = hebName;
        else
            name = engName;

        return name;
    }

}
