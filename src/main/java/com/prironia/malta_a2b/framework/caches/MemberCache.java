/*
 * Keeps one MemberCache built at class load; Member.getInstanceOfCache and other callers all get
 * this same instance from getInstance.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.Member;
import com.monkeytechy.framework.caches.BaseCache;

public class MemberCache extends BaseCache<Member>
{
    private static final MemberCache instance = new MemberCache();

    public static MemberCache getInstance()
    {
        return instance;
    }
}
