/*
 * Fills a cached Member with first and last names from the JSON. Each name is written only when
 * its key is present and non-null, so a missing name leaves the existing value alone.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.Member;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberParser extends AutoTelGeneralParser<Member> {

    public Member parseToSingle(JSONObject jsonObject) throws JSONException {
        Member member = getObjectFromCache(jsonObject);

        if (hasAndNotNull(jsonObject, "memberFirstName")) {
            // The literal text "null" is stored as "".
            member.setFirstName(safeParseString(jsonObject, "memberFirstName"));
        }
        if (hasAndNotNull(jsonObject, "memberLastName")) {
            member.setLastName(safeParseString(jsonObject, "memberLastName"));
        }

        return member;
    }

    @Override
    protected Class getType() {
        return Member.class;
    }
}
