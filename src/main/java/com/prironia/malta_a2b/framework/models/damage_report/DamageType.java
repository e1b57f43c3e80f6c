/*
 * Describes one kind of damage as a cached reference entry: a name in Hebrew and English and four
 * picture links for different display variants. getName chooses the name from the user's
 * right-to-left setting, the same rule the side and zone types use, and the instance is bound to
 * DamageTypeCache for lookups by id.
 */
package com.prironia.malta_a2b.framework.models.damage_report;

import com.prironia.malta_a2b.framework.caches.DamageTypeCache;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

public class DamageType extends BaseModel
{
    private String hebName;
    private String engName;

    /**
     * Picture links for the type's icon in large selected, small, alternate small and large gray
     * forms; they are only stored and returned here, with no fallback when one is missing.
     */
    private String typePicUrlBigSelected;
    private String typePicUrlSmall;
    private String typePicUrlSmallAltername;
    private String typePicUrlBigGray;

    @Override
    public BaseCache getInstanceOfCache()
    {
        return DamageTypeCache.getInstance();
    }

    @Override
    protected Class getType()
    {
        return DamageType.class;
    }

    public void setHebName(String hebName)
    {
        this.hebName = hebName;
    }

    public void setEngName(String engName)
    {
        this.engName = engName;
    }

    public String getTypePicUrlBigSelected()
    {
        return typePicUrlBigSelected;
    }

    public void setTypePicUrlBigSelected(String typePicUrlBigSelected)
    {
        this.typePicUrlBigSelected = typePicUrlBigSelected;
    }

    public String getTypePicUrlSmall()
    {
        return typePicUrlSmall;
    }

    public void setTypePicUrlSmall(String typePicUrlSmall)
    {
        this.typePicUrlSmall = typePicUrlSmall;
    }

    public String getTypePicUrlSmallAltername()
    {
        return typePicUrlSmallAltername;
    }

    public void setTypePicUrlSmallAltername(String typePicUrlSmallAltername)
    {
        this.typePicUrlSmallAltername = typePicUrlSmallAltername;
    }

    public String getTypePicUrlBigGray()
    {
        return typePicUrlBigGray;
    }

    public void setTypePicUrlBigGray(String typePicUrlBigGray)
    {
        this.typePicUrlBigGray = typePicUrlBigGray;
    }

    /**
     * Returns hebName when the user manager reports right-to-left layout and engName otherwise;
     * only the active language's name is returned, even when it is null and the other one is set.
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
