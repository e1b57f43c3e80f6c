/*
 * Holds one UserCache built when the class loads, and getInstance returns that same BaseCache of
 * User models.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.User;
import com.monkeytechy.framework.caches.BaseCache;

public class UserCache extends BaseCache<User>
{
    private static final UserCache instance = new UserCache();

    public static UserCache getInstance()
    {
        return instance;
    }
}
