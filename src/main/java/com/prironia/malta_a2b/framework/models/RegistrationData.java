/*
 * Holds registration details: a credential id, credential and user type ids, a registration link
 * and a stage number, all through plain getters and setters. It ties the model to
 * RegistrationDataCache through the BaseModel hooks getInstanceOfCache and getType.
 */
package com.prironia.malta_a2b.framework.models;

import com.prironia.malta_a2b.framework.caches.RegistrationDataCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

public class RegistrationData extends BaseModel {

    private int credentialId;
    private int credentialTypeId;
    private int userTypeId;
    private String linkToRegistration;
    /**
     * A plain int whose values this class doesn't interpret; it defaults to 0 until set.
     */
    private int registrationStage;


    public int getCredentialId() {
        return credentialId;
    }
    public void setCredentialId(int credentialId) {
        this.credentialId = credentialId;
    }
    public int getUserTypeId() {
        return userTypeId;
    }
    public void setUserTypeId(int userTypeId) {
        this.userTypeId = userTypeId;
    }
    public String getLinkToRegistration() {
        return linkToRegistration;
    }
    public void setLinkToRegistration(String linkToRegistration) {
        this.linkToRegistration = linkToRegistration;
    }
    public int getRegistrationStage() {
        return registrationStage;
    }
    public void setRegistrationStage(int registrationStage) {
        this.registrationStage = registrationStage;
    }
    public int getCredentialTypeId() {
        return credentialTypeId;
    }
    public void setCredentialTypeId(int credentialTypeId) {
        this.credentialTypeId = credentialTypeId;
    }

    /**
     * Returns the shared cache instance, so every RegistrationData object reports the same cache.
     */
    @Override
    public BaseCache getInstanceOfCache() {
        return RegistrationDataCache.getInstance();
    }

    /**
     * Returns the class literal that the BaseModel machinery uses as this model's type.
     */
    @Override
    protected Class getType() {
        return RegistrationData.class;
    }
}
