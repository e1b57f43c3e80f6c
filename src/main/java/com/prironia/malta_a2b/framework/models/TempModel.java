/*
 * Minimal model holding only a name; getInstanceOfCache returns null, so it has no backing cache.
 */
package com.prironia.malta_a2b.framework.models;

import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

public class TempModel extends BaseModel {
    private String name;

    @Override
    protected Class getType() {
        return TempModel.class;
    }


    @Override
    public BaseCache getInstanceOfCache() {
        return null;
    }
}
