/*
 * Pairs a map marker with what it stands for, a car, a parking spot or a plain address point, and
 * draws the bitmap that marker should show. The type constant and the contents of the parking
 * decide the picture: fixed pins are decoded once into static fields, while a parking holding cars
 * gets a pin with a tilted count label, cached per car count. Equality and hash code follow the
 * wrapped marker, so a wrapper can be compared with another wrapper or with a Marker only after
 * setMarker has been called.
 */
package com.prironia.malta_a2b.framework.models.offline;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.Car;
import com.prironia.malta_a2b.framework.models.Parking;
import com.prironia.malta_a2b.ui.fontableviews.abs.CustomFontGenerator;
import com.google.android.gms.maps.model.Marker;
import com.monkeytechy.commonutils.DpUtils;

import java.util.HashMap;

public class MarkerWrapper
{
    /**
     * Marker kinds; PARKING is drawn differently depending on whether the parking holds cars, and
     * any value other than PARKING or BLUE_WHITE_PARKING falls through to the address pin.
     */
    public static final int LOCATION_ADDRESS = 0;
    public static final int PARKING = 1;
    public static final int BLUE_WHITE_PARKING = 2;

    /**
     * Decoded lazily on first use and then shared by every wrapper, so each fixed pin is decoded
     * from resources only once and reused afterwards.
     */
    private static Bitmap parkingBitmap;
    private static Bitmap blueWhiteParkingBitmap;
    private static Bitmap locationAddressBitmap;

    /**
     * Stays null until setMarker is called; until then getId returns an empty string and equals
     * returns false for every object except this wrapper itself.
     */
    Marker marker;
    int type;

    Car car;
    Parking parking;

    // Marker bitmaps cached by number of cars in the parking
    private static HashMap<Integer, Bitmap> parkingBitmaps = new HashMap<>();
    /**
     * Keyed by car count and selected by drawable id in getMarkerWithText: icon_pin_car uses
     * parkingBitmaps and parking_blue_white uses this map.
     */
    private static HashMap<Integer, Bitmap> blueWhiteParkingBitmaps = new HashMap<>();


    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public MarkerWrapper(int type)
    {
        this.type = type;
        this.car = null;
        this.parking = null;
    }

    public MarkerWrapper(int type, Car car)
    {
        this.type = type;
        this.car = car;
        this.parking = null;
    }

    public MarkerWrapper(int type, Parking parking)
    {
        this.type = type;
        this.car = null;
        this.parking = parking;
    }

    /**
     * Returns the wrapped marker's id, or an empty string before setMarker; equals compares two
     * wrappers through this value.
     */
    public String getId()
    {
        return marker != null ? marker.getId() : "";
    }

    /**
     * A wrapped car always counts as having cars; for a parking, a null or empty car list means
     * none; a wrapper holding neither returns false.
     */
    public boolean isWithCars()
    {
        boolean isWithCars = false;

        if (car != null)
        {
            isWithCars = true;
        }
        else if (parking != null)
        {
            isWithCars = (parking.getCars() == null || parking.getCars().isEmpty()) ? false : true;
        }

        return isWithCars;
    }

    /**
     * Uses the marker's hash, so wrappers sharing one marker hash alike, and every wrapper without
     * a marker hashes to 0.
     */
    @Override
    public int hashCode()
    {
        return marker != null ? marker.hashCode() : 0;
    }

    /**
     * Accepts either another wrapper, matched by marker id, or a Marker, matched by the wrapped
     * marker's own equals; a wrapper whose marker is unset equals only itself.
     */
    @Override
    public boolean equals(Object o)
    {

        if (this == o)
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }


        boolean isEqual;

        if (marker == null)
        {
            return false;
        }
        else if (!(o instanceof MarkerWrapper) && !(o instanceof Marker))
        {
            return false;
        }
        else if (marker != null && o instanceof Marker)
        {
            isEqual = marker.equals(o);
        }
        else if (o instanceof MarkerWrapper)
        {
            isEqual = getId().equals(((MarkerWrapper) o).getId());
        }
        else
        {
            isEqual = false;
        }

