/*
 * A single NotificationCache is created when the class loads, and getInstance returns it, as
 * Notification.getInstanceOfCache does.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.Notification;
import com.monkeytechy.framework.caches.BaseCache;

public class NotificationCache extends BaseCache<Notification>
{
    private static final NotificationCache instance = new NotificationCache();

    public static NotificationCache getInstance()
    {
        return instance;
    }
}
