/*
 * Shows the details of a parking that has no cars, namely its address, distance and spot capacity,
 * and sets the parking-details title in the host activity. Callers set the parking and an optional
 * height callback through chained setters before the fragment loads. onLoaded binds the views,
 * fills them and then reports the popup height.
 */
package com.prironia.malta_a2b.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.Parking;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.prironia.malta_a2b.ui.fragments.abs.BaseFragment;
import com.monkeytechy.framework.interfaces.TAction;

public class EmptyParkingFragment extends BaseFragment {
    /**
     * Receives the height of the popup layout after loading; may be null.
     */
    private TAction<Integer> action;
    private FontableTextView parkingAddress;
    private FontableTextView parkingDist;
    private FontableTextView parkingSpotText;
    private LinearLayout visiblePopupLayout;
    private Parking parking;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_park_details, container, false);
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        TextView textView = (TextView) getActivity().findViewById(R.id.title_text);
        textView.setText(getResources().getString(R.string.map_parkingDetails));
        visiblePopupLayout = (LinearLayout) getView().findViewById(R.id.visible_popup_layout);
        parkingAddress = (FontableTextView) getView().findViewById(R.id.parking_address);
        parkingDist = (FontableTextView) getView().findViewById(R.id.parking_dist);
        parkingSpotText = (FontableTextView) getView().findViewById(R.id.parking_spot_text);

        loadParkingDetails();


        // A zero delay posts the height read behind the current message, giving layout a chance to
        // run first.
        if (action != null && getView() != null && getView().findViewById(R.id.visible_popup_layout) != null) {
            getView().findViewById(R.id.visible_popup_layout).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (action != null && getView().findViewById(R.id.visible_popup_layout) != null)
                        action.execute(getView().findViewById(R.id.visible_popup_layout).getHeight());
                }
            }, 0);
        }

    }

    private void loadParkingDetails() {
        // Without a parking, the address shows a not-available message, the distance is blanked,
        // and the spot text keeps whatever the layout defines.
        if (parking == null){
            parkingAddress.setText(getResources().getString(R.string.emptyParking_addressNotExist_msg));
            parkingDist.setText("");
        }else {
            parkingAddress.setText(parking.getAddress());
            parkingDist.setText(parking.getDistString());
            parkingSpotText.setText(String.format(getString(R.string.parking_spot_on_available_cars), parking.getCapacity()));
        }
    }


    public EmptyParkingFragment setOnLoadedAction(TAction<Integer> action) {
        this.action = action;
        return this;
    }

    public EmptyParkingFragment setParking(Parking parking) {
        this.parking = parking;
        return this;
    }
}
