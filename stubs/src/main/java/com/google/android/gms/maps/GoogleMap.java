// Stand-in for Google Maps' GoogleMap: markers are ImageViews (tagged with their Marker) in the
// map fragment's FrameLayout; a tap on one goes to the marker-click listener, a tap on the empty
// map to the map-click listener. Camera moves, padding and settings are kept as values; before each
// drawing the marker views are placed by their position around the camera target (Mercator).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Only the marker views are drawn. The camera-move-started listener is stored but never called
 * here. The marker-click listener's result is ignored, whereas Google Maps, on false, also centres
 * on the marker and opens its info window.
 */
public class GoogleMap {

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private final int[] padding = new int[4];
    private boolean myLocationEnabled;
    private int nextMarkerId;

    GoogleMap(FrameLayout view) {
        this.view = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the camera target, not the tapped point that Google Maps
                // passes.
                if (mapClickListener != null)
                    mapClickListener.onMapClick(target);
            }
        });
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                double scale = 256 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density;
                float centerX = (view.getWidth() + padding[0] - padding[2]) / 2f;
                float centerY = (view.getHeight() + padding[1] - padding[3]) / 2f;
                for (int i = 0; i < view.getChildCount(); i++) {
                    View child = view.getChildAt(i);
                    LatLng position = ((Marker) child.getTag()).getPosition();
                    child.setTranslationX((float) (centerX + (x(position) - x(target)) * scale - child.getWidth() / 2f));
                    child.setTranslationY((float) (centerY + (y(position) - y(target)) * scale - child.getHeight()));
                }
                return true;
            }
        });
    }

    private static double x(LatLng position) {
        return (position.longitude + 180) / 360;
    }

    private static double y(LatLng position) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public void setContentDescription(String description) {
        view.setContentDescription(description);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (update.zoom != null)
            zoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /** Moves at once; the callback's onFinish is posted on the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // durationMs is ignored, whereas Google Maps animates over that time.
        moveCamera(update);
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView icon = new ImageView(view.getContext());
        BitmapDescriptor descriptor = options.getIcon();
        if (descriptor != null && descriptor.getBitmap() != null)
            icon.setImageBitmap(descriptor.getBitmap());
        else if (descriptor != null)
            icon.setImageResource(descriptor.getResourceId());
        icon.setContentDescription(options.getTitle());
        final Marker marker = new Marker("m" + nextMarkerId++, icon, options.getPosition());
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null)
                    markerClickListener.onMarkerClick(marker);
            }
        });
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    /** Removes every marker view. */
    public void clear() {
        view.removeAllViews();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only the flag is kept, whereas Google Maps also shows the location layer and throws
        // SecurityException without a location permission.
        myLocationEnabled = enabled;
    }
}
