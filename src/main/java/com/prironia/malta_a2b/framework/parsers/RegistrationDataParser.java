/*
 * Fills a cached RegistrationData with the credential id, user type id, registration link, stage
 * and credential type id. Each is written only when its key is present and non-null, so a partial
 * response updates only the fields it carries.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.RegistrationData;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationDataParser extends AutoTelGeneralParser<RegistrationData> {

    public RegistrationData parseToSingle(JSONObject jsonObject) throws JSONException {
        RegistrationData registrationData = getObjectFromCache(jsonObject);

        if (hasAndNotNull(jsonObject, "credentialId")) {
            registrationData.setCredentialId(safeParseInt(jsonObject, "credentialId"));
        }
        if (hasAndNotNull(jsonObject, "userTypeId")) {
            registrationData.setUserTypeId(safeParseInt(jsonObject, "userTypeId"));
        }
        if (hasAndNotNull(jsonObject, "linkToRegistration")) {
            // safeParseString stores the literal text "null" as "".
            registrationData.setLinkToRegistration(safeParseString(jsonObject, "linkToRegistration"));
        }
        if (hasAndNotNull(jsonObject, "registrationStage")) {
            registrationData.setRegistrationStage(safeParseInt(jsonObject, "registrationStage"));
        }
        if (hasAndNotNull(jsonObject, "credentialTypeId")) {
            registrationData.setCredentialTypeId(safeParseInt(jsonObject, "credentialTypeId"));
        }

        return registrationData;
    }

    @Override
    protected Class getType() {
        return RegistrationData.class;
    }
}
