/*
 * Holds the signed-in user's profile, credential and registration state, mail preferences, saved
 * locations, driver state and reservation list, and stores itself in the user cache through the
 * base model hooks. Reservation lists are kept sorted newest start date first whenever they are
 * set or added to, and the active-reservation queries depend on that order. The loaders go through
 * the server API classes and report back through success and failure callbacks. reloadReservations
 * writes its result onto the current user held by the user manager, while
 * loadReservationFromDriverState adds its reservation to this instance.
 */
package com.prironia.malta_a2b.framework.models;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.framework.caches.ReservationCache;
import com.prironia.malta_a2b.framework.caches.UserCache;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.offline.DriverState;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiGetActiveDriverReservations;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiGetReservationService;
import com.prironia.malta_a2b.framework.serverapi.users.ApiGetDriverState;
import com.prironia.malta_a2b.framework.utils.Log;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.monkeytechy.framework.models.BaseModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Describe current user
 */
public class User extends BaseModel {
    /**
     * credentialTypeId values that count as active; isUserCredentialIdIsActive scans them in
     * order.
     */
    private static final int[] MEMBER_OR_DRIVER_CREDENTIAL_ACTIVE = {1, 2, 5};
    /**
     * Registration stage that marks the end of the flow; lower stages mean registration is still
     * open.
     */
    private static final int USER_REGISTRATION_STAGE = 5;
    /**
     * credentialTypeId value for a member who left registration unfinished.
     */
    private static final int MEMBER_CREDENTIAL_DIDNT_FINISH_REGISTRATION = 0;
    /**
     * credentialTypeId value for a driver who left registration unfinished.
     */
    private static final int DRIVER_CREDENTIAL_DIDNT_FINISH_REGISTRATION = 4;
    private long memberId;
    private long driverId;
    private String address;
    private String firstName;
    private String lastName;
    private String email;
    private String pinCode;
    private String memberFirstName;
    private String memberLastName;
    private String phoneNumber;
    private String token;
    private RegistrationData registrationData;
    private DriverState driverState;
    private ArrayList<Reservation> reservations;
    private ArrayList<Notification> notifications;
    private ArrayList<SavedLocation> savedLocationList;
    private boolean mailNotificationSelfChange;
    private boolean mailNotificationCRMChange;
    private boolean mailNotificationAdvertisement;
    private boolean mailNotificationReceipt;
    private boolean mailNotificationInvoice;
    private boolean lossDamageWaiver;
    private int credentialTypeId;
    private Date birthDate;
    private String identityNumber;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public RegistrationData getRegistrationData() {
        return registrationData;
    }

    public void setRegistrationData(RegistrationData registrationData) {
        this.registrationData = registrationData;
    }

    public int getCredentialTypeId() {
        return credentialTypeId;
    }

    public void setCredentialTypeId(int credentialTypeId) {
        this.credentialTypeId = credentialTypeId;
    }

    /**
     * Base model hook that picks the cache this model is stored in, here the UserCache singleton.
     */
    @Override
    public BaseCache getInstanceOfCache() {
        return UserCache.getInstance();
    }

    /**
     * Base model hook that reports the concrete class, for code in the base model that works by
     * type.
     */
    @Override
    protected Class getType() {
        return User.class;
    }

