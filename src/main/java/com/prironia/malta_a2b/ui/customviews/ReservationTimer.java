/*
 * Runs a once-per-second clock for the current user's active reservation and reports text, color,
 * font style, clock string and time-out to registered listeners. Each tick reads the driver state:
 * a stopover counts the stopover time up, driving inside or outside the polygon counts elapsed
 * time up while billable and shows zero otherwise, and any other state counts remaining time down
 * and follows the reservation's expiration state. The counters are stored on the shared
 * Reservation object, so every tick changes that model. Ticks run on a java.util.Timer thread, and
 * every listener call is posted through the Handler made in the constructor.
 */
package com.prironia.malta_a2b.ui.customviews;

import android.os.Handler;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.util.Log;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.offline.DriverState;
import com.prironia.malta_a2b.framework.utils.TimeUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ReservationTimer {

    public static final String TAG = "ReservationTimer";
    /**
     * Period of the fixed-rate schedule; each tick moves a counter by one, so counters advance
     * once per second.
     */
    private static final long TIMER_CLOCK_LOOP_TIME = 1000; // 1 second.

    /**
     * A set, so adding the same listener twice registers it once; the notify order is not fixed.
     */
    private final Set<ReservationTimerListener> listeners = new HashSet<>();

    private Timer timer;
    private Reservation.ReservationExpirationTimeState currentReservationState;
    /**
     * Last driver state id seen, or -1 for none; comparing against it sends a UI state update once
     * per state change instead of every tick.
     */
    private int currentDriverStateId = -1;
    private Handler handler;


    public ReservationTimer() {
        // Binds to the looper of the constructing thread, so listeners are called on that thread;
        // constructing on a thread without a looper throws.
        handler = new Handler();
    }

    public void addReservationTimerListener(ReservationTimerListener listener) {
        listeners.add(listener);
    }

    public void removeReservationTimerListener(ReservationTimerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns early while a timer exists, so repeated starts keep one clock; the first tick runs
     * at once, then one every second.
     */
    private void startTimerClockTask() {
        if (timer != null) {
            return;
        }

        timer = new Timer();
        new Handler();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                updateReservationTimeDisplay();

            }
        }, 0, TIMER_CLOCK_LOOP_TIME);
    }

    private void updateReservationTimeDisplay() {
        int driverStateId = getCurrentDriverStateId();

        // With no user or no active reservation the tick does nothing, but the timer keeps
        // running.
        if (getCurrentReservation() == null) {
            return;
        }

        // Get the time that driver has been on stopover.
        if (driverStateId == DriverState.DRIVER_STATE_STOP_OVER) {
            getCurrentReservation().setStopOverElapsedTime(getCurrentReservation().getStopOverElapsedTime() + 1);
            updateTimerClock(TimeUtil.formatedTimeForDisplay(getCurrentReservation().getStopOverElapsedTime()));

            // A stopover only records the new state and refreshes the UI when the active trip type
            // id is 3; otherwise the stored id stays as it was.
            if (getCurrentReservation().getActiveTrip() != null && getCurrentReservation().getActiveTrip().getTripTypeId() == 3 && currentDriverStateId != driverStateId) {
                currentDriverStateId = driverStateId;
                updateTimerUi();
            }
        } else if (driverStateId == DriverState.DRIVER_STATE_DRIVING_INSIDE_POLYGON || driverStateId == DriverState.DRIVER_STATE_DRIVING_OUTSIDE_POLYGON) {
            // In these states count the elapsed time while billable, otherwise show zero.

            boolean isStateBillable = UserManager.getInstance().getCurrentUser().getDriverState().isBillable();

            // Fires once when driving starts or switches between inside and outside, before the
            // clock update of the same tick.
            if (currentDriverStateId != driverStateId) {
                currentDriverStateId = driverStateId;
                updateTimerUi();
            }

            if (isStateBillable) {
                getCurrentReservation().setElapsedTime(getCurrentReservation().getElapsedTime() + 1);
                updateTimerClock(TimeUtil.formatedTimeForDisplay(getCurrentReservation().getElapsedTime()));
            } else {
                // Outside billable time the stored elapsed time is kept but zero is shown.
                updateTimerClock(TimeUtil.formatedTimeForDisplay(0));
            }

        } else {
            // Otherwise count down the remaining reservation time.
            currentDriverStateId = driverStateId;
            // This branch records the state without a UI refresh; calcRemainingReservationTime
            // refreshes it through the expiration state.
            calcRemainingReservationTime();
        }
    }

    private void updateTimerClock(final String timeClock) {
        Log.d(TAG, "ReservationTimer -- updateTimerClock -- timeClock :" + timeClock);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The plus suffix is chosen when the runnable runs, so it follows the state at
                // that moment rather than at posting.
                notifyListenersOnTimerClockChanged(addPlusToTimeDisplay() ? timeClock + "+" : timeClock);
            }
        });
    }

    private boolean addPlusToTimeDisplay() {
        return currentReservationState == Reservation.ReservationExpirationTimeState.STATE_EXTRA_TIME;
    }

    /**
     * Subtracts one per tick and shows the result; the expiration state is read from the
     * reservation after the decrement and applied only when it differs from the stored one, so
     * each transition is handled once.
     */
    private void calcRemainingReservationTime() {
        Reservation reservation = getCurrentReservation();
        if (reservation != null) {
            reservation.setRemainingTime(reservation.getRemainingTime() - 1);
            updateTimerClock(TimeUtil.formatedTimeForDisplay(reservation.getRemainingTime()));
            if (currentReservationState != reservation.getExpirationTimeState()) {
                setCurrentReservationState(reservation.getExpirationTimeState());
            }
        }
    }

    /**
     * Public as well as called from the tick. STATE_TIME_OUT cancels the timer first, which, when
     * a timer was running, also resets the stored state to null and the stored driver id to -1,
     * and then posts the time-out to listeners; every other listed state posts a UI refresh.
     */
    public void setCurrentReservationState(Reservation.ReservationExpirationTimeState currentReservationState) {
        Log.d(TAG, "setCurrentReservationState");
        this.currentReservationState = currentReservationState;

        switch (currentReservationState) {
            case STATE_TIME_ABOUT_TO_RUN_OUT:
                // Show the warning state of the timer.
                updateTimerUi();
                break;
            case STATE_ABOUT_TO_CANCEL:
                // Show the warning state of the timer.
                updateTimerUi();
                break;
            case STATE_TIME_OUT:
                // Disable timer and stop running it as it is timed out.
                stopTimer();
                handleTimerTimeOut();
                break;
            case STATE_NORMAL:
                // Set black color of timer.
                updateTimerUi();
                break;
            case STATE_EXTRA_TIME:
                updateTimerUi();
                break;
            default:
                break;
        }
    }

    private Reservation getCurrentReservation() {
        if (UserManager.getInstance().getCurrentUser() != null) {
            return UserManager.getInstance().getCurrentUser().getCurrentActiveReservation();
        }

        return null;
    }

    /**
     * Driving gives R.color.dark_blue for trip type id 3 and R.color.black otherwise; reservation
     * mode gives black for STATE_NORMAL, dark_blue for STATE_EXTRA_TIME and lipstick_pink for the
     * about-to-run-out, about-to-cancel and time-out states; anything else is black.
     */
    @ColorRes
    private int getColorForState() {
        DriverState state = UserManager.getInstance().getCurrentUser().getDriverState();
        if (state.isStateDriving()) {
            Reservation reservation = getCurrentReservation();
            if (reservation != null && reservation.getActiveTrip() != null) {
                if (reservation.getActiveTrip().getTripTypeId() == 3) {
                    return R.color.dark_blue;
                } else {
                    return R.color.black;
                }
            } else {
                return R.color.black;
            }
        } else if (state.isStateReservation()) {
            if (currentReservationState == Reservation.ReservationExpirationTimeState.STATE_NORMAL) {
                return R.color.black;
            } else if (currentReservationState == Reservation.ReservationExpirationTimeState.STATE_EXTRA_TIME) {
                return R.color.dark_blue;
            } else if (currentReservationState == Reservation.ReservationExpirationTimeState.STATE_ABOUT_TO_CANCEL ||
                    currentReservationState == Reservation.ReservationExpirationTimeState.STATE_TIME_ABOUT_TO_RUN_OUT ||
                    currentReservationState == Reservation.ReservationExpirationTimeState.STATE_TIME_OUT) {
                return R.color.lipstick_pink;
            } else {
                return R.color.black;
            }
        } else {
            return R.color.black;
        }
    }

    /**
     * Returns -1 when no branch matches, such as driving with no active trip or a trip type id
     * outside 1 to 3, or reservation mode with no stored expiration state; listeners then receive
     * -1 as the text id.
     */
    @StringRes
    private int getTextForState() {

        DriverState state = UserManager.getInstance().getCurrentUser().getDriverState();
        Log.d(TAG, "getTextForState -- driverState : " + state.getDriverStateId());
        Reservation reservation = getCurrentReservation();

        if (state.isStateDriving() && reservation != null) {
            // While driving the text depends on the type of the active trip.
            if (reservation.getActiveTrip() != null && reservation.getActiveTrip().getTripTypeId() == 3) {
                return R.string.reservation_stopOver;
            } else if (reservation.getActiveTrip() != null && reservation.getActiveTrip().getTripTypeId() == 2) {
                return R.string.reservation_insidePolygon;
            } else if (reservation.getActiveTrip() != null && reservation.getActiveTrip().getTripTypeId() == 1) {
                return R.string.reservation_outSidePolygon;
            }
        } else if (state.isStateReservation() && reservation != null) {
            // In reservation mode the text depends on the expiration state.
            if (currentReservationState == Reservation.ReservationExpirationTimeState.STATE_ABOUT_TO_CANCEL || currentReservationState == Reservation.ReservationExpirationTimeState.STATE_TIME_ABOUT_TO_RUN_OUT) {
                return R.string.reservation_timeAboutToRunOut;
            } else if (currentReservationState == Reservation.ReservationExpirationTimeState.STATE_NORMAL
                    && reservation.getActiveTrip() != null && reservation.getActiveTrip().getTripTypeId() == 0) {
                // Reached for STATE_NORMAL with trip type id 0, which must be tested before the
                // plain STATE_NORMAL branch below.
                return R.string.reservation_inExtensionAndWillBeCancelled;
            } else if (currentReservationState == Reservation.ReservationExpirationTimeState.STATE_NORMAL) {
                return R.string.reservation_willBeCancelledIn;
            } else if (currentReservationState == Reservation.ReservationExpirationTimeState.STATE_EXTRA_TIME) {
                return R.string.reservation_extraTimeAddedSuccessfully;
            }
        }

        return -1;
    }

    /**
     * Returns 2 or 4: 2 for driving with trip type id 3, or reservation mode in
     * STATE_ABOUT_TO_CANCEL or STATE_EXTRA_TIME; 4 in every other case, including no reservation.
     */
    private int fontForState() {
        Reservation reservation = getCurrentReservation();
        if (reservation != null) {
            DriverState state = UserManager.getInstance().getCurrentUser().getDriverState();
            if (state.isStateDriving() && reservation.getActiveTrip() != null) {
                if (reservation.getActiveTrip() != null && reservation.getActiveTrip().getTripTypeId() == 3) {
                    return 2;
                } else if (reservation.getActiveTrip().getTripTypeId() == 2 || reservation.getActiveTrip().getTripTypeId() == 1) {
                    return 4;
                }
            } else if (state.isStateReservation()) {
                if (currentReservationState == Reservation.ReservationExpirationTimeState.STATE_ABOUT_TO_CANCEL ||
                        currentReservationState == Reservation.ReservationExpirationTimeState.STATE_EXTRA_TIME) {
                    return 2;
                } else {
                    return 4;
                }
            }
        }

        return 4;
    }

    private void updateTimerUi() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Text, color and font are computed when the runnable runs on the handler's
                // thread, so they reflect the state at that moment.
                notifyListenersOnTimerStateChanged(getTextForState(), getColorForState(), fontForState());
            }
        });
    }

    private void handleTimerTimeOut() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyListenersOnTimerTimeOut();
            }
        });
    }

    private int getCurrentDriverStateId() {
        // -1 when there is no user or no driver state, so callers need no null checks.
        return UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance()
                .getCurrentUser().getDriverState() != null ?
                UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() : -1;
    }

    /**
     * Starts the timer when there is a current user whose driver state id is not 0, otherwise stops it.
     */
    public void startTimer() {
        if (getCurrentDriverStateId() != DriverState.DRIVER_STATE_UNKNOWN
                && UserManager.getInstance().getCurrentUser() != null) {
            startTimerClockTask();
        } else {
            stopTimer();
        }
    }

    /**
     * To stop the timer.
     */
    public void stopTimer() {
        // Fields are reset only when a timer was running. Resetting them means the first tick
        // after a restart sees a changed driver id or expiration state and sends the UI state
        // again.
        if (timer != null) {
            timer.cancel();
            timer = null;
            currentReservationState = null;
            currentDriverStateId = -1;
        }
    }

    /**
     * Iterates the set directly, so a listener that adds or removes listeners from within its
     * callback can make the loop throw ConcurrentModificationException.
     */
    private void notifyListenersOnTimerTimeOut() {
        for (ReservationTimerListener listener : listeners) {
            listener.onTimerTimeOut();
        }
    }

    private void notifyListenersOnTimerClockChanged(String timer) {
        for (ReservationTimerListener listener : listeners) {
            listener.onTimerUpdateClock(timer);
        }
    }

    private void notifyListenersOnTimerStateChanged(@StringRes int textId, int color, int fontStyle) {
        for (ReservationTimerListener listener : listeners) {
            listener.onTimerStateChanged(textId, color, fontStyle);
        }
    }

    /**
     * Callbacks arrive on the handler's thread; fontStyle is 2 or 4 as returned by fontForState,
     * and textId may be -1.
     */
    public interface ReservationTimerListener {
        void onTimerStateChanged(@StringRes int textId, int color, int fontStyle);
        void onTimerUpdateClock(String timerClock);
        void onTimerTimeOut();
    }

}
