/*
 * Holds one static CarCache, built when the class loads, and getInstance returns that same object
 * on every call.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.Car;
import com.monkeytechy.framework.caches.BaseCache;

public class CarCache extends BaseCache<Car>
{
    private static final CarCache instance = new CarCache();

    public static CarCache getInstance()
    {
        return instance;
    }
}