    public long getDriverId() {
        return driverId;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    /**
     * Compares credentialTypeId with each value in the active set and stops at the first match, so
     * 2 gives true and 0 or 4 give false.
     */
    public boolean isUserCredentialIdIsActive() {
        boolean userCredentialIsActive = false;
        for (int activeCredential : MEMBER_OR_DRIVER_CREDENTIAL_ACTIVE) {
            if (credentialTypeId == activeCredential) {
                userCredentialIsActive = true;
                break;
            }
        }
        return userCredentialIsActive;
    }

    /**
     * True only for credential type 0; it does not overlap the active set.
     */
    public boolean isUserCredentialIdIsMemberDidntFinishRegistration() {
        return credentialTypeId == MEMBER_CREDENTIAL_DIDNT_FINISH_REGISTRATION;
    }

    /**
     * True only for credential type 4, which is also outside the active set.
     */
    public boolean isUserCredentialIdIsDriverDidntFinishRegistration() {
        return credentialTypeId == DRIVER_CREDENTIAL_DIDNT_FINISH_REGISTRATION;
    }

    /**
     * Requires registrationData to be set. For stages 0 to 4 this is true; at stage 5 the
     * unregister check below applies instead, and above 5 neither check holds.
     */
    public boolean needToOpenLinkToRegistration() {
        return registrationData.getRegistrationStage() < USER_REGISTRATION_STAGE;
    }

    public boolean needToOpenUnRegisterPopup() {
        return registrationData.getRegistrationStage() == USER_REGISTRATION_STAGE;
    }

    /**
     * Sorts the given list in place and keeps that same list as the field, so the caller's list is
     * reordered too. The list must not be null, and every start date must be set for the second
     * pass.
     */
    public void setReservations(ArrayList<Reservation> reservations) {


        // First pass: canceled reservations move ahead of the others, and all other pairs count as
        // equal and keep their order.
        Collections.sort(reservations, new Comparator<Reservation>() {
            @Override
            public int compare(Reservation t0, Reservation t1) {

                if (t0.getReservationStatusId() == t1.getReservationStatusId() || (t0.getReservationStatusId() != Reservation.kReservationStatusCanceled && t1.getReservationStatusId() != Reservation.kReservationStatusCanceled)) {
                    return 0;
                } else if (t0.getReservationStatusId() != Reservation.kReservationStatusCanceled && t1.getReservationStatusId() == Reservation.kReservationStatusCanceled) {
                    if (t0.getReservationStatusId() == Reservation.kReservationStatusCanceled && t1.getReservationStatusId() != Reservation.kReservationStatusCanceled) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return -1;
                }
            }
        });
        // Second pass: newest start date first. Collections.sort is stable, so among equal start
        // dates the canceled-first order from the first pass remains. For example, active A on day
        // 5, canceled B on day 5 and active C on day 9 end up as C, B, A.
        Collections.sort(reservations, new Comparator<Reservation>() {
            @Override
            public int compare(Reservation t0, Reservation t1) {
                return t1.getStartDate().compareTo(t0.getStartDate());
            }
        });
        this.reservations = reservations;

    }

    public ArrayList<Reservation> getReservations() {
        return reservations;
    }

    /**
     * An empty list means no reservations are loaded, while null means the driver state is missing
     * or unknown. Otherwise it returns a list with at most one entry: the first active reservation
     * in sorted order, which is the one with the latest start.
     */
    public ArrayList<Reservation> getActiveReservations() {
        if (reservations == null) {
            return new ArrayList<>();
        } else if (driverState == null) {
            return null;
        } else if (driverState.getDriverStateId() == DriverState.DRIVER_STATE_UNKNOWN) {
            return null;
        }
        ArrayList<Reservation> activeReservations = new ArrayList<>();
        for (Reservation reservation : reservations) {
            if (reservation.isActive()) {
                activeReservations.add(reservation);
                // Stops after the first match, so the result never has more than one element.
                break;
            }
        }
        return activeReservations;
    }

    /**
     * Joins the first and last name with one space and skips null or empty parts. For example,
     * "first" and "last" give "first last", a null first name with "last" gives "last", and two
     * empty names give "".
     */
    public String getFullName() {
        String fullName = "";
        if (firstName != null && !firstName.isEmpty()) {
            fullName += firstName;
        }
        if (lastName != null && !lastName.isEmpty()) {
            fullName += ((fullName.isEmpty()) ? "" : " ") + lastName;
        }
        return fullName;
    }
    /**
     * Same joining rule as getFullName, applied to the member name fields.
     */
    public String getMemberFullName() {
        String fullName = "";
        if (memberFirstName != null && !memberFirstName.isEmpty()) {
            fullName += memberFirstName;
        }
        if (memberLastName != null && !memberLastName.isEmpty()) {
            fullName += ((fullName.isEmpty()) ? "" : " ") + memberLastName;
        }
        return fullName;
    }

    public DriverState getDriverState() {
        return driverState;
    }

    public void setDriverState(DriverState driverState) {
        this.driverState = driverState;
    }

    public String getMemberFirstName() {
        return memberFirstName;
    }

    public void setMemberFirstName(String memberFirstName) {
        this.memberFirstName = memberFirstName;
    }

    public String getMemberLastName() {
        return memberLastName;
    }

    public void setMemberLastName(String memberLastName) {
        this.memberLastName = memberLastName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * Calls getActiveReservations up to three times. It is true only when that list has an entry
     * and its first element still reports active. A null result from a missing driver state gives
     * false.
     */
    public boolean hasActiveReservation() {
        return (getActiveReservations() != null && !getActiveReservations().isEmpty()) && getActiveReservations().get(0).isActive();
    }

    /**
     * Returns the same reservation hasActiveReservation checked. Otherwise it returns null and
     * writes a debug log line.
     */
    public Reservation getCurrentActiveReservation() {
        if (hasActiveReservation()) {
            return getActiveReservations().get(0);
        } else {
            Log.d("wowSuperInspect", "getCurrentActiveReservation return null");
            return null;
        }
    }

    /**
     * Creates the list on first use. It skips a reservation that the list already contains by
     * equals, and otherwise appends it and re-sorts with the same two passes that setReservations
     * uses.
     */
    public void addReservation(Reservation reservation) {
        if (getReservations() == null) {
            setReservations(new ArrayList<Reservation>());
        }
        if (!getReservations().contains(reservation)) {
            getReservations().add(reservation);

            // Same comparator as the first pass in setReservations: canceled reservations first,
            // everything else equal.
            Collections.sort(reservations, new Comparator<Reservation>() {
                @Override
                public int compare(Reservation t0, Reservation t1) {

                    if (t0.getReservationStatusId() == t1.getReservationStatusId() || (t0.getReservationStatusId() != Reservation.kReservationStatusCanceled && t1.getReservationStatusId() != Reservation.kReservationStatusCanceled)) {
                        return 0;
                    } else if (t0.getReservationStatusId() != Reservation.kReservationStatusCanceled && t1.getReservationStatusId() == Reservation.kReservationStatusCanceled) {
                        if (t0.getReservationStatusId() == Reservation.kReservationStatusCanceled && t1.getReservationStatusId() != Reservation.kReservationStatusCanceled) {
                            return 0;
                        } else {
                            return 1;
                        }
                    } else {
                        return -1;
                    }
                }
            });
            // Stable sort by start date, newest first, so the canceled-first order survives among
            // equal dates.
            Collections.sort(reservations, new Comparator<Reservation>() {
                @Override
                public int compare(Reservation t0, Reservation t1) {
                    return t1.getStartDate().compareTo(t0.getStartDate());
                }
            });
        }
    }

    /**
     * Fetches the driver state and passes it only to onSuccess; it is not stored on this user, so
     * callers must call setDriverState themselves. onFail goes straight to the API request.
     */
    public void reloadDriverState(final TAction<DriverState> onSuccess, TAction<String> onFail) {
        new ApiGetDriverState(AutotelApplication.getContext()).request(new TAction<DriverState>() {
            @Override
            public void execute(DriverState driverState) {
                if (onSuccess != null) {
                    onSuccess.execute(driverState);
                }
            }
        }, onFail);
    }

    /**
     * Requests reservations for this user's driverId, but stores the result on the user manager's
     * current user, which may be a different instance from this one.
     */
    public void reloadReservations(final Action onSuccess, final TAction<String> onFail) {
        new ApiGetActiveDriverReservations(AutotelApplication.getContext()).request(driverId, new TAction<ArrayList<Reservation>>() {
            @Override
            public void execute(ArrayList<Reservation> reservations) {
                // With no current user the result is dropped and onFail runs with an empty
                // message, so onFail must not be null here.
                if (UserManager.getInstance().getCurrentUser() != null) {
                    // Debug trace of the active reservation before and after the new list replaces
                    // the old one.
                    Log.d("wowSuperInspect",
                            "before set: Current Reservation is null? " + (UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() != null));

                    UserManager.getInstance().getCurrentUser().setReservations(reservations);
                    Log.d("wowSuperInspect", "after set: Current Reservation is null? " + (UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() != null));

                    if (onSuccess != null)
                        onSuccess.execute();
                } else {
                    onFail.execute("");
                }
            }
        }, onFail);
    }

    /**
     * Does nothing when the driver state carries reservation id 0, and in that case neither
     * callback runs. Otherwise the reservation ends up added to this user before onSuccess is
     * called.
     */
    public void loadReservationFromDriverState(final DriverState driverState, final Action onSuccess, TAction<String> onFail) {
        if (driverState.getReservationId() != 0) {
            // A cache hit is refreshed from the server, and a miss is fetched by id. Both paths
            // then call addReservation, which skips a reservation that the list already contains.
            final Reservation reservation = ReservationCache.getInstance().getObjectById(driverState.getReservationId());
            if (reservation == null) {
                android.util.Log.d("loadReservation", "ApiGetReservationService");
                new ApiGetReservationService(AutotelApplication.getContext()).request(driverState.getReservationId(), new TAction<Reservation>() {
                    @Override
                    public void execute(Reservation reservation) {
                        // Adds the reservation returned by the server to this instance, which
                        // keeps the list sorted.
                        User.this.addReservation(reservation);
                        if (onSuccess != null) {
                            onSuccess.execute();
                        }


                    }
                }, onFail);
            } else {
                android.util.Log.d("loadReservation", "reloadReservation");
                // Refreshes the cached object in place, then adds that same object, so a copy
                // already in the list is not added twice.
                reservation.reloadReservation(new Action() {
                    @Override
                    public void execute() {
                        User.this.addReservation(reservation);
                        if (onSuccess != null) {
                            onSuccess.execute();
                        }


                    }
                }, onFail);
            }
        }

    }

    public ArrayList<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(ArrayList<Notification> notifications) {
        this.notifications = notifications;
    }

    public boolean isMailNotificationSelfChange() {
        return mailNotificationSelfChange;
    }

    public void setMailNotificationSelfChange(boolean mailNotificationSelfChange) {
        this.mailNotificationSelfChange = mailNotificationSelfChange;
    }

    public boolean isMailNotificationCRMChange() {
        return mailNotificationCRMChange;
    }

    public void setMailNotificationCRMChange(boolean mailNotificationCRMChange) {
        this.mailNotificationCRMChange = mailNotificationCRMChange;
    }

    public boolean isMailNotificationAdvertisement() {
        return mailNotificationAdvertisement;
    }

    public void setMailNotificationAdvertisement(boolean mailNotificationAdvertisement) {
        this.mailNotificationAdvertisement = mailNotificationAdvertisement;
    }

    public boolean isMailNotificationReceipt() {
        return mailNotificationReceipt;
    }

    public void setMailNotificationReceipt(boolean mailNotificationReceipt) {
        this.mailNotificationReceipt = mailNotificationReceipt;
    }

    public boolean isMailNotificationInvoice() {
        return mailNotificationInvoice;
    }

    public void setMailNotificationInvoice(boolean mailNotificationInvoice) {
        this.mailNotificationInvoice = mailNotificationInvoice;
    }

    public boolean isLossDamageWaiver() {
        return lossDamageWaiver;
    }

    public void setLossDamageWaiver(boolean lossDamageWaiver) {
        this.lossDamageWaiver = lossDamageWaiver;
    }

    public void setIdentityNumber(String identityNumber) {
        this.identityNumber = identityNumber;
    }

    public String getIdentityNumber() {
        return identityNumber;
    }

    public void setSavedLocationList(ArrayList<SavedLocation> savedLocationList) {
        this.savedLocationList = savedLocationList;
    }

    public ArrayList<SavedLocation> getSavedLocationList() {
        return savedLocationList;
    }

    /**
     * Builds a new list on every call, so callers can change it freely. A null saved list gives an
     * empty result instead of null.
     */
    public ArrayList<LatLngAddress> getSavedLocationListAsLatLngAddresses() {
        ArrayList<LatLngAddress> result = new ArrayList<>();
        if (savedLocationList != null)
            for (SavedLocation location : savedLocationList) {
                result.add(location.toLatLngAddress());
            }

        return result;
    }

}
