/*
 * Shows one reservation's car plate, identifier and pickup location, with buttons to cancel the
 * order, navigate to the car, report arrival and add time. The host sets the reservation and
 * optional callbacks through chaining setters before the fragment loads, because onLoaded reads
 * the reservation directly. Network and location callbacks post their UI work back to a view. Each
 * flow sends a "pb_controller" broadcast with VISIBLE when it starts and GONE on every completion
 * path. A receiver for "timer_state_changed" keeps the add-time button in step with the
 * reservation's expiration state until onDestroy unregisters it.
 */
package com.prironia.malta_a2b.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.caches.CarCache;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Car;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.serverapi.cars.ApiGetCar;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiDeleteReservationService;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiExtendReservationService;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiGetActiveDriverReservations;
import com.prironia.malta_a2b.framework.utils.Log;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.dialogs.CancelOrderDialog;
import com.prironia.malta_a2b.ui.dialogs.CantFindYourCarDialog;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.dialogs.ExtraTimeDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.prironia.malta_a2b.ui.fragments.abs.BaseFragment;
import com.google.android.gms.maps.model.LatLng;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CarOrderDetailsFragment extends BaseFragment {

    private FontableTextView fromTextView;
    private FontableTextView fromTypeTextView;

    private FontableTextView toTextView;

    private ImageView carImage;
    private FontableTextView carNumber;
    private FontableTextView carIdNumberOnCar;
    private FontableTextView carIdNumber;
    private LinearLayout visiblePopupLayout;
    private FrameLayout infoLayout;
    private View navToCarBtn;
    private View addTimeBtn;
    private View cancelBtn;
    private View arrivedBtn;
    private FontableTextView orderCar;
    private Reservation reservation;
    /**
     * Receives the popup layout's height in pixels about 500 ms after loading; when null, no
     * height is reported.
     */
    private TAction<Integer> action;
    /**
     * Registered in onLoaded, then unregistered and cleared in onDestroy.
     */
    private TimerStateChangeReceiver timerStateChangeReceiver;
    /**
     * Run after a successful arrival check, just before the damage report activity starts.
     */
    private Action onArrivedAction;
    /**
     * Run once the cancellation and the reservations refetch both succeed.
     */
    private Action onCarCancelAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_order_details, container, false);
    }

    @Override
    public void onLoaded() {
        super.onLoaded();

        // The lines below set the activity's title and fill the subtitle with the reservation id,
        // hiding the subtitle when there is no reservation or no id.
        Log.d("test", "onLoaded");

        ((TextView) getActivity().findViewById(R.id.title_text)).setText(getResources().getString(R.string.reservation_title));
        ((TextView) getActivity().findViewById(R.id.subtitle_text)).setText(reservation != null && reservation.getId() != null ? getResources().getString(R.string.reservation_subTitle) + " " + reservation.getId() : "");
        ((TextView) getActivity().findViewById(R.id.subtitle_text)).setVisibility(reservation != null && reservation.getId() != null ? View.VISIBLE : View.GONE);

        // Views are kept in fields so that loadCar, changeState and the click handlers can reach
        // them later.
        visiblePopupLayout = (LinearLayout) getView().findViewById(R.id.visible_popup_layout);
        carIdNumber = (FontableTextView) getView().findViewById(R.id.car_id_number);
        carIdNumberOnCar = (FontableTextView) getView().findViewById(R.id.car_id_number_on_car);
        carNumber = (FontableTextView) getView().findViewById(R.id.car_number);
        infoLayout = (FrameLayout) getView().findViewById(R.id.info_layout);
        fromTextView = (FontableTextView) getView().findViewById(R.id.from_text_view);
        fromTypeTextView = (FontableTextView) getView().findViewById(R.id.from_type_text_view);
        toTextView = (FontableTextView) getView().findViewById(R.id.to_text_view);
        navToCarBtn = getView().findViewById(R.id.nav_to_car_btn);
        addTimeBtn = getView().findViewById(R.id.add_time_btn);
        cancelBtn = getView().findViewById(R.id.cancel_btn);
        arrivedBtn = getView().findViewById(R.id.arrived_btn);
        orderCar = (FontableTextView) getView().findViewById(R.id.order_car);

        // The car is taken from the reservation itself first, then from CarCache by car id, and
        // only as a last resort from the server.
        if (reservation != null && reservation.getCar() != null) {
            loadCar();
        } else {

            if (CarCache.getInstance().getObjectById(reservation.getCarId()) != null) {
                reservation.setCar(CarCache.getInstance().getObjectById(reservation.getCarId()));
                loadCar();
            } else {

                // The Handler is bound to the thread running onLoaded, so the fetched car is
                // rendered there rather than on the network callback's thread.
                final Handler handler = new Handler();

                new ApiGetCar(getView().getContext()).request(reservation.getCarId(), new TAction<Car>() {
                    @Override
                    public void execute(Car car) {

                        // The car is attached to the reservation before posting, so later handlers
                        // such as navigation read it from the reservation.
                        reservation.setCar(car);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadCar();
                            }
                        });

                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String msg) {

                    }
                });

            }
        }

        // Cancellation runs three steps in order: delete the reservation, refetch the driver's
        // active reservations, then run onCarCancelAction.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Nothing is sent to the server unless the user confirms in CancelOrderDialog.
                new CancelOrderDialog(getView().getContext(), new Action() {
                    @Override
                    public void execute() {


                        // VISIBLE is broadcast before the first request; each callback below sends
                        // GONE, so the indicator clears on both success and failure.
                        Intent intent = new Intent("pb_controller");
                        intent.putExtra("visibility", View.VISIBLE);
                        getView().getContext().sendBroadcast(intent);

                        new ApiDeleteReservationService(getView().getContext()).request(reservation.getId(), new Action() {
                            @Override
                            public void execute() {

                                // The refetch stores the server's current list on the user, so the
                                // cached reservations reflect the deletion.
                                new ApiGetActiveDriverReservations(getView().getContext()).request(UserManager.getInstance().getCurrentUser().getDriverId(), new TAction<ArrayList<Reservation>>() {
                                    @Override
                                    public void execute(ArrayList<Reservation> reservations) {

                                        UserManager.getInstance().getCurrentUser().setReservations(reservations);


                                        // Posting to cancelBtn runs the UI work on the thread that
                                        // owns the view, since the callback may arrive on another
                                        // one.
                                        cancelBtn.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent("pb_controller");
                                                intent.putExtra("visibility", View.GONE);
                                                getView().getContext().sendBroadcast(intent);

                                                if (onCarCancelAction != null) {
                                                    onCarCancelAction.execute();

                                                }


                                            }
                                        });


                                    }
                                }, new TAction<String>() {
                                    // If the refetch fails, the reservation has already been
                                    // deleted, yet the user sees the gateway error and
                                    // onCarCancelAction does not run.
                                    @Override
                                    public void execute(String msg) {


                                        cancelBtn.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                {
                                                    Intent intent = new Intent("pb_controller");
                                                    intent.putExtra("visibility", View.GONE);
                                                    getView().getContext().sendBroadcast(intent);


                                                    // The dialog is shown only while the fragment still
                                                    // has a view with a context.
                                                    if (getView() != null && getView().getContext() != null) {

                                                        new ErrorDialog(getView().getContext(), getResources().getString(R.string.error_gatewayNotFound)).show();

                                                    }


                                                }

                                            }
                                        });

                                    }
                                });


                            }
                        }, new TAction<String>() {
                            // When the deletion itself fails, the same gateway error is shown and
                            // no refetch is made.
                            @Override
                            public void execute(String msg) {


                                cancelBtn.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        {
                                            Intent intent = new Intent("pb_controller");
                                            intent.putExtra("visibility", View.GONE);
                                            getView().getContext().sendBroadcast(intent);


                                            if (getView() != null && getView().getContext() != null) {

                                                new ErrorDialog(getView().getContext(), getResources().getString(R.string.error_gatewayNotFound)).show();

                                            }


                                        }

                                    }
                                });

                            }
                        });

                    }
                }).show();

            }
        });

        // Opens an external maps app at the car's position, labelled with its address.
        navToCarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The geo URI below labels the car's coordinates with its address as it is.
                if (reservation.getCar().getAddress() != null) {
                    reservation.getCar().getAddress().replace(" ", "+");
                }
                String geo = String.format(Locale.ENGLISH, "geo:0,0?q=");
                geo += Uri.encode(String.format(Locale.ENGLISH, "%s@%f,%f", reservation.getCar().getAddress(), reservation.getCar().getLat(), reservation.getCar().getLng()), "UTF-8");

                // ACTION_VIEW with a geo URI lets any installed maps app handle it; startActivity
                // throws when no app can.
                Uri uri = Uri.parse(geo);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });

        // Arrival first gets the device's location and then asks the active reservation whether
        // the session may end there.
        arrivedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // VISIBLE is broadcast before the location request; every outcome below sends
                // GONE.
                Intent intent = new Intent("pb_controller");
                intent.putExtra("visibility", View.VISIBLE);
                getView().getContext().sendBroadcast(intent);

                // The failure callback, used when no location is obtained, shows
                // CantFindYourCarDialog just as a refused check does.
                LocManager.getInstance().getCurrentLatLng(getView().getContext(), new Handler(), new TAction<LatLng>() {
                    @Override
                    public void execute(LatLng latLng) {

                        // The check uses the current user's active reservation, not this
                        // fragment's reservation; when there is none, the user gets
                        // CantFindYourCarDialog.
                        if (UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() != null) {
                            // On success the arrival callback runs before the damage report
                            // activity starts, and that step requires the host activity to be a
                            // MainActivity.
                            UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().checkIfCanEndSession(latLng, new Action() {
                                @Override
                                public void execute() {

                                    arrivedBtn.post(new Runnable() {
                                        @Override
                                        public void run() {


                                            Intent intent = new Intent("pb_controller");
                                            intent.putExtra("visibility", View.GONE);
                                            getView().getContext().sendBroadcast(intent);

                                            if (onArrivedAction != null) {
                                                onArrivedAction.execute();
                                            }

                                            ((MainActivity) getActivity()).startDamageReportDetailsActivity();
                                        }
                                    });

                                }
                            }, new Action() {
                                // A refused session end hides the indicator and shows
                                // CantFindYourCarDialog without ending the session.
                                @Override
                                public void execute() {


                                    arrivedBtn.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            Intent intent = new Intent("pb_controller");
                                            intent.putExtra("visibility", View.GONE);
                                            getView().getContext().sendBroadcast(intent);


                                            new CantFindYourCarDialog(getView().getContext(), false).show();
                                        }
                                    });

                                }
                            });
                        } else {
                            arrivedBtn.post(new Runnable() {
                                @Override
                                public void run() {

                                    Intent intent = new Intent("pb_controller");
                                    intent.putExtra("visibility", View.GONE);
                                    getView().getContext().sendBroadcast(intent);


                                    new CantFindYourCarDialog(getView().getContext(), false).show();
                                }
                            });
                        }


                    }
                }, new Action() {
                    @Override
                    public void execute() {


                        arrivedBtn.post(new Runnable() {
                            @Override
                            public void run() {

                                Intent intent = new Intent("pb_controller");
                                intent.putExtra("visibility", View.GONE);
                                getView().getContext().sendBroadcast(intent);


                                new CantFindYourCarDialog(getView().getContext(), false).show();
                            }
                        });

                    }
                }, false);

            }
        });

        // Adding time starts only after the user confirms in ExtraTimeDialog.
        addTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new ExtraTimeDialog(getView().getContext(), new Action() {
                    @Override
                    public void execute() {


                        Intent intent = new Intent("pb_controller");
                        intent.putExtra("visibility", View.VISIBLE);
                        getView().getContext().sendBroadcast(intent);

                        // On success the shared Reservation gets the current time as its
                        // extra-time date; the button's visibility is not touched here and follows
                        // the next timer broadcast.
                        new ApiExtendReservationService(getView().getContext()).addTime(reservation, new Action() {
                            @Override
                            public void execute() {

                                //Add time
                                reservation.setExtraTimeDate(new Date());

                                addTimeBtn.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Intent intent = new Intent("pb_controller");
                                        intent.putExtra("visibility", View.GONE);
                                        getView().getContext().sendBroadcast(intent);

                                    }
                                });


                            }
                        }, new TAction<String>() {
                            @Override
                            public void execute(final String msg) {

                                addTimeBtn.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Intent intent = new Intent("pb_controller");
                                        intent.putExtra("visibility", View.GONE);
                                        getView().getContext().sendBroadcast(intent);

                                        // Shows the server's message when one is given, otherwise
                                        // the general error text from the application's resources.
                                        Toast.makeText(getView().getContext(), msg != null ? msg : AutotelApplication.getContext().getResources().getString(R.string.general_error_msg), Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        });
                    }
                }).show();

            }
        });

        //Update the state of the add time button, if needed
        changeState(reservation.getExpirationTimeState());

        // The receiver is registered on the activity, so it stays active until onDestroy; each
        // "timer_state_changed" broadcast makes it re-read the reservation's state.
        IntentFilter filter = new IntentFilter();
        filter.addAction("timer_state_changed");
        timerStateChangeReceiver = new TimerStateChangeReceiver();
        getActivity().registerReceiver(timerStateChangeReceiver, filter);

        // The height is read after a 500 ms delay so that layout has likely measured the popup,
        // since getHeight returns 0 before measurement.
        if (action != null && getView() != null && getView().findViewById(R.id.visible_popup_layout) != null)
            getView().findViewById(R.id.visible_popup_layout).postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Checked again after the delay because the callback or the layout may have
                    // changed in the meantime.
                    if (action != null && getView().findViewById(R.id.visible_popup_layout) != null)
                        action.execute(getView().findViewById(R.id.visible_popup_layout).getHeight());
                }
            }, 500);
    }

    /**
     * Fills the car fields from reservation.getCar(), which must already be set. The identifier
     * shows the nickname, or the numeric id as text when the nickname is null.
     */
    private void loadCar() {
        carNumber.setText(reservation.getCar().getLicencePlate());
        carIdNumber.setText(reservation.getCar().getNickname() != null ? reservation.getCar().getNickname() : reservation.getCar().getId() + "");

        // Street parking is shown only when the car has no owner parking and
        // findClosestParking(50) finds none. Otherwise the owner parking's address takes priority
        // over the closest parking, and both are labelled with the parkingType_autoTelParking
        // string.
        if (reservation.getCar().getOwnerParking() == null && reservation.getCar().findClosestParking(50) == null) {
            fromTextView.setText(reservation.getCar().getAddress());
            fromTypeTextView.setText(getResources().getString(R.string.parkingType_streepParking));
        } else {

            if (reservation.getCar().getOwnerParking() != null) {
                fromTextView.setText(reservation.getCar().getOwnerParking().getAddress());
            } else {
                // Reached only when findClosestParking(50) returned a parking, but the lookup is
                // repeated here with no argument.
                fromTextView.setText(reservation.getCar().findClosestParking().getAddress());
            }
            fromTypeTextView.setText(getResources().getString(R.string.parkingType_autoTelParking));
        }
    }

    /**
     * Sets the callback that receives the popup layout's height; returns this for chaining.
     */
    public CarOrderDetailsFragment setOnLoadedAction(TAction<Integer> action) {

        this.action = action;

        return this;
    }

    /**
     * Returns this so the setters can be chained.
     */
    public CarOrderDetailsFragment setOnArrivedAction(Action onArrivedAction) {

        this.onArrivedAction = onArrivedAction;
        return this;
    }

    public CarOrderDetailsFragment setOnCarCancelAction(Action onCarCancelAction) {

        this.onCarCancelAction = onCarCancelAction;
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Must be called before onLoaded, which dereferences the reservation to resolve the car and
     * read its expiration state.
     */
    public CarOrderDetailsFragment setReservation(Reservation reservation) {

        this.reservation = reservation;
        return this;
    }

    public Reservation getReservation() {
        return reservation;
    }

    /**
     * Shows the add-time button only in STATE_TIME_ABOUT_TO_RUN_OUT or STATE_ABOUT_TO_CANCEL and
     * hides it in any other state. For example, a change from about-to-run-out to another state
     * hides it. Nothing happens while the fragment has no view.
     */
    private void changeState(Reservation.ReservationExpirationTimeState state) {

        if (getView() != null && getView().getContext() != null) {

            if (state == Reservation.ReservationExpirationTimeState.STATE_TIME_ABOUT_TO_RUN_OUT || state == Reservation.ReservationExpirationTimeState.STATE_ABOUT_TO_CANCEL) {
                // Visibility is set only when it actually changes.
                if (addTimeBtn.getVisibility() != View.VISIBLE) {
                    addTimeBtn.setVisibility(View.VISIBLE);
                }
            } else if (state != Reservation.ReservationExpirationTimeState.STATE_TIME_ABOUT_TO_RUN_OUT && state != Reservation.ReservationExpirationTimeState.STATE_ABOUT_TO_CANCEL && addTimeBtn.getVisibility() == View.VISIBLE) {
                addTimeBtn.setVisibility(View.GONE);
            }
        }


    }

    /**
     * An inner class, so it can read the fragment's current reservation; the broadcast's extras
     * are ignored.
     */
    public class TimerStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            CarOrderDetailsFragment.this.changeState(reservation.getExpirationTimeState());

        }
    }

    @Override
    public void onDestroy() {


        // Unregisters only when a receiver exists and the activity is still attached; clearing the
        // field makes a repeated call skip this step.
        if (getActivity() != null && timerStateChangeReceiver != null) {
            try {
                // An IllegalStateException from unregistering is swallowed so that super.onDestroy
                // still runs.
                getActivity().unregisterReceiver(timerStateChangeReceiver);
                timerStateChangeReceiver = null;
            } catch (IllegalStateException e) {

            }
        }

        super.onDestroy();
    }


}
