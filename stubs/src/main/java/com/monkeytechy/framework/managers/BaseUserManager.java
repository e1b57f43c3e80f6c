// Stand-in for the maker's base library user manager: keeps the in-app token and the device token.
package com.monkeytechy.framework.managers;

import android.content.Context;

public abstract class BaseUserManager
{
    private String inAppToken;
    private String deviceToken;

    protected abstract Context getAppContext();

    public String getInAppToken()
    {
        return inAppToken;
    }

    public void setInAppToken(String inAppToken)
    {
        this.inAppToken = inAppToken;
    }

    public String getDeviceToken()
    {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken)
    {
        this.deviceToken = deviceToken;
    }
}
