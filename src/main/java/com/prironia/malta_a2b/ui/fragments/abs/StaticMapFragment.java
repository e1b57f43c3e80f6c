package com.prironia.malta_a2b.ui.fragments.abs;

import com.google.android.gms.maps.MapFragment;

/**
 * The app's map fragment. Callers add it with android.app fragment transactions and reach the
 * map through getMapAsync.
 */
public class StaticMapFragment extends MapFragment {
}
