/*
 * Turns one user object from the server's JSON into a User, filling it key by key in the order
 * written. Nested parts go to their own parsers: registration data, saved locations and
 * notifications each parse their own sub-tree, and the member id and names are copied into a small
 * object for MemberParser. The two credential-type sources are read one after the other, so the
 * later key overrides the earlier one. A JSONException from a nested getter ends the method, but
 * the fields set before it stay written on the cached user.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.Notification;
import com.prironia.malta_a2b.framework.models.RegistrationData;
import com.prironia.malta_a2b.framework.models.SavedLocation;
import com.prironia.malta_a2b.framework.models.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Builds a User, cached by "id", so parsing the same user again updates the one instance in
 * place. A field is set only when its key is present and not null. The member's names also go to
 * the Member cache under "memberId".
 */
public class UserParser extends AutoTelGeneralParser<User> {

    @Override
    public User parseToSingle(JSONObject jsonObject) throws JSONException {
        // Every setter below writes into this cached instance. An answer carrying only a token,
        // for example, changes the token and leaves the names from an earlier parse as they were.
        User user = getObjectFromCache(jsonObject);

        if (hasAndNotNull(jsonObject, "memberId")) {
            user.setMemberId(safeParseLong(jsonObject, "memberId"));
            // org.json drops a key whose value is null. A missing memberFirstName or
            // memberLastName is therefore absent from this object rather than stored as null.
            JSONObject member = new JSONObject();
            member.put("id", user.getMemberId());
            member.put("memberFirstName", jsonObject.opt("memberFirstName"));
            member.put("memberLastName", jsonObject.opt("memberLastName"));
            // The returned member is not kept; the call is made for its effect on the Member
            // cache, keyed by the id put above.
            new MemberParser().parseToSingle(member);
        }
        if (hasAndNotNull(jsonObject, "driverId")) {
            user.setDriverId(safeParseLong(jsonObject, "driverId"));
        }
        if (hasAndNotNull(jsonObject, "token")) {
            user.setToken(safeParseString(jsonObject, "token"));
        }
        if (hasAndNotNull(jsonObject, "firstName")) {
            user.setFirstName(safeParseString(jsonObject, "firstName"));
        }
        if (hasAndNotNull(jsonObject, "lastName")) {
            user.setLastName(safeParseString(jsonObject, "lastName"));
        }
        if (hasAndNotNull(jsonObject, "memberFirstName")) {
            user.setMemberFirstName(safeParseString(jsonObject, "memberFirstName"));
        }
        if (hasAndNotNull(jsonObject, "memberLastName")) {
            user.setMemberLastName(safeParseString(jsonObject, "memberLastName"));
        }
        if (hasAndNotNull(jsonObject, "email")) {
            user.setEmail(safeParseString(jsonObject, "email"));
        }
        if (hasAndNotNull(jsonObject, "phoneNumber")) {
            user.setPhoneNumber(safeParseString(jsonObject, "phoneNumber"));
        }
        if (hasAndNotNull(jsonObject, "address")) {
            user.setAddress(safeParseString(jsonObject, "address"));
        }
        if (hasAndNotNull(jsonObject, "birthDate")) {
            user.setBirthDate(safeParseDate(jsonObject, "birthDate"));
        }
        if (hasAndNotNull(jsonObject, "identityNumber")) {
            user.setIdentityNumber(safeParseString(jsonObject, "identityNumber"));
        }
        if (hasAndNotNull(jsonObject, "pinCode")) {
            user.setPinCode(safeParseString(jsonObject, "pinCode"));
        }
        if (hasAndNotNull(jsonObject, "registrationData")) {
            // getJSONObject throws JSONException when the value is not an object, for example a
            // string, and that ends the whole parse.
            RegistrationData registrationData = new RegistrationDataParser().parseToSingle(jsonObject.getJSONObject("registrationData"));
            user.setRegistrationData(registrationData);
            // The login decisions read the user's credential type; the registration data carries one too.
            user.setCredentialTypeId(registrationData.getCredentialTypeId());
        }
        // This runs after the registration block, so when both are sent the top-level key wins:
        // registrationData with credentialTypeId 2 plus a top-level credentialTypeId 3 leaves 3.
        if (hasAndNotNull(jsonObject, "credentialTypeId")) {
            user.setCredentialTypeId(safeParseInt(jsonObject, "credentialTypeId"));
        }
        if (hasAndNotNull(jsonObject, "savedLocationList")) {
            // getJSONArray throws JSONException for a non-array value; the cast expects the list
            // parser to hand back an ArrayList.
            user.setSavedLocationList((ArrayList<SavedLocation>) new SavedLocationParser().parseToList(jsonObject.getJSONArray("savedLocationList")));
        }
        if (hasAndNotNull(jsonObject, "notifications")) {
            user.setNotifications((ArrayList<Notification>) new NotificationParser().parseToList(jsonObject.getJSONArray("notifications")));
        }
        // getBoolean accepts true, false or the strings "true" and "false" in any case; any other
        // value, such as 1, throws JSONException.
        if (hasAndNotNull(jsonObject, "mailNotificationSelfChange")) {
            user.setMailNotificationSelfChange(jsonObject.getBoolean("mailNotificationSelfChange"));
        }
        if (hasAndNotNull(jsonObject, "mailNotificationCRMChange")) {
            user.setMailNotificationCRMChange(jsonObject.getBoolean("mailNotificationCRMChange"));
        }
        if (hasAndNotNull(jsonObject, "mailNotificationAdvertisement")) {
            user.setMailNotificationAdvertisement(jsonObject.getBoolean("mailNotificationAdvertisement"));
        }
        if (hasAndNotNull(jsonObject, "mailNotificationReceipt")) {
            user.setMailNotificationReceipt(jsonObject.getBoolean("mailNotificationReceipt"));
        }
        if (hasAndNotNull(jsonObject, "mailNotificationInvoice")) {
            user.setMailNotificationInvoice(jsonObject.getBoolean("mailNotificationInvoice"));
        }
        if (hasAndNotNull(jsonObject, "lossDamageWaiver")) {
            user.setLossDamageWaiver(jsonObject.getBoolean("lossDamageWaiver"));
        }

        return user;
    }

    @Override
    protected Class getType() {
        return User.class;
    }
}
