/*
 * Lets the user search for an address and save it as a home, work or general favorite. Each edit
 * of the search field starts a geocoding lookup; the results are merged with the user's matching
 * recent addresses from UserManager and shown through the adapter. Tapping an entry either uses
 * its coordinates as they are or first resolves them by address id. saveFavoriteAddressAs then
 * opens a sliding panel whose three buttons send ApiCreateFavorite. Service callbacks are posted
 * back through a Handler or view.post before any view is touched. A global layout listener keeps a
 * keyboard flag that decides whether the panel opens at once or after a delay.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.framework.serverapi.outer.GeocodingService;
import com.prironia.malta_a2b.framework.serverapi.users.ApiCreateFavorite;
import com.prironia.malta_a2b.ui.adapters.SelectLocationToFavoriteAdapter;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableEditText;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;

public class AddFavoriteLocationActivity extends Activity
{
    private ListView listView;
    private FontableTextView titleText, subtitleText;
    private ImageView rightImageButton;
    private SelectLocationToFavoriteAdapter adapter;

    private FontableEditText searchLocationButton;
    private ImageButton searchLocationButtonIcon;

    /**
     * Only ever set to true in this class, so a failed search shows its error dialog at most once
     * for the life of the activity, however many later searches fail.
     */
    private boolean geoCodingError = false;

    /**
     * Written on every layout pass by the listener from initKeyboardDetect and read only by
     * saveFavoriteAddressAs to choose the panel's opening delay.
     */
    private boolean isKeyboardVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_find_location);
        initKeyboardDetect();
        findViewById(R.id.main_layout).setBackgroundColor(getResources().getColor(R.color.white));
        loadUi();
    }

    private void initKeyboardDetect()
    {
        final View activityRootView = findViewById(android.R.id.content);
        ViewTreeObserver viewTreeObserver = activityRootView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Root view height minus content view height grows when the soft keyboard shrinks
                // the content area.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                Window window = AddFavoriteLocationActivity.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(r);
                int heightDiffWindow = window.findViewById(android.R.id.content).getTop();
                // The content view's top offset is the gap seen with no keyboard. Example: root
                // 1920 and content 1848 give a difference of 72; with a top of 72, 72 <= 72 means
                // hidden. If the keyboard cuts content to 1100, the difference is 820 > 72, so
                // visible.
                if (heightDiff <= heightDiffWindow) {
                    isKeyboardVisible = false;
                }
                else {
                    isKeyboardVisible = true;
                }
            }
        });
    }

    /**
     * load the UI elements
     */
    private void loadUi()
    {
        titleText = (FontableTextView) findViewById(R.id.title_text);
        subtitleText = (FontableTextView) findViewById(R.id.subtitle_text);

        rightImageButton = (ImageView) findViewById(R.id.right_image_button);
        rightImageButton.setImageResource(R.drawable.back);

        listView = (ListView) findViewById(R.id.list_view);

        searchLocationButton = (FontableEditText) findViewById(R.id.search_location_button);
        searchLocationButtonIcon = (ImageButton) findViewById(R.id.search_location_button_icon);

        titleText.setText(getResources().getString(R.string.favorites_navigationTitleFavorites));

        // A panel height of zero with touch disabled keeps the panel hidden and not draggable, so
        // it opens only from saveFavoriteAddressAs. It closes from a tap on the faded area or from
        // back.
        final SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slideLayout.setMinimumHeight(0);
        slideLayout.setPanelHeight(0);
        slideLayout.setTouchEnabled(false);
        slideLayout.setFadeOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                slideLayout.setPanelState(PanelState.COLLAPSED);
            }
        });

        adapter = new SelectLocationToFavoriteAdapter(this);
        adapter.setOnAddressClickListener(new SelectLocationToFavoriteAdapter.OnAddressClickListener()
        {
            @Override
            public void onAddressClick(LatLngAddress latLngAddress)
            {
                // A zero latitude or longitude counts as missing. With an address id the full
                // details are fetched first. When both are non-zero the entry is saved directly. A
                // zero coordinate with no id, such as lat 35.9, lng 0, id null, matches neither
                // branch and the tap does nothing.
                if ((latLngAddress.getLat() == 0 || latLngAddress.getLng() == 0) && latLngAddress.getAddressId() != null) {
                    getAddressFullDetails(latLngAddress, new TAction<LatLngAddress>()
                    {
                        @Override
                        public void execute(LatLngAddress latLngAddressWithDetails)
                        {
                            saveFavoriteAddressAs(latLngAddressWithDetails);
                        }
                    });
                }
                else if (latLngAddress.getLat() != 0 && latLngAddress.getLng() != 0) {
                    saveFavoriteAddressAs(latLngAddress);
                }
            }
        });

        listView.setAdapter(adapter);

        searchLocationButtonIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the text fires the watcher below with empty text, which restores the
                // recent-address list and the search icon.
                if (!searchLocationButton.getText().toString().isEmpty()) {
                    searchLocationButton.setText("");
                }
            }
        });

        searchLocationButton.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each non-empty edit starts a new request without cancelling earlier ones. Stale
                // replies are dropped by the text check further down.
                if (null != s && !s.toString().isEmpty()) {
                    final String searchFor = s.toString();
                    searchLocationButtonIcon.setImageResource(R.drawable.x);
                    // Created on the UI thread, where afterTextChanged runs, so posted work runs
                    // on the main looper even though the geocoding callbacks may arrive on another
                    // thread.
                    final Handler handler = new Handler();
                    new GeocodingService(AddFavoriteLocationActivity.this).getFullLocationAndCoordsListFromAddress(searchFor, new TAction<ArrayList<LatLngAddress>>()
                    {
                        @Override
                        public void execute(final ArrayList<LatLngAddress> latLngAddresses)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ArrayList<LatLngAddress> finalList = new ArrayList<>();

                                    // Recent addresses whose text contains the query, ignoring
                                    // case, go first. Entries with a null address are skipped.
                                    for (LatLngAddress latLngAddress : UserManager.getInstance().getLastAddresses()) {
                                        if ((latLngAddress.getAddress() != null) && latLngAddress.getAddress().toLowerCase().contains(searchFor.toLowerCase())) {
                                            finalList.add(latLngAddress);
                                        }
                                    }

                                    // Geocoding results are appended after the recent matches,
                                    // minus any that LatLngAddress.equals finds already listed. A
                                    // null result adds nothing and leaves only the recent matches.
                                    if (latLngAddresses != null) {
                                        for (LatLngAddress latLngAddressTmp : latLngAddresses) {
                                            if (!finalList.contains(latLngAddressTmp)) {
                                                finalList.add(latLngAddressTmp);
                                            }
                                        }
                                    }

                                    // Applies the list only if the field still holds this query.
                                    // Example: typing "Val" then "Vall" sends two requests; if the
                                    // "Val" reply arrives last, it no longer matches the field and
                                    // is ignored.
                                    if (searchFor.equals(searchLocationButton.getText().toString())) {
                                        adapter.reloadList(finalList);
                                    }
                                }
                            });
                        }
                    }, new TAction<Object>()
                    {
                        @Override
                        public void execute(Object errorMsg)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The flag stops repeated failures, one per keystroke, from
                                    // stacking error dialogs.
                                    if (!geoCodingError) {
                                        geoCodingError = true;
                                        new ErrorDialog(AddFavoriteLocationActivity.this, getResources().getString(R.string.error_gatewayNotFound)).show();
                                    }
                                }
                            });
                        }
                    });
                }
                else {
                    // With an empty field the list shows all recent addresses, unfiltered.
                    ArrayList<LatLngAddress> latLngAddresses = UserManager.getInstance().getLastAddresses();
                    adapter.reloadList(latLngAddresses);
                    searchLocationButtonIcon.setImageResource(R.drawable.search);
                }
            }
        });

        // Setting the text runs the watcher with empty text, which fills the list with recent
        // addresses and sets the search icon on first display.
        searchLocationButton.setText("");

        rightImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AddFavoriteLocationActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Looks up the full location by the entry's address id. Both outcomes are posted to the list
     * view so they run on the UI thread. Each hides the keyboard first, then either passes the
     * detailed address to onSuccess, if one was given, or shows the gateway error dialog.
     */
    private void getAddressFullDetails(final LatLngAddress latLngAddress, final TAction<LatLngAddress> onSuccess)
    {
        new GeocodingService(AddFavoriteLocationActivity.this).getLocationAndCoordsListFromAddressId(latLngAddress.getAddressId(), new TAction<LatLngAddress>()
        {
            @Override
            public void execute(final LatLngAddress latLngAddressWithDetails)
            {
                listView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        closeKeyboardIfNeeded();
                        if (onSuccess != null) {
                            onSuccess.execute(latLngAddressWithDetails);
                        }
                    }
                });
            }
        }, new TAction<Object>()
        {
            @Override
            public void execute(Object errorMsg)
            {
                listView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        closeKeyboardIfNeeded();
                        new ErrorDialog(AddFavoriteLocationActivity.this, getResources().getString(R.string.error_gatewayNotFound)).show();
                    }
                });
            }
        });
    }

    /**
     * Hides the keyboard from the focused view's window. HIDE_NOT_ALWAYS leaves it open if the
     * user forced it open explicitly. Does nothing when no view has focus.
     */
    private void closeKeyboardIfNeeded()
    {
        // Focus is needed because its window token is what hideSoftInputFromWindow uses.
        View focused = getCurrentFocus();
        if (focused == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Start this activity with the given Activity as the parent.
     *
     * @param activity The parent Activity
     */
    public static void start(Activity activity)
    {
        // The fade_in / hold pair fades this screen in while the caller stays still; finish and
        // onBackPressed use the reverse pair.
        Intent intent = new Intent(activity, AddFavoriteLocationActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    /**
     * Start this activity with the given Fragment as the parent.
     *
     * @param fragment The parent Fragment.
     */
    public static void start(Fragment fragment)
    {
        // The fragment must have a created view and be attached to an activity, since both
        // getView() and getActivity() are dereferenced here.
        Intent intent = new Intent(fragment.getView().getContext(), AddFavoriteLocationActivity.class);
        fragment.startActivity(intent);
        fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    /**
     * Finish the activity with a fade-out animation.
     */
    @Override
    public void finish()
    {
        // The transition is overridden after super.finish() so the closing fade applies to this
        // exit.
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    public void onBackPressed()
    {
        final SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Back first closes an open favorite panel; only a back press with the panel already
        // collapsed leaves the screen, with RESULT_CANCELED.
        if (slideLayout != null && !slideLayout.getPanelState().equals(PanelState.COLLAPSED)) {
            slideLayout.setPanelState(PanelState.COLLAPSED);
        }
        else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
            overridePendingTransition(R.anim.hold, R.anim.fade_out);
        }
    }

    /**
     * Save the favourite address.
     *
     * @param latLngAddress the address to be saved.
     */
    private void saveFavoriteAddressAs(final LatLngAddress latLngAddress)
    {
        // Snapshot taken before any post: if the keyboard was up, the panel opens after 500 ms,
        // otherwise it is posted with no delay.
        boolean keyboardWasVisible = isKeyboardVisible;

        final SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        if (slideLayout != null && slideLayout.getPanelState() != PanelState.EXPANDED) {
            slideLayout.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    slideLayout.setPanelState(PanelState.EXPANDED);                }
                }, keyboardWasVisible?500:0
            );
        }

        // Every call replaces the listeners on all three buttons, so they always save the most
        // recently chosen address. Each shows the progress view, collapses the panel and sends the
        // request with its own type.
        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findViewById(R.id.pb).setVisibility(View.VISIBLE);
                slideLayout.setPanelState(PanelState.COLLAPSED);
                // The "home" type goes to ApiCreateFavorite. Success and failure are both posted
                // to the button's view so the progress view is hidden and the dialog shown on the
                // UI thread.
                new ApiCreateFavorite(AddFavoriteLocationActivity.this).request(latLngAddress, "home", new Action()
                {
                    @Override
                    public void execute()
                    {
                        findViewById(R.id.home_btn).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                // The success dialog uses the favorites title and success message;
                                // failure uses the error title and favorites error message.
                                new ErrorDialog(AddFavoriteLocationActivity.this, getResources().getString(R.string.favoritesPopup_title), getResources().getString(R.string.favoritesPopup_msgSuccess), getResources().getString(R.string.errorPopup_okAction), null, View.GONE).show();
                            }
                        });
                    }
                }, new TAction<String>()
                {
                    @Override
                    public void execute(String error)
                    {
                        findViewById(R.id.home_btn).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                new ErrorDialog(AddFavoriteLocationActivity.this, getResources().getString(R.string.errorPopup_title), getResources().getString(R.string.favoritesPopup_msgError), getResources().getString(R.string.errorPopup_okAction), null).show();
                            }
                        });
                    }
                });
            }
        });
        // Same flow as the home button, but the request is sent with the "work" type.
        findViewById(R.id.work_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findViewById(R.id.pb).setVisibility(View.VISIBLE);
                slideLayout.setPanelState(PanelState.COLLAPSED);
                new ApiCreateFavorite(AddFavoriteLocationActivity.this).request(latLngAddress, "work", new Action()
                {
                    @Override
                    public void execute()
                    {
                        findViewById(R.id.work_btn).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                new ErrorDialog(AddFavoriteLocationActivity.this, getResources().getString(R.string.favoritesPopup_title), getResources().getString(R.string.favoritesPopup_msgSuccess), getResources().getString(R.string.errorPopup_okAction), null, View.GONE).show();
                            }
                        });
                    }
                }, new TAction<String>()
                {
                    @Override
                    public void execute(String error)
                    {
                        findViewById(R.id.work_btn).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                new ErrorDialog(AddFavoriteLocationActivity.this, getResources().getString(R.string.errorPopup_title), getResources().getString(R.string.favoritesPopup_msgError), getResources().getString(R.string.errorPopup_okAction), null).show();
                            }
                        });
                    }
                });
            }
        });
        // Same flow as the home button, but the request is sent with the "place" type.
        findViewById(R.id.fav_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findViewById(R.id.pb).setVisibility(View.VISIBLE);
                slideLayout.setPanelState(PanelState.COLLAPSED);

                new ApiCreateFavorite(AddFavoriteLocationActivity.this).request(latLngAddress, "place", new Action()
                {
                    @Override
                    public void execute()
                    {
                        findViewById(R.id.fav_btn).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                new ErrorDialog(AddFavoriteLocationActivity.this, getResources().getString(R.string.favoritesPopup_title), getResources().getString(R.string.favoritesPopup_msgSuccess), getResources().getString(R.string.errorPopup_okAction), null, View.GONE).show();
                            }
                        });
                    }
                }, new TAction<String>()
                {
                    @Override
                    public void execute(String error)
                    {
                        findViewById(R.id.fav_btn).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                new ErrorDialog(AddFavoriteLocationActivity.this, getResources().getString(R.string.errorPopup_title), getResources().getString(R.string.favoritesPopup_msgError), getResources().getString(R.string.errorPopup_okAction), null).show();
                            }
                        });
                    }
                });
            }
        });
    }
}
