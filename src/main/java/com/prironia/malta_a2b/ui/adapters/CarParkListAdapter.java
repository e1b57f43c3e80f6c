/*
 * Lists parking places in a ListView, nearest first. The constructor sorts the given list by
 * distance from one reference location, and getView reads that same location again for each row's
 * distance text. Each row shows the address, the distance, a capacity line whose wording depends
 * on whether any cars are present, and the free space count. Tapping a row opens the place in a
 * maps app, or the app store page as a fallback.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.framework.models.Parking;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CarParkListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Reference point for both the sort and each row's distance text; it must be non-null before
     * construction, because the comparator calls getLatLng on it.
     */
    private LatLngAddress latLngAddress;
    private List<Parking> freeParkingsArr;

    public CarParkListAdapter(Context context, List<Parking> freeParkingsArr, final LatLngAddress latLngAddress) {
        this.context = context;
        this.latLngAddress = latLngAddress;
        this.freeParkingsArr = freeParkingsArr;
        // Collections.sort reorders the caller's own list, so the caller sees the nearest-first
        // order too; the sort is stable, so places at equal distance keep their incoming order.
        Collections.sort(this.freeParkingsArr, new Comparator<Parking>() {
            @Override
            public int compare(Parking p1, Parking p2) {
                // The float difference is mapped to -1, 0 or 1 rather than cast to int, because a
                // cast would turn a gap below one unit into 0. For example, distances 2.5 and 2.9
                // give -0.4, which returns -1 instead of treating the places as equal.
                float dif = p1.getDist(latLngAddress.getLatLng()) - p2.getDist(latLngAddress.getLatLng());
                if (dif < 0)
                    return -1;
                else if (dif > 0)
                    return 1;
                else
                    return 0;
            }

        });
    }

    @Override
    public int getCount() {
        return freeParkingsArr.size();
    }

    @Override
    public Parking getItem(int position) {
        return freeParkingsArr.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder viewHolder = new BaseViewHolder();

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Child views are looked up only for a newly inflated row; a recycled row carries its
        // holder in its tag, which replaces the empty holder built above.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_car_park_list, parent, false);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.typeTextView = (FontableTextView) convertView.findViewById(R.id.item_car_park_type_text_view);
            viewHolder.addressTextView = (FontableTextView) convertView.findViewById(R.id.item_car_park_address_text_view);
            viewHolder.distTextView = (FontableTextView) convertView.findViewById(R.id.item_car_park_dist_text_view);
            viewHolder.markerTextView = (FontableTextView) convertView.findViewById(R.id.marker_text_view);
            viewHolder.navBtn = (View) convertView.findViewById(R.id.item_car_park_nav_btn);
            viewHolder.parkingSpotText = (FontableTextView) convertView.findViewById(R.id.parking_spot_text);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (BaseViewHolder) convertView.getTag();

        final Parking curParking = getItem(position);
        viewHolder.addressTextView.setText(curParking.getAddress());
        viewHolder.distTextView.setText(curParking.getDistString(latLngAddress.getLatLng()));
        // With at least one car, the format takes the capacity and the car count; with none, the
        // other string takes the capacity only.
        if (curParking.getCars().size() > 0) {
            viewHolder.parkingSpotText.setText(String.format(context.getString(R.string.parking_spot_available_cars), curParking.getCapacity(), curParking.getCars().size()));
        } else {
            viewHolder.parkingSpotText.setText(String.format(context.getString(R.string.parking_spot_on_available_cars), curParking.getCapacity()));
        }
        // Shows the free space count with a p suffix, so five free spaces read 5p.
        viewHolder.markerTextView.setText(curParking.getFreeSpaceCount() + "p");
        // The listener is set again on every bind, so a recycled row opens the place it now shows
        // rather than the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                            // Open the parking location in Google Maps
                            String url = "geo:" + curParking.getLat() + "," + curParking.getLng() +
                                    "?q=" + Uri.encode(curParking.getAddress());
                            // The geo URI centres on the coordinates and uses the encoded address
                            // as the query. setPackage limits the intent to one app, so when that
                            // app is absent, startActivity throws ActivityNotFoundException and
                            // the catch runs.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                            intent.setPackage("com.google.android.apps.maps");
                            context.startActivity(intent);

                        } catch (ActivityNotFoundException ex) {
                            // If Google Maps is not installed, open it in Google Play
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException storeEx) {
                                // Neither Google Maps nor Google Play is installed: nothing opens.
                            }
                        }
            }
        });
        viewHolder.typeTextView.setText(context.getResources().getString(R.string.parkingType_autoTelParking));

        return convertView;
    }

    /**
     * Child views of one row, kept in the row's tag so that recycled rows skip findViewById.
     */
    public static class BaseViewHolder{
        FontableTextView addressTextView;
        FontableTextView distTextView;
        FontableTextView markerTextView;
        ImageView icon;
        FontableTextView typeTextView;
        View navBtn;
        FontableTextView parkingSpotText;
    }
}
