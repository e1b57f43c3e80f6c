/*
 * A frame that draws a parking's capacity as a row of small icons, one per spot, marking one spot
 * taken for each parked car and the rest free. setParking stores the parking and rebuilds the row.
 */
package com.prironia.malta_a2b.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.Parking;
import com.monkeytechy.commonutils.DpUtils;

public class ParkingCapView extends FrameLayout {

    private Context context;
    private LinearLayout mainLayout;
    private Parking parking;

    public ParkingCapView(Context c) {
        super(c);
        this.context = c;
        initUi();
    }

    public ParkingCapView(Context c, AttributeSet attrs) {
        super(c, attrs);
        this.context = c;
        initUi();
    }

    public ParkingCapView(Context c, AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
        this.context = c;
        initUi();
    }


    private void initUi() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) inflater.inflate(R.layout.custom_view_parking_cap, this);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        // During construction parking has not been set yet, so the row stays empty until
        // setParking is called.
        if (parking != null) loadParking();
    }

    /**
     * Clears the row before adding, so repeated calls replace it. With capacity 5 and 2 cars, i=0
     * and 1 pass i <= 1 and are taken, i=2 to 4 are free; cars beyond the capacity add no icons.
     */
    private void loadParking() {
        mainLayout.removeAllViews();
        if (parking != null) {
            for (int i = 0; i < parking.getCapacity(); i++) {
                boolean taken = false;
                if (i <= parking.getCars().size() - 1) taken = true;
                addParkingSpot(taken);
            }
        }
    }

    private void addParkingSpot(boolean taken) {
        ImageView image = new ImageView(context);

        // Each icon is an 8.5 dp square with a 4 dp gap on its right, converted to pixels for this
        // context.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DpUtils.getPixelsFromDP(context, 8.5f), DpUtils.getPixelsFromDP(context, 8.5f));

        params.setMargins(0, 0, DpUtils.getPixelsFromDP(context, 4), 0);

        image.setLayoutParams(params);
        image.setImageResource(taken ? R.drawable.parking_dark_blue_taken : R.drawable.parking_grey_free);
        mainLayout.addView(image);
    }

    public void setParking(Parking parking) {
        this.parking = parking;
        loadParking();
    }
}
