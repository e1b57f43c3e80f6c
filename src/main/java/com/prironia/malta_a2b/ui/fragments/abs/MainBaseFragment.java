package com.prironia.malta_a2b.ui.fragments.abs;

import com.prironia.malta_a2b.ui.activities.MainActivity;

/**
 * every fragment falling in MainActivity flow must extend from this class
 */
public abstract class MainBaseFragment extends BaseFragment {

	@Override
	public void onLoaded() {
		super.onLoaded();
		// Hosts other than MainActivity skip the drawer call.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).closeDrawerIfNeeded();
		}
	}
	
}