        return isEqual;
    }

    /**
     * Branches are checked in order: PARKING with a missing or empty parking gets the plain
     * parking pin, BLUE_WHITE_PARKING gets the car pin, PARKING with cars gets the car pin with a
     * count label, and every other type gets the address pin.
     */
    public Bitmap generateMarker()
    {

        if (type == PARKING && (parking == null || parking.getCars().isEmpty()))
        {
            if (parkingBitmap == null)
            {
                parkingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pin_parking);
            }
            return parkingBitmap;
        }
        else if (type == BLUE_WHITE_PARKING)
        {
            if (blueWhiteParkingBitmap == null)
            {
                blueWhiteParkingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pin_car);
            }
            return blueWhiteParkingBitmap;
        }
        else if (type == PARKING && parking != null && !parking.getCars().isEmpty())
        {
            return getMarkerWithText(parking, R.drawable.icon_pin_car);
        }
        else
        {
            if (locationAddressBitmap == null)
            {
                locationAddressBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.location_address);
            }
            return locationAddressBitmap;
        }
    }

    private static Resources getResources()
    {
        return AutotelApplication.getContext().getResources();
    }

    /**
     * Draws the pin offset by a third of the label size, leaving room above and to the left for
     * the label, then caches the result by car count so each count is drawn only once; e.g. a 60
     * by 30 px label and a 40 by 50 px pin give a 60 by 60 px canvas with the pin starting at (20,
     * 10).
     */
    private static Bitmap getMarkerWithText(Parking parking, int drawableId)
    {
        HashMap<Integer, Bitmap> bitmapHashMap = null;
        if (drawableId == R.drawable.icon_pin_car)
        {
            bitmapHashMap = parkingBitmaps;
        }
        else if (drawableId == R.drawable.parking_blue_white)
        {
            bitmapHashMap = blueWhiteParkingBitmaps;
        }

        // A null parking is keyed as 0 cars; on a cache hit no resources are decoded and nothing
        // is drawn.
        if (bitmapHashMap.containsKey(parking == null ? 0 : parking.getCars().size()))
        {
            return bitmapHashMap.get(parking == null ? 0 : parking.getCars().size());
        }

        float heightText = getResources().getDimensionPixelSize(R.dimen.marker_white_text_h);
        float widthText = getResources().getDimensionPixelSize(R.dimen.marker_white_text_w);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId);

        Bitmap workingBitmap = Bitmap.createBitmap((int) widthText / 3 + bitmap.getWidth(), (int) heightText / 3 + bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(workingBitmap);

        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, widthText / 3, heightText / 3, paint);

        Paint borderPaint = new Paint();
        // The white border's stroke width is 2.1 dp converted to pixels for the screen density.
        borderPaint.setColor(getResources().getColor(R.color.white));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DpUtils.getPixelsFromDP(AutotelApplication.getContext(), 2.1f));

        Paint labelPaint = new Paint();
        labelPaint.setColor(getResources().getColor(R.color.lipstick_pink));
        labelPaint.setStyle(Paint.Style.FILL);

        Paint textPaint = new Paint();
        textPaint.setColor(android.graphics.Color.WHITE);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.marker_white_text_size));

        textPaint.setTypeface(CustomFontGenerator.getFont(7, AutotelApplication.getContext()));

        textPaint.measureText((parking == null ? 0 : parking.getCars().size()) + "");
        float letterHeight = textPaint.getTextSize();

        textPaint.setTextAlign(Paint.Align.CENTER);

        // Rotates the canvas 15 degrees counter-clockwise about its origin; the pin was already
        // drawn, so only the label rectangle and its text come out tilted.
        canvas.rotate(-15);

        // The border stroke is drawn first and the fill is painted over the same rectangle, so the
        // fill covers the stroke's inner half and only its outer part shows white.
        canvas.drawRect(0, heightText / 3, widthText, heightText / 3 + heightText, borderPaint);
        canvas.drawRect(0, heightText / 3, widthText, heightText / 3 + heightText, labelPaint);

        // Centers the count horizontally on the label and places the baseline half the spare
        // height above the label's bottom; e.g. a 30 px label with 20 px text gets its baseline 25
        // px below the label's top.
        canvas.drawText((parking == null ? 0 : parking.getCars().size()) + "", widthText / 2, heightText / 3 + heightText - (heightText - letterHeight) / 2, textPaint);
        // Stored under the same count key that the lookup above uses.
        bitmapHashMap.put(parking == null ? 0 : parking.getCars().size(), workingBitmap);
        return workingBitmap;
    }

    public void setMarker(Marker marker)
    {
        this.marker = marker;
    }


    public Marker getMarker()
    {
        return marker;
    }

    public Parking getParking()
    {
        return parking;
    }

    public Car getCar()
    {
        return car;
    }
}
