/*
 * Inflates the map layout as a screen in MainActivity's flow. onLoaded adds nothing of its own, so
 * the parent still closes the drawer when the host is a MainActivity.
 */
package com.prironia.malta_a2b.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.fragments.abs.MainBaseFragment;

public class TempFragment extends MainBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_autotel_map, container, false);
	}
	
	@Override
	public void onLoaded() {
		super.onLoaded();

	}

}
