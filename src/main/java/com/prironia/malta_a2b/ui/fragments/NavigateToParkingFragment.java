/*
 * Shows an empty parking's available spots, address and distance, and passes a navigate request
 * for it to the host activity. The parking id travels in the fragment arguments and is resolved
 * through UserManager's empty parkings in onCreate, so that lookup must already hold the id when
 * the fragment is created. The host must implement OnNavigationToParkingFragmentListener. The
 * listener is captured in onAttach and cleared in onDetach, and it is told both when the view has
 * loaded and when the navigate button is pressed.
 */
package com.prironia.malta_a2b.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Parking;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.prironia.malta_a2b.ui.fragments.abs.BaseFragment;

public class NavigateToParkingFragment extends BaseFragment{

    private static final String PARKING_ITEM = "parking_item";

    private OnNavigationToParkingFragmentListener listener;

    private FontableTextView avilableleSpot;
    private FontableTextView address;
    private FontableTextView distance;
    private FontableTextView navigationBtn;

    private Parking currentParking;


    /**
     * Only the id is stored in the arguments, which survive fragment recreation; the Parking
     * object itself is looked up again in onCreate.
     */
    public static NavigateToParkingFragment newInstance(long parkingId) {
        NavigateToParkingFragment fragment = new NavigateToParkingFragment();
        Bundle args = new Bundle();
        args.putLong(PARKING_ITEM, parkingId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            long parkingId = getArguments().getLong(PARKING_ITEM);
            // The id is resolved against the current empty parkings each time the fragment is
            // created.
            currentParking = UserManager.getInstance().getEmptyParkings().get(parkingId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.navigate_to_parking_layout, container, false);
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        initUi();
        loadParkingInfo(currentParking);
        // The loaded callback fires 200 ms after onLoaded and reads listener only when it runs,
        // so it does nothing if the fragment has been detached by then.
        if (listener != null){
            avilableleSpot.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onNavigateToParkingLoaded();
                }
            }, 200);
        }
    }

    private void initUi() {
        avilableleSpot = (FontableTextView) getView().findViewById(R.id.parking_spot_text);
        address =  (FontableTextView) getView().findViewById(R.id.parking_address);
        distance =  (FontableTextView) getView().findViewById(R.id.parking_dist);
        navigationBtn =  (FontableTextView) getView().findViewById(R.id.item_car_park_nav_btn);

        navigationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until both a parking and a listener are present.
                if (currentParking != null && listener != null){
                    listener.onNavigateBtnClicked(currentParking);
                }
            }
        });
    }

    /**
     * Also assigns currentParking, so the navigate button acts on whichever parking was last
     * shown.
     */
    private void loadParkingInfo(Parking parkingItem) {
        currentParking = parkingItem;
        avilableleSpot.setText(String.format(getString(R.string.navigate_to_parking_view_available_cars_spot), parkingItem.getAvailableCapacity()));
        address.setText(parkingItem.getAddress());
        distance.setText(String.format(getString(R.string.parking_map_activity_parking_distance), parkingItem.getDistance()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails immediately with a
        // RuntimeException naming the context.
        if (context instanceof OnNavigationToParkingFragmentListener) {
            listener = (OnNavigationToParkingFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNavigationToParkingFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener turns pending loaded callbacks and late clicks into no-ops after
        // detach.
        listener = null;
    }

    /**
     * Callbacks the host activity must implement: one for a navigate request with the chosen
     * parking, and one sent shortly after the view loads.
     */
    public interface OnNavigationToParkingFragmentListener {
        void onNavigateBtnClicked(Parking parkingItem);
        void onNavigateToParkingLoaded();
    }
}
