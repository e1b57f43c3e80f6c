// Stand-in for the maker's base library model: an object with a Long id, kept in its cache.
package com.monkeytechy.framework.models;

import com.monkeytechy.framework.caches.BaseCache;

public abstract class BaseModel
{
    private Long id;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    /**
     * The cache that holds this model's instances; null when the model is not cached.
     */
    public abstract BaseCache getInstanceOfCache();

    protected abstract Class getType();
}
