/*
 * Shows one or more cars in a swipeable pager, together with the selected car's plate, name, fuel,
 * range and parking place, and lets a logged-in user reserve that car for 15 minutes. Callers
 * configure it through chained setters (setCars or setCar, plus the action setters) before it
 * loads, because onLoaded and setupPager read the car list directly. Paging calls loadCar, which
 * sets currentCar, and the order button and reservation callbacks then act on whichever car is
 * selected. When no user is logged in, the order click opens login and sets isSignUpNeeded, and
 * onResume finishes the order when the user returns.
 */
package com.prironia.malta_a2b.ui.fragments;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.analytics.GoToMaltaAnalytics;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Car;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiCreateReservationService;
import com.prironia.malta_a2b.ui.activities.LoginActivity;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.dialogs.YouHave15MinDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.prironia.malta_a2b.ui.fragments.abs.BaseFragment;
import com.google.android.gms.maps.model.LatLng;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CarsInParkingFragment extends BaseFragment {

    /**
     * Receives the height of the visible popup layout once the view has loaded; when null, nothing
     * is reported.
     */
    private TAction<Integer> onLoadedAction;
    /**
     * Run after a reservation succeeds, and from onResume when a returning user already has active
     * reservations.
     */
    private Action onOrderAction;
    private ArrayList<Car> cars;
    private ViewPager carPager;
    private FontableTextView carIdNumber;
    private FontableTextView carNumber;
    private FontableTextView fuelLevel;
    private FontableTextView estKm;
    private LinearLayout blueWhiteParkingLayout;
    private FontableTextView blueWhiteParkingAddress;
    private FontableTextView blueWhiteParkingDist;
    private LinearLayout parkingLayout;
    private FontableTextView parkingAddress;
    private FontableTextView parkingDist;
    private FontableTextView orderCar;
    private FontableTextView parkingSpotText;
    /**
     * Car currently shown by the pager; only loadCar sets it, and the order flow and analytics
     * read it.
     */
    private Car currentCar;
    /**
     * Passed to the error dialog shown when the user already has an active reservation.
     */
    private Action onExistAction;
    /**
     * Set when the order click sends the user to login, so that onResume continues the order once
     * and then clears the flag.
     */
    private boolean isSignUpNeeded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_details, container, false);
    }

    @Override
    public void onLoaded() {
        super.onLoaded();

        // The title lives in the host activity's layout, not in this fragment's view. A single car
        // with no owner parking gets the reservation subtitle; any other case, including several
        // cars, gets the parking-details title.
        TextView textView = (TextView) getActivity().findViewById(R.id.title_text);
        if (cars.size() == 1 && cars.get(0).getOwnerParking() == null)
            textView.setText(getView().getContext().getResources().getString(R.string.reservation_subTitle));
        else
            textView.setText(getView().getContext().getResources().getString(R.string.map_parkingDetails));

        carPager = (ViewPager) getView().findViewById(R.id.car_pager);
        carIdNumber = (FontableTextView) getView().findViewById(R.id.car_id_number);
        carNumber = (FontableTextView) getView().findViewById(R.id.car_number);
        fuelLevel = (FontableTextView) getView().findViewById(R.id.fuel_level);
        estKm = (FontableTextView) getView().findViewById(R.id.est_text_view);
        blueWhiteParkingLayout = (LinearLayout) getView().findViewById(R.id.blue_white_parking_layout);
        blueWhiteParkingAddress = (FontableTextView) getView().findViewById(R.id.blue_white_parking_address);
        blueWhiteParkingDist = (FontableTextView) getView().findViewById(R.id.blue_white_parking_dist);
        parkingLayout = (LinearLayout) getView().findViewById(R.id.parking_layout);
        parkingAddress = (FontableTextView) getView().findViewById(R.id.parking_address);
        parkingDist = (FontableTextView) getView().findViewById(R.id.parking_dist);
        orderCar = (FontableTextView) getView().findViewById(R.id.order_car);
        parkingSpotText = (FontableTextView) getView().findViewById(R.id.parking_spot_text);

        // Must run after the views above are bound, because it calls loadCar, which writes to
        // them.
        setupPager();

        // Posting with a zero delay queues the callback behind the current message, so the popup
        // height is read after the view has had a chance to be laid out rather than during
        // onLoaded.
        if (onLoadedAction != null && getView() != null && getView().findViewById(R.id.visible_popup_layout) != null) {
            getView().findViewById(R.id.visible_popup_layout).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (onLoadedAction != null && getView().findViewById(R.id.visible_popup_layout) != null)
                        onLoadedAction.execute(getView().findViewById(R.id.visible_popup_layout).getHeight());
                }
            }, 0);
        }

        orderCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No logged-in user: the flag makes onResume continue the order when the login
                // screen returns.
                if (UserManager.getInstance().getCurrentUser() == null) {
                    isSignUpNeeded = true;
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    orderCurrentCar();
                }
            }
        });


    }

    /**
     * Places a 15-minute reservation for currentCar after the user confirms the dialog. If the
     * user already has an active reservation, an error dialog wired to onExistAction appears and
     * nothing is ordered.
     */
    private void orderCurrentCar() {

        if (UserManager.getInstance().getCurrentUser() != null
                && UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() != null &&
                UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().isActive()) {
            new ErrorDialog(getView().getContext(), getView().getContext().getResources().getString(R.string.errorPopup_alreadyHaveActiveReservation), onExistAction).show();
            return;
        }

        new YouHave15MinDialog(getView().getContext(), new Action() {
            @Override
            public void execute() {
                // Broadcasts on the "pb_controller" action with View.VISIBLE; both result
                // callbacks below broadcast View.GONE, so every request ends with a hide.
                Intent intent = new Intent("pb_controller");
                intent.putExtra("visibility", View.VISIBLE);
                getView().getContext().sendBroadcast(intent);

                Calendar currentTimeCalendar = Calendar.getInstance();
                currentTimeCalendar.setTime(new Date());
                // Zeroing the seconds starts the reservation on a minute boundary; for example,
                // 10:42:37 gives a start at 10:42 with second 0 and an end at 10:57, since 60000 *
                // 15 is 900000 ms.
                currentTimeCalendar.set(Calendar.SECOND, 0);
                Date startTimeDate = currentTimeCalendar.getTime();
                Date endTimeDate = new Date(startTimeDate.getTime() + (60000 * 15));
                new ApiCreateReservationService(getView().getContext()).request(UserManager.getInstance().getCurrentUser().getDriverId(), startTimeDate, endTimeDate, currentCar.getId(),
                        new Action() {
                            @Override
                            public void execute() {
                                // Results are posted to orderCar so that the analytics, broadcast
                                // and dialogs run on the UI thread that owns the view.
                                orderCar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads the reservation id from the user's current active
                                        // reservation, so this relies on the service having
                                        // updated the user before it calls back.
                                        sendReservationCreatedAnalytics(UserManager.getInstance().
                                                        getCurrentUser().getId(),
                                                UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().getId());


                                        Intent intent = new Intent("pb_controller");
                                        intent.putExtra("visibility", View.GONE);
                                        getView().getContext().sendBroadcast(intent);
                                        if (onOrderAction != null)
                                            onOrderAction.execute();
                                    }
                                });
                            }
                        }, new TAction<String>() {
                            @Override
                            public void execute(final String errorMessage) {
                                orderCar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent("pb_controller");
                                        intent.putExtra("visibility", View.GONE);
                                        getView().getContext().sendBroadcast(intent);
                                        new ErrorDialog(getView().getContext(), getView().getContext().getResources().getString(R.string.errorPopup_errorCreatingReservation)).show();
                                    }
                                });
                            }
                        });
            }
        }).show();
    }

    /**
     * Sends the user's last known position together with the car's position; when no location is
     * known, both user coordinates are sent as empty strings.
     */
    private void sendReservationCreatedAnalytics(long currentUserId, long reservationId) {
        LatLng userPosLatLng = LocManager.getInstance().getLastLatLng();
        GoToMaltaAnalytics.ReservationCreatedAnalytics(getActivity(), String.valueOf(currentUserId),
                userPosLatLng != null ? String.valueOf(userPosLatLng.latitude) : "",
                userPosLatLng != null ? String.valueOf(userPosLatLng.longitude) : "",
                String.valueOf(currentCar.getLat()), String.valueOf(currentCar.getLng()), String.valueOf(reservationId));
    }

    public CarsInParkingFragment setOnLoadedAction(TAction<Integer> onLoadedAction) {
        this.onLoadedAction = onLoadedAction;
        return this;
    }

    public CarsInParkingFragment setOnOrderAction(Action orderAction) {
        this.onOrderAction = orderAction;
        return this;
    }

    /**
     * Stores the list as given; it must be non-empty and set before the fragment loads, because
     * onLoaded and setupPager index into it.
     */
    public CarsInParkingFragment setCars(ArrayList<Car> cars) {
        this.cars = cars;
        return this;
    }


    private void setupPager() {
        // Platform fragments gained getChildFragmentManager in API 17, so older devices fall back
        // to the activity's fragment manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            carPager.setAdapter(new CarSliderAdapter(getChildFragmentManager(), cars));
        else
            carPager.setAdapter(new CarSliderAdapter(getFragmentManager(), cars));

        // A limit equal to the car count keeps every page's fragment alive, so swiping back never
        // has to recreate one.
        carPager.setOffscreenPageLimit(cars.size());
        // In right-to-left layouts the first car sits at the last index, so the pager starts
        // there. loadCar is called directly because the page listener is only added further down.
        if (UserManager.getInstance().isRtl()) {
            getView().findViewById(R.id.car_back_btn).setVisibility(View.INVISIBLE);
            carPager.setCurrentItem(cars.size() - 1);
            loadCar(cars.size() - 1);
        } else {
            getView().findViewById(R.id.car_back_btn).setVisibility(View.INVISIBLE);
            carPager.setCurrentItem(0);
            loadCar(0);
        }
        // With one car, both arrows are hidden and lose their listeners; otherwise only the
        // forward arrow starts visible.
        if (cars.size() == 1) {
            getView().findViewById(R.id.car_back_btn).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.car_forw_btn).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.car_back_btn).setOnClickListener(null);
            getView().findViewById(R.id.car_forw_btn).setOnClickListener(null);
        } else {
            getView().findViewById(R.id.car_back_btn).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.car_forw_btn).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.car_back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In right-to-left mode the back arrow moves to a higher index and the forward
                    // arrow to a lower one, mirroring the start position above; each move stays
                    // within 0 to size-1.
                    if (UserManager.getInstance().isRtl()) {
                        if (carPager.getCurrentItem() + 1 < cars.size())
                            carPager.setCurrentItem(carPager.getCurrentItem() + 1, true);
                    } else {
                        if (carPager.getCurrentItem() - 1 >= 0)
                            carPager.setCurrentItem(carPager.getCurrentItem() - 1, true);
                    }

                }
            });
            getView().findViewById(R.id.car_forw_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (UserManager.getInstance().isRtl()) {
                        if (carPager.getCurrentItem() - 1 >= 0)
                            carPager.setCurrentItem(carPager.getCurrentItem() - 1, true);
                    } else {
                        if (carPager.getCurrentItem() + 1 < cars.size())
                            carPager.setCurrentItem(carPager.getCurrentItem() + 1, true);
                    }
                }
            });
        }
        carPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each arrow is shown unless the selected page is the last one in its direction.
                // For example, with three cars in left-to-right mode, page 0 hides back, page 2
                // hides forward and page 1 shows both.
                loadCar(position);
                if (UserManager.getInstance().isRtl()) {
                    getView().findViewById(R.id.car_forw_btn).setVisibility(position != 0 ? View.VISIBLE : View.INVISIBLE);
                    getView().findViewById(R.id.car_back_btn).setVisibility(position != cars.size() - 1 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    getView().findViewById(R.id.car_forw_btn).setVisibility(position != cars.size() - 1 ? View.VISIBLE : View.INVISIBLE);
                    getView().findViewById(R.id.car_back_btn).setVisibility(position != 0 ? View.VISIBLE : View.INVISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Makes the car at the given position current and fills every detail view from it; the
     * position must be a valid index into cars.
     */
    private void loadCar(int position) {
        currentCar = cars.get(position);

        carNumber.setText(currentCar.getLicencePlate());
        // Falls back to the numeric id when the car has no nickname.
        carIdNumber.setText(currentCar.getNickname() != null ? currentCar.getNickname() : String.format("%s", "" + currentCar.getId()));
        // A car without an owner parking shows its own address and distance in the blue-white
        // layout; otherwise the parking's address and distance go in the other layout. Only one of
        // the two layouts is visible at a time.
        if (currentCar.getOwnerParking() == null) {
            blueWhiteParkingLayout.setVisibility(View.VISIBLE);
            parkingLayout.setVisibility(View.INVISIBLE);
            blueWhiteParkingAddress.setText(currentCar.getAddress());
            blueWhiteParkingDist.setText(currentCar.getDistString());
        } else {
            blueWhiteParkingLayout.setVisibility(View.INVISIBLE);
            parkingLayout.setVisibility(View.VISIBLE);
            parkingAddress.setText(currentCar.getOwnerParking().getAddress());
            parkingDist.setText(currentCar.getOwnerParking().getDistString());
        }

        // A fuel value of -1 shows "---"; other values are shown with any fraction dropped by the
        // int cast. The text turns tomato-coloured only for readings of 5 or less, so 5 shows red,
        // 6 shows blue, and -1 stays blue.
        fuelLevel.setText(currentCar.getLastFuelPercentage() == -1 ? "---" : ((int) currentCar.getLastFuelPercentage()) + "%");
        fuelLevel.setTextColor(getView().getResources().getColor(currentCar.getLastFuelPercentage() == -1 || currentCar.getLastFuelPercentage() > 5 ? R.color.darkish_blue : R.color.tomato));
        // With an owner parking, the format receives its capacity and the number of cars listed in
        // it; without one, the text is a fixed "(0)".
        if (currentCar.getOwnerParking() != null)
            parkingSpotText.setText(String.format(getString(R.string.parking_spot_available_cars),
                    currentCar.getOwnerParking().getCapacity(), currentCar.getOwnerParking().getCars().size()));
        else
            parkingSpotText.setText("(" + 0 + ")");

        // A non-zero estimate uses the km format string; zero shows a tilde followed by the value
        // to one decimal place.
        estKm.setText(currentCar.getEstimatedDistance() != 0 ?
                String.format(getString(R.string.fragment_find_car_distance_km), currentCar.getEstimatedDistance())
                : "~" + String.format("%.1f", currentCar.getEstimatedDistance()));

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only on the resume that follows the login launched from the order button. The
        // broadcast hides the same indicator the order flow shows.
        if (isSignUpNeeded) {
            Intent intent = new Intent("pb_controller");
            intent.putExtra("visibility", View.GONE);
            getView().getContext().sendBroadcast(intent);
            isSignUpNeeded = false;
            if (UserManager.getInstance().getCurrentUser() == null) {
                new ErrorDialog(getView().getContext(), getView().getContext().getResources().getString(R.string.carsInParking_errorResevation_msg)).show();
            } else if (UserManager.getInstance().getCurrentUser().getActiveReservations() != null && UserManager.getInstance().getCurrentUser().getActiveReservations().isEmpty() == false) {
                new ErrorDialog(getView().getContext(), getView().getContext().getResources().getString(R.string.errorPopup_alreadyHaveActiveReservation)).show();
                if (onOrderAction != null)
                    onOrderAction.execute();
            } else {
                orderCurrentCar();
            }
        }

    }

    /**
     * Replaces any earlier list with a new single-car list.
     */
    public CarsInParkingFragment setCar(Car car) {
        this.cars = new ArrayList<>();
        this.cars.add(car);
        return this;
    }

    public Action getOnExistAction() {
        return onExistAction;
    }

    public CarsInParkingFragment setOnExistAction(Action onExistAction) {
        this.onExistAction = onExistAction;
        return this;
    }

    /**
     * Supplies one CarImageFragment per car to the pager. FragmentPagerAdapter calls getItem only
     * when it holds no fragment for a position, so each call builds a fresh page and records it in
     * the array sized to the list at construction.
     */
    private static class CarSliderAdapter extends FragmentPagerAdapter {

        private final ArrayList<Car> cars;
        private CarImageFragment[] fragments;

        public CarSliderAdapter(FragmentManager fm, ArrayList<Car> cars) {
            super(fm);
            this.cars = cars;
            fragments = new CarImageFragment[cars.size()];
        }

        @Override
        public int getCount() {
            return cars != null ? cars.size() : 0;
        }

        @Override
        public CarImageFragment getItem(int position) {

            fragments[position] = new CarImageFragment().setCar(cars.get(position));
            return fragments[position];
        }
    }


}
