/*
 * Lists the current user's saved locations so one can be picked. Picking one stores its position
 * and address in LocManager as the current map position and ends with RESULT_OK; the top-bar back
 * button and the system back key end with RESULT_CANCELED. The two start() helpers open it for a
 * result with SELECT_LOCATION from an activity or from a fragment. Opening fades in, and closing
 * fades out.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.ui.adapters.FavoriteLocationAdapter;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.framework.interfaces.TAction;

public class FavoriteLocationsActivity extends Activity {

    /**
     * Request code callers compare against in onActivityResult.
     */
    public static final int SELECT_LOCATION = 211;

    private FontableTextView titleText, subtitleText;
    private ImageView rightImageButton;
    private ListView listView;

    private FavoriteLocationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_locations);
        loadUi();
    }

    private void loadUi() {
        titleText = (FontableTextView) findViewById(R.id.title_text);
        subtitleText = (FontableTextView) findViewById(R.id.subtitle_text);
        rightImageButton = (ImageView) findViewById(R.id.right_image_button);
        // The right-hand top-bar button shows a back icon and acts as back.
        rightImageButton.setImageResource(R.drawable.back);
        listView = (ListView) findViewById(R.id.list_view);

        titleText.setText(getResources().getString(R.string.favorites_navigationTitleFavorites));

        // Requires a logged-in user; the list is built once here and is not refreshed later.
        adapter = new FavoriteLocationAdapter(this, UserManager.getInstance().getCurrentUser().getSavedLocationListAsLatLngAddresses(), new TAction<LatLngAddress>() {
            @Override
            public void execute(LatLngAddress latLngAddress) {
                // The chosen location goes back through LocManager, not in the result intent, so
                // the caller must read it from there on RESULT_OK.
                LocManager.getInstance().setCurrentMapPosition(latLngAddress.getLatLng(), latLngAddress.getAddress());
                setResult(RESULT_OK);
                finish();
            }
        });
        listView.setAdapter(adapter);

        rightImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FavoriteLocationsActivity.class);
        activity.startActivityForResult(intent, SELECT_LOCATION);
        // Fade this screen in while the caller stays in place underneath.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    public static void start(Fragment fragment) {
        // Uses the fragment's view for a context, so the fragment's view must already exist; the
        // result is delivered to the fragment's onActivityResult.
        Intent intent = new Intent(fragment.getView().getContext(), FavoriteLocationsActivity.class);
        fragment.startActivityForResult(intent, SELECT_LOCATION);
        fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish applies the fade-out to every way the screen closes, including a pick
        // from the list.
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Set before closing, so backing out always reports a cancel.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }
}
