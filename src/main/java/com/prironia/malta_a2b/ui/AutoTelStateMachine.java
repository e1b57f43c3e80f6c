/*
 * Polls the current user's driver state on a timer, first once with a forced reload and then every
 * 15 seconds on the Timer's background thread. Each fetched state reaches setCurrentDriverState,
 * which dispatches it only when its id differs from currentDriverStateId or the reload was forced.
 * Id 0 is stored at once and reported as unknown; ids 1–2 (reservation) and 3–5 (driving) first
 * load the reservation through the user object and then store and report. Listeners registered
 * through addListener receive these callbacks, and stopStateMachine must run before a later start
 * can create a new timer.
 */
package com.prironia.malta_a2b.ui;

import android.util.Log;

import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.offline.DriverState;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AutoTelStateMachine {
    public static final String TAG = "AutoTelStateMachine";
    /**
     * Holds the id of the last state that was dispatched, so a first state with any id other than
     * -1 counts as a change.
     */
    private int                        currentDriverStateId = -1; // not initialised state
    private       Timer                stateMachineTimer;
    private final Set<AutoTelStateMachineListener> listeners  = new HashSet<>();
    /**
     * Polling period in milliseconds; the first scheduled run has no delay.
     */
    private static final long TIMER_DRIVER_STATE_LOOP_TIME = 15000; // 15 seconds

    /**
     * Start the state machine, timed polling of the driver state
     */
    public void startStateMachine() {
        Log.d(TAG, "start");
        if (UserManager.getInstance().getCurrentUser() == null) {
            return;
        }
        // A non-null timer means a poll loop is already running, so a second start cannot create a
        // second timer.
        if (stateMachineTimer != null) {
            return; // Current machine is already running
        }
        // force a full state update on start
        reloadDriverState(true);
        stateMachineTimer = new Timer();
        stateMachineTimer.schedule(getStateMachineTask(), 0, TIMER_DRIVER_STATE_LOOP_TIME);
    }

    /**
     * Stop the state machine timer
     */
    public void stopStateMachine() {
        Log.d(TAG, "stop");
        // Nulling the field after cancel is what lets startStateMachine build a new timer later.
        if (stateMachineTimer != null) {
            stateMachineTimer.cancel();
            stateMachineTimer = null;
        }
    }

    private TimerTask getStateMachineTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Unforced, so a tick only dispatches when the fetched id differs from
                // currentDriverStateId.
                reloadDriverState(false);
            }
        };
    }

    /**
     * The lock covers issuing the request from both the start call and the timer thread; the
     * callbacks below run whenever the user's reloadDriverState calls them.
     */
    private synchronized void reloadDriverState(final boolean forceReload) {
        if (UserManager.getInstance().getCurrentUser() == null) {
            return;
        }
        // Get new driver state. Use that to assess reservation and driving details
        UserManager.getInstance().getCurrentUser().reloadDriverState(new TAction<DriverState>() {
            @Override
            public void execute(DriverState driverState) {
                Log.d(TAG, "reloadDriverState -- onSuccess");
                setCurrentDriverState(driverState, forceReload);
            }
        }, new TAction<String>() {
            @Override
            public void execute(String s) {
                // A failure changes nothing; the next timer tick requests the state again.
                Log.d(TAG, "reloadDriverState -- onFail");
            }
        });
    }

    private void setCurrentDriverState(final DriverState driverState, final boolean forceReload) {
        Log.d(TAG, "setCurrentDriverState");
        Log.d(TAG, "setCurrentDriverState -- DriverStateId : " + (driverState != null ? driverState.getDriverStateId() : null));
        // A null state, or an unchanged id, only refreshes the stored state object and notifies
        // nobody.
        if (driverState == null || (!forceReload && currentDriverStateId == driverState.getDriverStateId())) {
            UserManager.getInstance().getCurrentUser().setDriverState(driverState);
        } else {
            handleStateChange(driverState);
        }
    }

    private void handleStateChange(final DriverState driverState) {
        Log.d(TAG, "handleStateChange");
        // Ids outside 0–5 match no case, so nothing is stored and currentDriverStateId keeps its
        // value, and every later poll with that id reaches this switch again.
        switch (driverState.getDriverStateId()) {
            case 0:
                handleStateUnknown(driverState);
                break;
            case 1:
                handleReservationStates(driverState);
                break;
            case 2:
                handleReservationStates(driverState);
                break;
            case 3:
                handleDrivingStates(driverState);
                break;
            case 4:
                handleDrivingStates(driverState);
                break;
            case 5:
                handleDrivingStates(driverState);
                break;

        }
    }

    private void handleStateUnknown(final DriverState driverState) {
        Log.d(TAG, "handleStateUnknown");
        currentDriverStateId = driverState.getDriverStateId();
        UserManager.getInstance().getCurrentUser().setDriverState(driverState);
        notifyListenersOnStateMachineStateUnknown();
    }

    private void handleReservationStates(final DriverState driverState) {
        Log.d(TAG, "handleReservationStates");
        // The id and stored state change only inside the success action, and no failure action is
        // passed, so until the reservation loads the old id stays and the next poll retries the
        // change.
        UserManager.getInstance().getCurrentUser().loadReservationFromDriverState(driverState, new Action() {
            @Override
            public void execute() {
                currentDriverStateId = driverState.getDriverStateId();
                UserManager.getInstance().getCurrentUser().setDriverState(driverState);
                notifyListenersOnStateMachineStateReservation();
            }
        }, null);
    }

    private void handleDrivingStates(final DriverState driverState) {
        Log.d(TAG, "handleDrivingStates");
        UserManager.getInstance().getCurrentUser().loadReservationFromDriverState(driverState, new Action() {
            @Override
            public void execute() {
                currentDriverStateId = driverState.getDriverStateId();
                UserManager.getInstance().getCurrentUser().setDriverState(driverState);
                notifyListenersOnStateMachineStateDriving();
            }
        }, null);
    }

    /**
     * Listeners sit in a HashSet, so the order in which they are called is unspecified.
     */
    private void notifyListenersOnStateMachineStateUnknown() {
        for (AutoTelStateMachineListener listener : listeners) {
            listener.onAutoTelStateMachineStateUnknown();
        }
    }

    private void notifyListenersOnStateMachineStateReservation() {
        for (AutoTelStateMachineListener listener : listeners) {
            listener.onAutoTelStateMachineStateReservation();
        }
    }

    private void notifyListenersOnStateMachineStateDriving() {
        for (AutoTelStateMachineListener listener : listeners) {
            listener.onAutoTelStateMachineStateDriving();
        }
    }

    /**
     * Add a class that listens to state machine updates
     */
    public void addListener(AutoTelStateMachineListener listener) {
        // A listener already in the set by equals is not added twice, so it is notified once per
        // change.
        listeners.add(listener);
    }

    /**
     * Remove a class that listens to state machine updates
     */
    public void removeListener(AutoTelStateMachineListener listener) {
        listeners.remove(listener);
    }

    /**
     * Exactly one of these methods is called per dispatched change, chosen by the id group in
     * handleStateChange.
     */
    public interface AutoTelStateMachineListener {
        void onAutoTelStateMachineStateUnknown();

        void onAutoTelStateMachineStateReservation();

        void onAutoTelStateMachineStateDriving();
    }
}
