/*
 * Lists free car parks from AutoTelManager alongside a destination address. The address does not
 * travel in the intent: startWithAddress stores it in a static field just before starting, and
 * onCreate reads it through loadUi and initList when building the adapter. It must therefore be
 * started through startWithAddress. The value is shared by every instance and stays until the next
 * call.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.AutoTelManager;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.framework.models.Parking;
import com.prironia.malta_a2b.ui.adapters.CarParkListAdapter;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class CarParkListActivity extends Activity {

    /**
     * Static, so it holds the last address passed to startWithAddress for all instances. It is
     * null if the screen opens without that call or after the process restarts.
     */
    private static LatLngAddress latLngAddress;

    private FrameLayout topSearchBarLayout;
    private ListView listView;
    private FrameLayout leftNotificationButtonLayout;
    private ImageView leftImageButton;
    private ImageView rightImageButton;
    private FontableTextView titleText;
    private FontableTextView subtitleText;
    private FontableTextView notificationCounterText;
    private FontableTextView searchLocationButton;
    private LatLng lastLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_park_list);

        loadUi();
    }

    /**
     * loads the UI elements
     */
    private void loadUi() {
        titleText = (FontableTextView) findViewById(R.id.title_text);
        subtitleText = (FontableTextView) findViewById(R.id.subtitle_text);

        leftImageButton = (ImageView) findViewById(R.id.left_image_button);
        rightImageButton = (ImageView) findViewById(R.id.right_image_button);

        leftNotificationButtonLayout = (FrameLayout) findViewById(R.id.left_notification_button_layout);

        notificationCounterText = (FontableTextView) findViewById(R.id.notification_counter_text);

        listView = (ListView) findViewById(R.id.list_view);
        topSearchBarLayout = (FrameLayout) findViewById(R.id.top_search_bar_layout);

        titleText.setText(getResources().getString(R.string.navToParking_parkingsNavTitle));
        subtitleText.setText(getResources().getString(R.string.navToParking_navSubtitleWhenSearchingAddress));
        subtitleText.setVisibility(View.VISIBLE);
        rightImageButton.setImageResource(R.drawable.back);

        // The right-hand button shows the back icon and acts as back.
        rightImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarParkListActivity.this.onBackPressed();
            }
        });

        initList();
    }

    /**
     * initializes the car park list
     */
    private void initList() {
        // The parking list is read once, at creation, and is not refreshed while the screen is
        // open.
        List<Parking> parkingsList = AutoTelManager.getInstance().getFreeParkings();
        // The adapter receives both the parkings and the stored destination, which may be null as
        // noted on the field.
        CarParkListAdapter adapter = new CarParkListAdapter(this, parkingsList, latLngAddress);
        listView.setAdapter(adapter);
    }

    /**
     * start this activity
     *
     * @param parent         The context to be used to start this activity
     * @param latLngAddress: the address to nagivate to
     */
    public static void startWithAddress(Context parent, LatLngAddress latLngAddress) {
        Intent intent = new Intent(parent, CarParkListActivity.class);
        // Assigned before startActivity so the value is in place when the new instance's onCreate
        // reads it.
        CarParkListActivity.latLngAddress = latLngAddress;
        parent.startActivity(intent);
    }
}
