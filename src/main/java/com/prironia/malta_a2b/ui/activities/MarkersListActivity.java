/*
 * Lists the map markers handed over by the caller and returns the chosen one as an activity
 * result. The caller passes the marker map through the static markersIn field inside start.
 * onCreate moves it into the instance field and clears the static, so each launch consumes one
 * handoff. onResume refreshes the shown map address and rebuilds the list when the last known
 * location has changed. A tapped item sends back MARKER_ID with RESULT_OK, back sends
 * RESULT_CANCELED, and both exits use the hold/fade-out transition.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.models.offline.MarkerWrapper;
import com.prironia.malta_a2b.ui.adapters.MarkersListAdapter;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.HashMap;

public class MarkersListActivity extends Activity {

    /**
     * Request code used by both start overloads; callers match it in onActivityResult.
     */
    public static final int SELECT_MARKER = 199;
    public static final String MARKER_ID = "marker_id";

    /**
     * Static handoff slot between start and onCreate, used because the map is not put in the
     * Intent; it is null again once onCreate has read it.
     */
    private static HashMap<Marker, MarkerWrapper> markersIn;
    private FrameLayout leftNotificationButtonLayout;
    private FontableTextView notificationCounterText;
    private ListView listView;
    private FontableTextView titleText;
    private FontableTextView subtitleText;
    private ImageView leftImageButton;
    private ImageView rightImageButton;
    private FontableTextView searchLocationButton;
    private FrameLayout topSearchBarLayout;
    private LatLng lastLatLng;
    /**
     * Set by loadCurrentMapPosition; onResume rebuilds the list adapter only when this is true and
     * markers is non-null.
     */
    private boolean isReloadNeeded = false;
    private HashMap<Marker, MarkerWrapper> markers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markers_list);
        // Taking the map and clearing the static keeps a later launch from seeing this map; if
        // onCreate runs without a preceding start, markers is null and no adapter is set.
        markers = markersIn;
        markersIn = null;
        loadUi();
    }

    private void loadUi() {
        //find
        titleText = (FontableTextView) findViewById(R.id.title_text);
        subtitleText = (FontableTextView) findViewById(R.id.subtitle_text);
        leftImageButton = (ImageView) findViewById(R.id.left_image_button);
        rightImageButton = (ImageView) findViewById(R.id.right_image_button);
        leftNotificationButtonLayout = (FrameLayout) findViewById(R.id.left_notification_button_layout);
        notificationCounterText = (FontableTextView) findViewById(R.id.notification_counter_text);
        listView = (ListView) findViewById(R.id.list_view);
        topSearchBarLayout = (FrameLayout) findViewById(R.id.top_search_bar_layout);
        searchLocationButton = (FontableTextView) findViewById(R.id.search_location_button);
        //init
        titleText.setText(getResources().getString(R.string.map_parkingList));
        rightImageButton.setImageResource(R.drawable.back);
        rightImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.search_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FindLocationActivity.start(MarkersListActivity.this);
            }
        });
    }

    public static void start(Activity activity, HashMap<Marker, MarkerWrapper> markersIn) {
        Intent intent = new Intent(activity, MarkersListActivity.class);
        MarkersListActivity.markersIn = markersIn;
        activity.startActivityForResult(intent, SELECT_MARKER);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    public static void start(Fragment fragment, HashMap<Marker, MarkerWrapper> markersIn) {
        // Needs a fragment that is attached and has a view, since both getView and getActivity are
        // dereferenced.
        Intent intent = new Intent(fragment.getView().getContext(), MarkersListActivity.class);
        MarkersListActivity.markersIn = markersIn;
        fragment.startActivityForResult(intent, SELECT_MARKER);
        fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED is set before super.onBackPressed, which finishes the activity.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCurrentMapPosition();
        if (isReloadNeeded && markers != null) {
            // Copies the map values into a new list, so the rows follow HashMap iteration order.
            listView.setAdapter(new MarkersListAdapter(this, new ArrayList<MarkerWrapper>(markers.values()), new TAction<MarkerWrapper>() {
                @Override
                public void execute(MarkerWrapper markerWrapper) {
                    Intent output = new Intent();
                    output.putExtra(MARKER_ID, markerWrapper.getId());
                    setResult(Activity.RESULT_OK, output);
                    finish();
                }
            }));
        }
    }

    /**
     * The first call always marks a reload because lastLatLng starts null. Later calls compare
     * references with !=, so a new LatLng object from LocManager marks a reload even with the same
     * coordinates. isReloadNeeded is never reset to false in this class, so once set, every resume
     * rebuilds the list.
     */
    private void loadCurrentMapPosition() {
        if (lastLatLng == null) {
            lastLatLng = LocManager.getInstance().getLastLatLng();
            isReloadNeeded = true;
        } else if (lastLatLng != LocManager.getInstance().getLastLatLng()) {
            lastLatLng = LocManager.getInstance().getLastLatLng();
            isReloadNeeded = true;
        }
        // Returns early if the layout has no search button, skipping the address text.
        if (findViewById(R.id.search_location_button) == null) {
            return;
        }
        TextView mapLocationText = (TextView) findViewById(R.id.search_location_button);
        // With no current address, the placeholder is shown in the black_50 color; otherwise the
        // address is shown in full black.
        if (LocManager.getInstance().getCurrentMapAddress() == null) {
            mapLocationText.setText(getResources().getString(R.string.search_searchAddressPlaceholder));
            mapLocationText.setTextColor(getResources().getColor(R.color.black_50));
        } else {
            mapLocationText.setText(LocManager.getInstance().getCurrentMapAddress());
            mapLocationText.setTextColor(getResources().getColor(R.color.black));
        }
    }
}
