// Stand-in for the maker's base library cache: one instance of a model per id.
package com.monkeytechy.framework.caches;

import com.monkeytechy.framework.models.BaseModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class BaseCache<T extends BaseModel>
{
    private final LinkedHashMap<Long, T> objects = new LinkedHashMap<>();

    public synchronized T getObjectById(Long id)
    {
        return objects.get(id);
    }

    /**
     * A copy in insertion order, so callers may iterate while parsers add.
     */
    public synchronized Collection<T> getAllObjects()
    {
        return new ArrayList<>(objects.values());
    }

    public synchronized void putObject(T object)
    {
        objects.put(object.getId(), object);
    }
}
