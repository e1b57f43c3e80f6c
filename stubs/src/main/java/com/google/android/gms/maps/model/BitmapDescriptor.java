// Stand-in for Google Maps' BitmapDescriptor: a marker icon, either a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The drawable resource id, or 0 for a bitmap icon. */
    public int getResourceId() {
        return resourceId;
    }
}
