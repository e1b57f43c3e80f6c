/*
 * Holds a member's first and last name and builds the full name from them. getInstanceOfCache ties
 * the model to MemberCache, and getType reports Member.class to BaseModel.
 */
package com.prironia.malta_a2b.framework.models;

import com.prironia.malta_a2b.framework.caches.MemberCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

/**
 * The member (account holder) a reservation belongs to.
 */
public class Member extends BaseModel
{
    private String firstName;
    private String lastName;

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    /**
     * The non-empty names joined by one space, as User.getFullName does.
     */
    public String getFullName()
    {
        String fullName = "";
        if (firstName != null && !firstName.isEmpty())
        {
            fullName += firstName;
        }
        if (lastName != null && !lastName.isEmpty())
        {
            // The space is added only when a first name was kept: first "A" and last "B" give "A
            // B", while a lone last name "B" gives "B" with no leading space.
            fullName += ((fullName.isEmpty()) ? "" : " ") + lastName;
        }
        return fullName;
    }

    @Override
    public BaseCache getInstanceOfCache()
    {
        return MemberCache.getInstance();
    }

    @Override
    protected Class getType()
    {
        return Member.class;
    }
}
