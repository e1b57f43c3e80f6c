/*
 * Lets the user search for an address, pick one, or save one as a favourite. Typing runs a
 * geocoding search whose results are merged with the user's saved addresses in the list. A picked
 * row that has an address id but lacks a coordinate is first resolved through GeocodingService,
 * then reaches onAddressSelected. A row's more-options action resolves it the same way and opens
 * the hidden bottom panel, whose buttons save it through ApiCreateFavorite. Network callbacks are
 * posted back to the UI thread before they touch views, and the static onSelected callback set by
 * startFromDialog decides whether the pick goes to that callback or becomes the activity result.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.framework.serverapi.outer.GeocodingService;
import com.prironia.malta_a2b.framework.serverapi.users.ApiCreateFavorite;
import com.prironia.malta_a2b.ui.adapters.NewSelectLocationAdapter;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableEditText;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

/**
 * Search screen for picking an address. A chosen row is reported through the static onSelected
 * callback when startFromDialog opened the screen, else as its result, and a sliding panel lets
 * the user save an address as home, work or a place.
 */
public class FindParkingLocationActivity extends Activity {

    /**
     * Static so that startFromDialog can hand over a callback without putting it in the Intent.
     * Only startFromDialog assigns it, every screen reads the last value set, and finish clears it.
     */
    private static TAction<LatLngAddress> onSelected;

    private FrameLayout topSearchBarLayout;
    private FontableEditText searchLocationButton;
    private FontableTextView titleText, subtitleText;
    private ImageButton searchLocationButtonIcon;
    private ImageView leftImageButton, rightImageButton;
    private FrameLayout leftNotificationButtonLayout;
    private FontableTextView notificationCounterText;
    private ListView listView;
    private NewSelectLocationAdapter adapter;

    /**
     * Written by the global layout listener on every layout pass; saveFavoriteAddressAs reads it
     * to delay opening the panel until the keyboard has gone.
     */
    private boolean isKeyboardVisible;

