/*
 * Shows map markers for parkings that hold at least one car, ordered by distance with the nearest
 * first. Each row shows the marker bitmap, a type label, an address and a distance. The
 * constructor filters the given wrappers into its own list and sorts that list once. getView then
 * binds text according to the marker type and sends taps to the optional callback. No method
 * replaces or edits the list after construction.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.offline.MarkerWrapper;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MarkersListAdapter extends BaseAdapter {
    private final Context context;
    private final TAction<MarkerWrapper> onSelectAction;
    private List<MarkerWrapper> markerWrappers;

    public MarkersListAdapter(Context context, List<MarkerWrapper> markerWrappers, TAction<MarkerWrapper> onSelectAction) {
        this.context = context;
        this.onSelectAction = onSelectAction;
        // Filtering and sorting work on a new list, so the list passed in keeps its contents and
        // order.
        this.markerWrappers = new ArrayList<>();
        for (MarkerWrapper markerWrapper : markerWrappers) {
            // Keeps only wrappers with a parking whose car list is non-empty. For example, given a
            // parking with 3 cars, a parking with 0 cars and a lone car with no parking, only the
            // first is kept.
            if (markerWrapper.getParking() != null && markerWrapper.getParking().getCars() != null
                    && markerWrapper.getParking().getCars().size() > 0) {
                this.markerWrappers.add(markerWrapper);
            }
        }
        Collections.sort(this.markerWrappers, new Comparator<MarkerWrapper>() {
            @Override
            public int compare(MarkerWrapper lhs, MarkerWrapper rhs) {
                // Uses the car's distance when there is no parking; after the filter above, every
                // kept wrapper takes the parking branch.
                float lhsDist = lhs.getParking() == null ? lhs.getCar().getDist() : lhs.getParking().getDist();
                float rhsDist = rhs.getParking() == null ? rhs.getCar().getDist() : rhs.getParking().getDist();
                // Compares by the sign of the difference rather than casting it to int, so a gap
                // such as 0.4 still orders the pair instead of collapsing to 0 and counting as
                // equal.
                float val = lhsDist - rhsDist;
                if (val < 0) return -1;
                if (val > 0) return 1;

                return 0;
            }
        });
    }

    @Override
    public int getCount() {
        return markerWrappers != null ? markerWrappers.size() : 0;
    }

    @Override
    public MarkerWrapper getItem(int position) {
        return markerWrappers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Filled only on first inflation; recycled rows use the holder stored in the tag instead.
        BaseViewHolder baseViewHolder = new BaseViewHolder();

        final MarkerWrapper markerWrapper = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_markers_list, parent, false);

            baseViewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            baseViewHolder.typeTextView = (FontableTextView) convertView.findViewById(R.id.type_text_view);
            baseViewHolder.addressTextView = (FontableTextView) convertView.findViewById(R.id.address_text_view);
            baseViewHolder.distTextView = (FontableTextView) convertView.findViewById(R.id.dist_text_view);
            baseViewHolder.carForwBtn = (ImageView) convertView.findViewById(R.id.car_forw_btn);
            baseViewHolder.parkingSpotText = (FontableTextView) convertView.findViewById(R.id.parking_spot_text);


            convertView.setTag(baseViewHolder);
        } else {
            baseViewHolder = (BaseViewHolder) convertView.getTag();
        }

        // The icon is set from a bitmap the wrapper produces, and this happens on every bind.
        baseViewHolder.icon.setImageBitmap(markerWrapper.generateMarker());

        // type 1 is a parking, type 2 a car on the street
        switch (markerWrapper.getType()) {
            // A type that matches neither case gets no text binding, so the row keeps whatever
            // type, address and distance the recycled view held.
            case MarkerWrapper.PARKING:
                baseViewHolder.typeTextView.setText(convertView.getContext().getResources().getString(R.string.parkingType_autoTelParking));
                baseViewHolder.addressTextView.setText(markerWrapper.getParking().getAddress());
                // Hides the address line when its text is empty, so no blank gap is left in the
                // row.
                baseViewHolder.addressTextView.setVisibility(baseViewHolder.addressTextView.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
                baseViewHolder.distTextView.setText(markerWrapper.getParking().getDistString());
                baseViewHolder.parkingSpotText.setVisibility(View.VISIBLE);
                // Picks the format by car count. With capacity 10 and 3 cars, the first string
                // receives both numbers; a count of 0 uses the string that takes only the
                // capacity.
                if (markerWrapper.getParking().getCars().size() > 0)
                    baseViewHolder.parkingSpotText.setText(String.format(context.getString(R.string.parking_spot_available_cars), markerWrapper.getParking().getCapacity(), markerWrapper.getParking().getCars().size()));
                else
                    baseViewHolder.parkingSpotText.setText(String.format(context.getString(R.string.parking_spot_on_available_cars), markerWrapper.getParking().getCapacity()));

                break;
            case MarkerWrapper.BLUE_WHITE_PARKING:
                baseViewHolder.typeTextView.setText(convertView.getContext().getResources().getString(R.string.parkingType_streepParking));
                baseViewHolder.addressTextView.setText(markerWrapper.getCar().getAddress());
                baseViewHolder.addressTextView.setVisibility(baseViewHolder.addressTextView.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
                baseViewHolder.distTextView.setText(markerWrapper.getCar().getDistString());
                // Hidden for street cars so that a recycled parking row does not keep showing its
                // spot counts.
                baseViewHolder.parkingSpotText.setVisibility(View.GONE);

                break;

        }

        // Reattached on each bind so that a tap delivers the wrapper now shown at this position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSelectAction != null)
                    onSelectAction.execute(markerWrapper);
            }
        });
        return convertView;
    }

    public static class BaseViewHolder {
        ImageView icon;
        FontableTextView typeTextView;
        FontableTextView addressTextView;
        FontableTextView distTextView;
        FontableTextView parkingSpotText;
        ImageView carForwBtn;
    }
}
