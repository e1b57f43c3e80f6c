/*
 * Holds a notification's text and the Date it was sent. getInstanceOfCache ties it to
 * NotificationCache, and getType reports Notification.class to BaseModel.
 */
package com.prironia.malta_a2b.framework.models;

import com.prironia.malta_a2b.framework.caches.NotificationCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

import java.util.Date;

/**
 * A message sent to the user, with the time it was sent.
 */
public class Notification extends BaseModel
{
    private String notificationContent;
    private Date sentTime;

    public String getNotificationContent()
    {
        return notificationContent;
    }

    public void setNotificationContent(String notificationContent)
    {
        this.notificationContent = notificationContent;
    }

    public Date getSentTime()
    {
        return sentTime;
    }

    public void setSentTime(Date sentTime)
    {
        // The Date object is stored as passed in, so changing it later through the caller's
        // reference also changes this notification's time.
        this.sentTime = sentTime;
    }

    @Override
    public BaseCache getInstanceOfCache()
    {
        return NotificationCache.getInstance();
    }

    @Override
    protected Class getType()
    {
        return Notification.class;
    }
}