    /**
     * Request code passed by both start overloads; onActivityResult also treats a RESULT_OK
     * carrying this code as a picked favourite.
     */
    public static final int SELECT_LOCATION = 211;
    /**
     * Intent extra that start sets to true when the caller is MainActivity; onCreate then uses the
     * white_95 background instead of plain white.
     */
    private static final String IS_FROM_MAP_ACTIVITY = "is_from_map_activity";
    /**
     * Only ever set to true, so the search error dialog appears at most once per screen instance,
     * however many searches fail.
     */
    private boolean geoCodingError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_find_location);
        boolean isFromMapActivity = getIntent().getBooleanExtra(IS_FROM_MAP_ACTIVITY, false);
        View mainLayout = findViewById(R.id.main_layout);
        mainLayout.setBackgroundColor(getResources().getColor(isFromMapActivity ? R.color.white_95 : R.color.white));
        // The listener must exist before the first layout pass so that isKeyboardVisible is
        // current once the user can tap a row.
        initKeyboardDetect();
        loadUi();
    }

    private void initKeyboardDetect() {
        final View root = findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The gap between the root view and the content view grows when the keyboard
                // shrinks the window. For example, root 1920 and content 1000 give 920, which is
                // more than a content top of 63, so the keyboard counts as visible; with no
                // keyboard the gap stays at or under that top.
                int heightDiff = root.getRootView().getHeight() - root.getHeight();
                Rect r = new Rect();
                Window window = FindParkingLocationActivity.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(r);
                int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
                if (heightDiff <= contentViewTop) {
                    isKeyboardVisible = false;
                } else {
                    isKeyboardVisible = true;
                }
            }
        });
    }

    private void loadUi() {
        titleText = (FontableTextView) findViewById(R.id.title_text);
        subtitleText = (FontableTextView) findViewById(R.id.subtitle_text);
        leftImageButton = (ImageView) findViewById(R.id.left_image_button);
        rightImageButton = (ImageView) findViewById(R.id.right_image_button);
        // The right-hand button shows the back arrow and, as set below, behaves like the system
        // back key.
        rightImageButton.setImageResource(R.drawable.back);
        leftNotificationButtonLayout = (FrameLayout) findViewById(R.id.left_notification_button_layout);
        notificationCounterText = (FontableTextView) findViewById(R.id.notification_counter_text);
        listView = (ListView) findViewById(R.id.list_view);

        topSearchBarLayout = (FrameLayout) findViewById(R.id.top_search_bar_layout);
        searchLocationButton = (FontableEditText) findViewById(R.id.search_location_button);
        searchLocationButtonIcon = (ImageButton) findViewById(R.id.search_location_button_icon);
        titleText.setText(AutotelApplication.getContext().getResources().getString(R.string.navToParking_navTitle));
        // With zero height and touch turned off, the panel cannot be dragged open; only
        // saveFavoriteAddressAs expands it, and a tap on the faded area or back collapses it.
        final SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slideLayout.setMinimumHeight(0);
        slideLayout.setPanelHeight(0);
        slideLayout.setTouchEnabled(false);
        slideLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });


        // Row tap. A latitude or longitude of exactly 0 counts as missing. With an address id the
        // row is resolved first; with both values set it is used directly; otherwise the screen
        // closes without calling onSelected or setting a result. For example, lat 35.9, lng 0 and
        // no id leads to finish.
        adapter = new NewSelectLocationAdapter(this, new TAction<LatLngAddress>() {

            @Override
            public void execute(LatLngAddress latLngAddress) {
                if ((latLngAddress.getLat() == 0 || latLngAddress.getLng() == 0) && latLngAddress.getAddressId() != null) {
                    getAddressFullDetails(latLngAddress, new TAction<LatLngAddress>() {

                        @Override
                        public void execute(LatLngAddress latLngAddress) {
                            onAddressSelected(latLngAddress);
                        }
                    });
                } else if (latLngAddress.getLat() != 0 && latLngAddress.getLng() != 0) {
                    onAddressSelected(latLngAddress);
                } else {
                    finish();
                }
            }
        });

        // Same three-way check as a row tap, except that a row with neither coordinates nor an id
        // is ignored and the screen stays open.
        adapter.setOnMoreOptionsClick(new NewSelectLocationAdapter.OnMoreOptionsClick() {
            @Override
            public void onClick(final LatLngAddress latLngAddress) {
                if ((latLngAddress.getLat() == 0 || latLngAddress.getLng() == 0) && latLngAddress.getAddressId() != null) {
                    getAddressFullDetails(latLngAddress, new TAction<LatLngAddress>() {

                        @Override
                        public void execute(LatLngAddress latLngAddress) {
                            saveFavoriteAddressAs(latLngAddress);
                        }
                    });
                } else if (latLngAddress.getLat() != 0 && latLngAddress.getLng() != 0) {
                    saveFavoriteAddressAs(latLngAddress);
                }
            }
        });

        listView.setAdapter(adapter);
        // Clearing the text makes the watcher below reload the saved addresses and switch the icon
        // back to search.
        searchLocationButtonIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchLocationButton.getText().toString().isEmpty()) {
                    searchLocationButton.setText("");

                }
            }
        });

        searchLocationButton.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each non-empty change starts a new geocoding request and turns the icon into a
                // clear button; empty text shows only the saved addresses.
                if (s != null && !s.toString().isEmpty()) {
                    searchLocationButtonIcon.setImageResource(R.drawable.x);
                    final String query = s.toString();
                    getAddressFromSearch(query);
                } else {
                    ArrayList<LatLngAddress> adresess = UserManager.getInstance().getAllSavedAddresses();
                    adapter.reloadList(adresess);
                    searchLocationButtonIcon.setImageResource(R.drawable.search);
                }
            }
        });

        // Setting the text fires the watcher, so a known map address is searched at once with the
        // cursor placed at its end; an empty field lists the saved addresses and takes focus.
        if (LocManager.getInstance().getCurrentMapAddress() != null) {
            searchLocationButton.setText(LocManager.getInstance().getCurrentMapAddress());
            searchLocationButton.setSelection(LocManager.getInstance().getCurrentMapAddress().length());
        } else {
            searchLocationButton.setText("");
            searchLocationButton.requestFocus();
        }
        rightImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Does nothing when no view has focus, because hiding the keyboard needs a focused view's
     * window token.
     */
    private void closeKeyboardIfNeeded() {
        View focused = getCurrentFocus();
        if (focused == null)
            return;
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The Handler is created on the UI thread, because afterTextChanged calls this method, so both
     * callbacks below run there.
     */
    private void getAddressFromSearch(final String searchString) {
        final Handler handler = new Handler();
        new GeocodingService(this).getFullLocationAndCoordsListFromAddress(searchString,
                new TAction<ArrayList<LatLngAddress>>() {

                    @Override
                    public void execute(final ArrayList<LatLngAddress> items) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Saved addresses whose text contains the query, ignoring case,
                                // come first, followed by geocoding results not already in the
                                // list, as judged by LatLngAddress.equals. A null result list
                                // leaves only the saved matches.
                                final ArrayList<LatLngAddress> adapterList = new ArrayList<LatLngAddress>();
                                for (LatLngAddress add : UserManager.getInstance().getAllSavedAddresses()) {
                                    if (add.getAddress() != null && add.getAddress().toLowerCase().contains(searchString.toLowerCase()))
                                        adapterList.add(add);
                                }
                                if (items != null) {
                                    for (LatLngAddress item : items) {
                                        if (!adapterList.contains(item)) {
                                            adapterList.add(item);
                                        }
                                    }
                                }
                                // Responses can arrive out of order. If "Val" is answered after
                                // the user has typed "Vall", the query no longer equals the field,
                                // so the stale list is dropped.
                                if (searchString.equals(searchLocationButton.getText().toString()))
                                    adapter.reloadList(adapterList);
                            }
                        });

                    }
                },
                new TAction() {

                    @Override
                    public void execute(Object errorMsg) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!geoCodingError) {
                                    geoCodingError = true;
                                    new ErrorDialog(FindParkingLocationActivity.this, getResources().getString(R.string.error_gatewayNotFound)).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Each call binds all three panel buttons to this address, replacing the listeners from the
     * previous call, so a button always saves the address most recently chosen.
     */
    private void saveFavoriteAddressAs(final LatLngAddress latLngAddress) {

        // Read before the delay is scheduled. If the keyboard was up, the panel opens 500 ms later
        // so the layout can settle; otherwise it opens at once.
        final boolean keyboardWasVisible = isKeyboardVisible;


        final SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        if (slideLayout != null && slideLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
            slideLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }, keyboardWasVisible ? 500 : 0);
        }

        // Shows the progress bar and closes the panel before the request. The type string sent to
        // ApiCreateFavorite, here "home", is the only difference between the three buttons.
        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.pb).setVisibility(View.VISIBLE);
                slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                new ApiCreateFavorite(FindParkingLocationActivity.this).request(latLngAddress, "home", new Action() {
                    @Override
                    public void execute() {
                        // Posting through a view moves the callback onto the UI thread before
                        // views and dialogs are touched.
                        findViewById(R.id.home_btn).post(new Runnable() {
                            @Override
                            public void run() {
                                // Setting the same text again fires the watcher, which re-runs the
                                // search so the list reflects the newly saved favourite.
                                searchLocationButton.setText(searchLocationButton.getText().toString());
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                new ErrorDialog(FindParkingLocationActivity.this,
                                        getResources().getString(R.string.favoritesPopup_title),
                                        getResources().getString(R.string.favoritesPopup_msgSuccess),
                                        getResources().getString(R.string.errorPopup_okAction),
                                        null, View.GONE).show();
                            }
                        });

                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String s) {
                        // On failure the progress bar is hidden and an error dialog is shown; the
                        // panel stays collapsed.
                        findViewById(R.id.home_btn).post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                new ErrorDialog(FindParkingLocationActivity.this,
                                        getResources().getString(R.string.errorPopup_title),
                                        getResources().getString(R.string.favoritesPopup_msgError),
                                        getResources().getString(R.string.errorPopup_okAction),
                                        null).show();
                            }
                        });

                    }
                });
            }
        });
        // Same flow as the home button, saving with type "work".
        findViewById(R.id.work_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.pb).setVisibility(View.VISIBLE);
                slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                new ApiCreateFavorite(FindParkingLocationActivity.this).request(latLngAddress, "work", new Action() {
                    @Override
                    public void execute() {
                        findViewById(R.id.work_btn).post(new Runnable() {
                            @Override
                            public void run() {
                                searchLocationButton.setText(searchLocationButton.getText().toString());
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                new ErrorDialog(FindParkingLocationActivity.this,
                                        getResources().getString(R.string.favoritesPopup_title),
                                        getResources().getString(R.string.favoritesPopup_msgSuccess),
                                        getResources().getString(R.string.errorPopup_okAction),
                                        null, View.GONE).show();
                            }
                        });

                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String s) {
                        findViewById(R.id.work_btn).post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                new ErrorDialog(FindParkingLocationActivity.this,
                                        getResources().getString(R.string.errorPopup_title),
                                        getResources().getString(R.string.favoritesPopup_msgError),
                                        getResources().getString(R.string.errorPopup_okAction),
                                        null).show();
                            }
                        });

                    }
                });
            }
        });
        // Same flow as the home button, saving with type "place".
        findViewById(R.id.fav_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.pb).setVisibility(View.VISIBLE);
                slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                new ApiCreateFavorite(FindParkingLocationActivity.this).request(latLngAddress, "place", new Action() {
                    @Override
                    public void execute() {
                        findViewById(R.id.fav_btn).post(new Runnable() {
                            @Override
                            public void run() {
                                searchLocationButton.setText(searchLocationButton.getText().toString());
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                new ErrorDialog(FindParkingLocationActivity.this,
                                        getResources().getString(R.string.favoritesPopup_title),
                                        getResources().getString(R.string.favoritesPopup_msgSuccess),
                                        getResources().getString(R.string.errorPopup_okAction),
                                        null, View.GONE).show();
                            }
                        });
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String s) {
                        findViewById(R.id.fav_btn).post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                new ErrorDialog(FindParkingLocationActivity.this,
                                        getResources().getString(R.string.errorPopup_title),
                                        getResources().getString(R.string.favoritesPopup_msgError),
                                        getResources().getString(R.string.errorPopup_okAction),
                                        null).show();
                            }
                        });

                    }
                });
            }
        });
    }

    /**
     * Looks up the full address for the row's address id. On success it hides the keyboard, then
     * passes the result to onSuccess on the UI thread; a null onSuccess only hides the keyboard.
     * Every failure shows the gateway error, because geoCodingError is not checked here.
     */
    private void getAddressFullDetails(final LatLngAddress latLngAddress, final TAction<LatLngAddress> onSuccess) {
        new GeocodingService(this).getLocationAndCoordsListFromAddressId(latLngAddress.getAddressId(),
                new TAction<LatLngAddress>() {
                    @Override
                    public void execute(final LatLngAddress latLngAddress) {
                        listView.post(new Runnable() {

                            @Override
                            public void run() {
                                closeKeyboardIfNeeded();
                                if (onSuccess != null)
                                    onSuccess.execute(latLngAddress);
                            }
                        });
                    }
                }, new TAction() {

                    @Override
                    public void execute(Object errorMsg) {
                        listView.post(new Runnable() {

                            @Override
                            public void run() {
                                closeKeyboardIfNeeded();
                                new ErrorDialog(FindParkingLocationActivity.this, getResources().getString(R.string.error_gatewayNotFound)).show();
                            }
                        });

                    }
                });
    }

    /**
     * The caller gets the pick back in onActivityResult with SELECT_LOCATION and reads the address
     * from LocManager, since no Intent data is returned.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FindParkingLocationActivity.class);
        intent.putExtra(IS_FROM_MAP_ACTIVITY, activity instanceof MainActivity);
        activity.startActivityForResult(intent, SELECT_LOCATION);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    /**
     * Needs the fragment's view and activity to be non-null when called, because it reads both;
     * the result goes to the fragment's onActivityResult.
     */
    public static void start(Fragment fragment) {
        Intent intent = new Intent(fragment.getView().getContext(), FindParkingLocationActivity.class);
        intent.putExtra(IS_FROM_MAP_ACTIVITY, fragment.getActivity() instanceof MainActivity);
        fragment.startActivityForResult(intent, SELECT_LOCATION);
        fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    /**
     * No request code is used, so no result reaches the caller. The selection arrives only through
     * the callback stored here until the screen finishes.
     */
    public static void startFromDialog(Context context, TAction<LatLngAddress> onSelected) {
        Intent intent = new Intent(context, FindParkingLocationActivity.class);
        FindParkingLocationActivity.onSelected = onSelected;
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A favourite picked in FavoriteLocationsActivity comes back through LocManager's map
        // position and address, and goes on as a picked address with coordinates does.
        if (requestCode == SELECT_LOCATION && resultCode == Activity.RESULT_OK) {
            // A new LatLngAddress built from LocManager's current map position and address.
            LatLngAddress favorite = new LatLngAddress();
            favorite.setLat(LocManager.getInstance().getCurrentMapPosition().latitude);
            favorite.setLng(LocManager.getInstance().getCurrentMapPosition().longitude);
            favorite.setAddress(LocManager.getInstance().getCurrentMapAddress());
            onAddressSelected(favorite);
        }
    }

    /**
     * Hands the address to the dialog's callback or, for a screen opened with start, sets it as
     * the map position (as FindLocationActivity does) and returns RESULT_OK; then closes.
     */
    private void onAddressSelected(LatLngAddress latLngAddress) {
        if (onSelected != null) {
            onSelected.execute(latLngAddress);
        } else {
            // For screens opened with start, the picked address is stored in LocManager rather
            // than returned in the result Intent.
            LocManager.getInstance().setCurrentMapPosition(latLngAddress.getLatLng(), latLngAddress.getAddress());
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * When the favourites panel is open, the first back press only collapses it; the next one
     * leaves with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        if (slideLayout != null && !slideLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
            overridePendingTransition(R.anim.hold, R.anim.fade_out);
        }
    }

    @Override
    public void finish() {
        // Every finish path, including selection, uses the fade-out transition. The dialog's
        // callback is let go, so it does not keep the dialog alive or reach a later screen.
        onSelected = null;
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }
}
