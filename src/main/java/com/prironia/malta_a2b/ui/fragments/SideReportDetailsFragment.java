/*
 * Shows the damage records of one side record in a list, with a separate empty-text view that the
 * list shows in its place while the adapter has no rows. The layout is inflated in onCreateView
 * and filled in onLoaded, which the base class calls on the first onStart of each new view.
 */
package com.prironia.malta_a2b.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.damage_report.SideRecord;
import com.prironia.malta_a2b.ui.adapters.DamageRecordAdapter;
import com.prironia.malta_a2b.ui.fragments.abs.BaseFragment;

/**
 * Lists the records of one SideRecord. setDamageRecord must be called before the first onStart,
 * because the adapter is built once per view, in onLoaded.
 */
public class SideReportDetailsFragment extends BaseFragment {
	
	private ListView listView;
	private SideRecord sideRecord;
	
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_side_report_details, container, false);
		
	}
	
	
	@Override
	public void onLoaded() {
		super.onLoaded();
		
		// The view is looked up again on every load, because onLoaded runs once for each new view
		// and the old ListView goes with the old view.
		listView = (ListView) getView().findViewById(R.id.list_view);
		listView.setAdapter(new DamageRecordAdapter(getView().getContext(), sideRecord));
		listView.setEmptyView(getView().findViewById(R.id.empty_text));

	}
	
	
	/**
	 * Returns this so it can be chained after construction, for example new
	 * SideReportDetailsFragment().setDamageRecord(record).
	 */
	public SideReportDetailsFragment setDamageRecord(SideRecord sideRecord){
		this.sideRecord = sideRecord;
		return this;
		
	}
}
