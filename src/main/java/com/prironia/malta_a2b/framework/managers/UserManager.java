/*
 * Holds per-process user state in a lazily created singleton. That state is the list of active
 * users, the chosen current user, a map of empty parkings keyed by id, and a state machine and
 * reservation timer that are built on first use and reached through thin start, stop and listener
 * wrappers. Persistent settings live in preferences: the current user's id, the tutorial and
 * token-refresh flags, recent addresses stored as one JSON array string, and the user name with a
 * SHA-1 hash of the password. Choosing a current user also passes that user's token to
 * setInAppToken from the base class. clear wipes both preference stores, sets the tutorial flag
 * again and drops the singleton, so the next getInstance builds a fresh one.
 */
package com.prironia.malta_a2b.framework.managers;

import android.content.Context;
import android.preference.PreferenceManager;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.framework.models.Parking;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.utils.SHA1Convert;
import com.prironia.malta_a2b.ui.AutoTelStateMachine;
import com.prironia.malta_a2b.ui.customviews.ReservationTimer;
import com.monkeytechy.framework.managers.BaseUserManager;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class UserManager extends BaseUserManager {

    private static final String CURRENT_USER = "current_user";
    private static final String IS_CALC_DIST_ON = "is_calc_dist_on";
    private static final String IS_TIMER_STATE_ON = "is_timer_state_on";
    private static final String IS_AFTER_TUTORIAL = "is_after_tutorial";
    /**
     * Static, so unlike the instance fields its value outlives clear(), which only sets the
     * singleton reference to null.
     */
    private static boolean useWithGpsSensor;
    private static volatile UserManager instance;
    private AutoTelStateMachine stateMachine;
    private ReservationTimer reservationTimer;
    /**
     * Null until the first setEmptyParkings call. After that the same map object is cleared and
     * refilled, so anyone holding the map from getEmptyParkings sees later updates.
     */
    private HashMap<Long, Parking> emptyParkings;
    private ArrayList<User> users = new ArrayList<>();
    private User currentUser;
    private boolean isAfterTutorial;

    /**
     * A later parking with the same id replaces an earlier one, so the map keeps one entry per id.
     * A null or empty list leaves the map empty but non-null.
     */
    public void setEmptyParkings(ArrayList<Parking> emptyParkingsArray) {
        if (emptyParkings == null) {
            emptyParkings = new HashMap<>();
        } else {
            emptyParkings.clear();
        }

        if (emptyParkingsArray != null && emptyParkingsArray.size() > 0) {

            for (Parking parking : emptyParkingsArray) {
                emptyParkings.put(parking.getId(), parking);
            }

        }
    }

    /**
     * Copies the map's values into a new list, so changing the list doesn't touch the map. The
     * order follows HashMap iteration, not the order the parkings were set in.
     */
    public ArrayList<Parking> getEmptyParkingsArray() {
        ArrayList<Parking> arrayList = new ArrayList<>();
        arrayList.addAll(getEmptyParkings().values());
        return arrayList;
    }

    public HashMap<Long, Parking> getEmptyParkings() {
        return emptyParkings;
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the lock stops two threads from each creating one.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }

        return instance;
    }

    /**
     * Built on first use, so all the wrappers below share one state machine per UserManager
     * instance; after clear() a new instance gets a new one.
     */
    private AutoTelStateMachine getStateMachine() {
        if (stateMachine == null) {
            stateMachine = new AutoTelStateMachine();
        }
        return stateMachine;
    }

    public void startStateMachine() {
        getStateMachine().startStateMachine();
    }

    public void stopStateMachine() {
        getStateMachine().stopStateMachine();
    }

    public void stateMachineAddListener(AutoTelStateMachine.AutoTelStateMachineListener listener) {
        getStateMachine().addListener(listener);
    }

    public void stateMachineRemoveListener(AutoTelStateMachine.AutoTelStateMachineListener listener) {
        getStateMachine().removeListener(listener);
    }

    /**
     * Created on first use like the state machine, so listeners and start/stop calls all act on
     * the same timer object.
     */
    private ReservationTimer getReservationTimer() {
        if (reservationTimer == null) {
            reservationTimer = new ReservationTimer();
        }
        return reservationTimer;
    }

    public void startReservationTimer() {
        getReservationTimer().startTimer();
    }

    public void stopReservationTimer() {
        getReservationTimer().stopTimer();
    }

    public void reservationTimerAddListener(ReservationTimer.ReservationTimerListener listener) {
        getReservationTimer().addReservationTimerListener(listener);
    }

    public void reservationTimerRemoveListener(ReservationTimer.ReservationTimerListener listener) {
        getReservationTimer().removeReservationTimerListener(listener);
    }

    public boolean isUseWithGpsSensor() {
        return useWithGpsSensor;
    }

    public void setUseWithGpsSensor(boolean useWithGpsSensor) {
        UserManager.useWithGpsSensor = useWithGpsSensor;
    }

    /**
     * Kept in the default shared preferences rather than through Prefs; clear() wipes both stores.
     */
    public boolean shouldRefreshToken() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("should_refresh_token", false);
    }

    public void setShouldRefreshToken(boolean shouldRefresh) {
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putBoolean("should_refresh_token", shouldRefresh).apply();
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    /**
     * Keeps only users whose credential is active, so a list set here never holds inactive users.
     * The existing list object is emptied and reused, not replaced.
     */
    public void setUsers(ArrayList<User> users) {
        if (this.users != null)
            this.users.clear();

        for (User user : users) {
            if (user.isUserCredentialIdIsActive())
                this.users.add(user);
        }
    }

    /**
     * Resolves lazily, and only when no user is cached and the list is non-empty. It reads the id
     * saved under CURRENT_USER (-1 meaning none) and picks the matching user, otherwise the first
     * user. Either way that user's token goes to setInAppToken. Once cached, the same user comes
     * back until setCurrentUser or clear() replaces it. Example: saved id 7 with users 3 and 7
     * picks 7; saved id 9 picks 3.
     */
    public User getCurrentUser() {

        if (currentUser == null && users != null && !users.isEmpty()) {

            long currentUserID = Prefs.getLong(CURRENT_USER, -1);
            if (currentUserID != -1) {
                for (User user : users) {
                    if (user.getId().equals(currentUserID)) {
                        currentUser = user;
                        setInAppToken(currentUser.getToken());
                        return currentUser;
                    }
                }
            }

            currentUser = users.size() > 0 ? users.get(0) : null;
            setInAppToken(currentUser.getToken());
        }

        return currentUser;
    }

    /**
     * Neither reads nor writes the cached currentUser. It walks the given list, collecting active
     * users and returning the first active one whose id equals the saved id, whose token it also
     * passes to setInAppToken. The fallbacks below return a user without setting any token.
     */
    public User getCurrentUser(List<User> users) {
        if (users == null || users.isEmpty()) {
            return null;
        }

        ArrayList<User> activeUsers = new ArrayList<>();

        long currentUserID = Prefs.getLong(CURRENT_USER, -1);

        for (User user : users) {
            if (user.isUserCredentialIdIsActive()) {
                activeUsers.add(user);

                if (currentUserID != -1 && user.getId().equals(currentUserID)) {
                    setInAppToken(user.getToken());
                    return user;
                }
            }
        }

        // No active driver: the first one, so the caller can tell an unfinished registration.
        return activeUsers.size() > 0 ? activeUsers.get(0) : users.get(0);
    }

    /**
     * Saving the id lets getCurrentUser pick the same user after a restart, once the cached field
     * is empty again.
     */
    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;

        Prefs.putLong(CURRENT_USER, currentUser.getId());

        setInAppToken(currentUser.getToken());
    }

    @Override
    protected Context getAppContext() {
        return AutotelApplication.getContext();
    }

    public void setIsAfterTutorial(boolean isAfterTutorial) {
        Prefs.putBoolean(IS_AFTER_TUTORIAL, isAfterTutorial);
    }

    public boolean isAfterTutorial() {
        return Prefs.getBoolean(IS_AFTER_TUTORIAL, false);
    }

    /**
     * Order matters: the tutorial flag is written after both stores are wiped, so it survives the
     * reset. commit() writes synchronously, unlike the apply() used for the token flag.
     */
    public static void clear() {
        PreferenceManager.getDefaultSharedPreferences(UserManager.getInstance().getAppContext()).edit().clear().commit();
        Prefs.clear().commit();
        UserManager.getInstance().setIsAfterTutorial(true);


        instance = null;

    }

    public boolean isCalcDistOn() {

        return true;
    }

    public void setCalcDistOn(boolean isCalcDistOn) {
        Prefs.putBoolean(IS_CALC_DIST_ON, isCalcDistOn);
    }

    public boolean isTimerStateOn() {
        return true;
    }

    public boolean setTimerStateOn(boolean isTimerStateOn) {
        Prefs.putBoolean(IS_TIMER_STATE_ON, isTimerStateOn);
        return isTimerStateOn;
    }

    /**
     * Any saved language other than "iw" or "en" is treated as "en", so only "iw" gives
     * right-to-left. With nothing saved, the device language decides; for example, "fr" gives
     * false.
     */
    public boolean isRtl() {
        String lang = Prefs.getString("app_lang", Locale.getDefault().getLanguage());
        if (!lang.equals("iw") && !lang.equals("en"))
            lang = "en";
        return lang.equals("iw");
    }

    /**
     * Newest first: an address not already present, by LatLngAddress.equals, goes to index 0 and
     * the whole list is written back. A duplicate changes nothing, and nothing here caps the
     * list's length.
     */
    public void addRecentAddress(LatLngAddress address) {
        ArrayList<LatLngAddress> allAddresses = getLastAddresses();

        if (!allAddresses.contains(address)) {
            allAddresses.add(0, address);
            saveAddresses(allAddresses);
        }
    }

    private void saveAddresses(ArrayList<LatLngAddress> allAddresses) {
        JSONArray jsonArray = new JSONArray();
        for (LatLngAddress address : allAddresses) {
            jsonArray.put(address.getJsonObject());
        }

        Prefs.putString("ALL_ADDRESSES", jsonArray.toString());
    }

    /**
     * A stored string that doesn't parse as a JSON array ends in the catch and yields whatever
     * entries were read before the failure. An entry is kept if it has an address id, or if both
     * lat and lng are non-zero. Because && binds tighter than ||, an entry with an id and zero
     * coordinates is still kept.
     */
    public ArrayList<LatLngAddress> getLastAddresses() {
        ArrayList<LatLngAddress> allAddresses = new ArrayList<>();
        try {
            JSONArray allAddressesJson = new JSONArray(Prefs.getString("ALL_ADDRESSES", ""));
            for (int i = 0; i < allAddressesJson.length(); i++) {
                LatLngAddress address = new LatLngAddress(allAddressesJson.getJSONObject(i));
                if (address.getAddressId() != null || address.getLat() != 0 && address.getLng() != 0)
                    allAddresses.add(address);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return allAddresses;
    }

    /**
     * The cached current user's saved locations come first, then the recent addresses that have a
     * text address and aren't already in the list. It reads the currentUser field directly, so
     * before getCurrentUser or setCurrentUser has run, only recent addresses appear.
     */
    public ArrayList<LatLngAddress> getAllSavedAddresses() {
        ArrayList<LatLngAddress> allAddresses = new ArrayList<>();
        if (currentUser != null && currentUser.getSavedLocationList() != null)
            allAddresses.addAll(currentUser.getSavedLocationListAsLatLngAddresses());

        if (getLastAddresses() != null)
            for (LatLngAddress address : getLastAddresses()) {
                if (address.getAddress() != null) {
                    if (!allAddresses.contains(address))
                        allAddresses.add(address);
                }
            }
        return allAddresses;
    }

    /**
     * Only the SHA-1 hash of the password is stored. The user name is written after the hash, so
     * if hashing throws, neither value is saved.
     */
    public void setUserCredential(String userName, String password) {
        try {
            Prefs.putString("PASSWORD", SHA1Convert.SHA1(password));
            Prefs.putString("USER_NAME", userName);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
