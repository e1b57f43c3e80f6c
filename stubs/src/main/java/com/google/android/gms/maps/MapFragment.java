// Stand-in for Google Maps' MapFragment: an android.app.Fragment whose view is a plain FrameLayout
// holding one view per marker; getMapAsync hands out its GoogleMap once that view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        deliver();
        return view;
    }

    /** The callback runs on the main looper, once the fragment's view has been created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (map != null)
            deliver();
    }

    private void deliver() {
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks)
                    callback.onMapReady(map);
            }
        });
    }
}
