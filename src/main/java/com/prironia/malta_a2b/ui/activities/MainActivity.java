/*
 * Hosts the main screen: a side drawer menu, a top bar, a reservation timer and a fragment
 * container that shows the map by default and can swap in profile, settings, drives, invitation or
 * contact screens. Menu clicks only store a pending action in onDrawerCloseAction; the drawer's
 * close callback runs it, so screens change after the drawer has closed. The fragment shown is
 * tracked by currentTag, which is also its FragmentManager tag, and menu highlights and timer
 * visibility are worked out from it. On resume the activity subscribes to the UserManager state
 * machine and reservation timer and refreshes the menu; on pause it stops and unsubscribes them.
 */
package com.prironia.malta_a2b.ui.activities;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.analytics.GoToMaltaAnalytics;
import com.prironia.malta_a2b.framework.managers.AutoTelManager;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.models.offline.DriverState;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiGetActiveDriverReservations;
import com.prironia.malta_a2b.ui.AutoTelStateMachine;
import com.prironia.malta_a2b.ui.adapters.DriversAdapter;
import com.prironia.malta_a2b.ui.customviews.ReservationTimer;
import com.prironia.malta_a2b.ui.customviews.TimerView;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.dialogs.ThanksForReportingDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.prironia.malta_a2b.ui.fontableviews.abs.CustomFontGenerator;
import com.prironia.malta_a2b.ui.fragments.abs.BaseFragment;
import com.prironia.malta_a2b.ui.fragments.abs.MainBaseFragment;
import com.prironia.malta_a2b.ui.fragments.menu.AutoTelMapFragment;
import com.prironia.malta_a2b.ui.fragments.menu.ContactUsFragment;
import com.prironia.malta_a2b.ui.fragments.menu.InvitationFragment;
import com.prironia.malta_a2b.ui.fragments.menu.MyDriversFragment;
import com.prironia.malta_a2b.ui.fragments.menu.ProfileFragment;
import com.prironia.malta_a2b.ui.fragments.menu.SettingsFragment;
import com.google.android.gms.maps.model.LatLng;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;

/**
 * Serves as the map fragment's listener, the reservation timer's listener and the state machine's
 * listener, so all three report straight into this activity and it updates the shared TimerView.
 */
public class MainActivity extends AutoTelActivity implements AutoTelMapFragment.OnAutoTelMapFragmentListener, ReservationTimer.ReservationTimerListener, AutoTelStateMachine.AutoTelStateMachineListener {

    // Request codes
    private static final int REQUEST_LOCATION = 142;
    /**
     * Matched in onActivityResult so that only a successful return from
     * DamageReportDetailsActivity switches the map to the in-drive view.
     */
    private static final int DAMAGE_REPORT_ACTIVITY_REQUEST_CODE = 12345;


    // Fragments Tags
    private static String TAG_MAP_FRAGMENT = "MAP";
    private static String TAG_MY_DRIVERS_FRAGMENT = "MY_DRIVERS";
    private static String TAG_SETTINGS_FRAGMENT = "SETTINGS";
    private static String TAG_PROFILE_FRAGMENT = "MY_PROFILE";
    private static String TAG_INVITATION_FRAGMENT = "INVITATION";
    /**
     * The contact screen is the one screen where the timer is hidden instead of shown; see
     * isCurrentFragmentIsContactUs.
     */
    private static String TAG_CONTACT_US_FRAGMENT = "CONTACT";



    // Drawer members
    private DrawerLayout menuDrawerLayout;
    /**
     * Pending work for the next drawer close; onDrawerClosed runs it once and then clears it, so a
     * later close does not repeat it.
     */
    private Action onDrawerCloseAction;


    // Drivers List members
    private ListView driverListView;
    /**
     * Created once by getFooterView and reused, so initDriversList can remove and re-add this same
     * instance on every menu refresh.
     */
    private View footerView;
    private ImageView menuArrow;
    private View menuLayout;


    // Timer members
    private TimerView timerView;


    private static final int MAP = 0;
    /**
     * Picks the branch in loadTopBar; while it equals MAP the notification button is shown and
     * opens NotificationsActivity.
     */
    private int screenMode = MAP;
    public static final String PB_CONTROLLER = "pb_controller";
    public static final String VISIBILITY = "visibility";
    /**
     * Set by the first back press on the map and reset 2000 ms later; a second press while it is
     * still true exits.
     */
    private boolean isBackPressed = false;
    /**
     * Set just before the damage report activity starts, so the next onResume shows the thanks
     * dialog once and then clears the flag.
     */
    private boolean isWaitingForDamageApprove = false;

    /**
     * When true, a tap on the timer over the map opens the in-drive view instead of the
     * reservation view, and the current session entry shows the options layout.
     */
    private boolean showLayoutOptionsOnMap = false;


    // Easter egg: hidden switch for using the GPS sensor
    private int locationBackDoorCounter = 0;

    // Fragments
    private String currentTag;

    /**
     * Wires the timer and menu first, then opens the map only if location permission is already
     * granted; otherwise the map is loaded later from onRequestPermissionsResult. Analytics are
     * sent in both cases, with or without a position.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // GPS sensor use starts switched on; the hidden switch set up in loadLocationBackDoor can
        // turn it off later.
        UserManager.getInstance().setUseWithGpsSensor(true);

        initTimerView();

        loadMenu();

        // hasLocationPermission also fires the permission request when it returns false, so this
        // check starts the request flow too.
        if (hasLocationPermission()) {
            sendOpenAppAnalytics(true);

            loadTopBar();
            setFragmentTransition(new AutoTelMapFragment(), TAG_MAP_FRAGMENT);
        } else {
            sendOpenAppAnalytics(false);
        }


        // The layout params object is changed in place, so the menu opens from the right edge when
        // the user's layout is right-to-left and from the left otherwise.
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) findViewById(R.id.menu_layout).getLayoutParams();

        layoutParams.gravity = UserManager.getInstance().isRtl() ? Gravity.RIGHT : Gravity.LEFT;
    }


    /**
     * The timer bar works as a shortcut: on the map it opens the reservation or in-drive view, and
     * on any other screen it first brings the map back.
     */
    private void initTimerView() {
        timerView = (TimerView) findViewById(R.id.timer);
        timerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast to AutoTelMapFragment is only reached after isMapShowing has confirmed
                // the current fragment is that type.
                if (isMapShowing()) {
                    if (showLayoutOptionsOnMap) {
                        ((AutoTelMapFragment) getCurrentFragment()).showInDriveStateView();
                    } else {
                        ((AutoTelMapFragment) getCurrentFragment()).showReservationView();
                    }
                } else {
                    setFragmentTransition(new AutoTelMapFragment(), TAG_MAP_FRAGMENT);
                }
                // The arrow is hidden after every tap, whichever branch ran, because the map is
                // now showing what the arrow pointed to.
                timerView.hideTimerArrow();
            }
        });

        timerView.hideTimerArrow();
    }

    /**
     * With permission, asks LocManager for a position and sends the open-app event from whichever
     * callback fires; without permission, sends it at once with no coordinates.
     */
    private void sendOpenAppAnalytics(boolean hasLocation) {
        if (hasLocation) {
            // The success callback passes the fix's latitude and longitude; the failure callback
            // falls back to the no-position event.
            LocManager.getInstance().getCurrentLatLng(this, new Handler(), new TAction<LatLng>() {
                @Override
                public void execute(LatLng latLng) {
                    sendAnalyticsWithLocation(true, latLng.latitude, latLng.longitude);
                }
            }, new Action() {
                @Override
                public void execute() {
                    sendAnalyticsWithLocation(false, null, null);
                }
            }, true);
        } else {
            sendAnalyticsWithLocation(false, null, null);
        }
    }

    /**
     * Empty strings stand in for a missing user id or position. For example, a logged-out user
     * with no fix sends id "", latitude "" and longitude "". With a position, the Double values
     * are turned into text with String.valueOf.
     */
    private void sendAnalyticsWithLocation(boolean hasPosition, Double latitude, Double longitude) {
        if (UserManager.getInstance().getCurrentUser() != null) {
            GoToMaltaAnalytics.AppOpenAnalytics(this, String.valueOf(UserManager.getInstance().getCurrentUser().getId()),
                    hasPosition ? String.valueOf(latitude) : "",
                    hasPosition ? String.valueOf(longitude) : "");
        } else {

            GoToMaltaAnalytics.AppOpenAnalytics(this, "",
                    hasPosition ? String.valueOf(latitude) : "",
                    hasPosition ? String.valueOf(longitude) : "");
        }
    }

    /**
     * Shows and wires the notification button on the map screen; in any other mode it hides the
     * button and removes its click listener.
     */
    private void loadTopBar() {


        if (screenMode == MAP) {
            findViewById(R.id.left_notification_button_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.left_notification_button_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, NotificationsActivity.class));
                }
            });
        } else {
            findViewById(R.id.left_notification_button_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.left_notification_button_layout).setOnClickListener(null);
        }
    }

    /**
     * Returns true only when the drawer existed and was open and a close was started;
     * onBackPressed uses the result to decide whether the press was used up. A close started here
     * leads to onDrawerClosed, which runs any pending onDrawerCloseAction.
     */
    public boolean closeDrawerIfNeeded() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(findViewById(R.id.menu_layout))) {
            drawer.closeDrawer(findViewById(R.id.menu_layout));
            return true;
        }

        return false;
    }

    /**
     * Binds every side menu view and click handler. Each navigation button only stores its work in
     * onDrawerCloseAction and closes the drawer; the work runs from onDrawerClosed. If the drawer
     * was already closed, closeDrawerIfNeeded does nothing and the action waits for the next
     * close.
     */
    public void loadMenu() {
        // Setup side menu
        // Setup options
        menuLayout = findViewById(R.id.menu_options_layout);
        driverListView = (ListView) findViewById(R.id.drivers_list_view);
        menuArrow = (ImageView) findViewById(R.id.switch_driver_arrow);

        // Tapping the user header swaps between the options list and the driver list and turns the
        // arrow 180 degrees to show which is open; it does nothing when no user is logged in.
        findViewById(R.id.current_user_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.getInstance().getCurrentUser() != null) {
                    if (driverListView.getVisibility() != View.VISIBLE) {
                        menuLayout.setVisibility(View.GONE);
                        driverListView.setVisibility(View.VISIBLE);
                        menuArrow.setRotation(180);
                    } else {
                        menuLayout.setVisibility(View.VISIBLE);
                        driverListView.setVisibility(View.GONE);
                        menuArrow.setRotation(0);
                    }
                }
            }
        });
        ImageView rightImageBtnView = (ImageView) findViewById(R.id.right_image_button);
        rightImageBtnView.setImageResource(R.drawable.icon_menu_blue);
        rightImageBtnView.setVisibility(View.VISIBLE);

        //Set drawer
        final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setScrollBarFadeDuration(100);
        // The drawer starts locked closed so it cannot be swiped open; it opens only from the menu
        // button, and onDrawerOpened unlocks it so it can be swiped shut.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mDrawerLayout.setFocusableInTouchMode(false);

        rightImageBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // the menu's own edge: left, or right in Hebrew (see onCreate)
                mDrawerLayout.openDrawer(findViewById(R.id.menu_layout));
            }
        });
        // Lock mode is toggled from open and close callbacks so that swiping works only while the
        // menu is open.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The pending action runs only once the close animation has finished, so the new
                // screen or activity appears after the menu is gone.
                if (onDrawerCloseAction != null) {
                    onDrawerCloseAction.execute();
                }

                onDrawerCloseAction = null;

                // Locking again on close restores the state set in loadMenu, so the closed drawer
                // cannot be swiped open.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // When the drawer starts settling while not
                // fully open, for example right after openDrawer, the highlights are refreshed to
                // match the current fragment.
                if (newState == DrawerLayout.STATE_SETTLING &&
                        mDrawerLayout != null &&
                        !mDrawerLayout.isDrawerOpen(findViewById(R.id.menu_layout))) {
                    refreshButtonsBgColors();
                }
            }
        });
        // Setup btn actions
        findViewById(R.id.map_screen_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Over the map this clears any open overlays; from another screen it builds a new
                // map fragment with the "from_clicked" flag set in its arguments. In both cases
                // the timer arrow is then shown.
                onDrawerCloseAction = new Action() {
                    @Override
                    public void execute() {
                        if (isMapShowing()) {
                            ((AutoTelMapFragment) getCurrentFragment()).hideAll();
                        } else {
                            // Create fragment
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("from_clicked", true);

                            AutoTelMapFragment autoTelMapFragment = new AutoTelMapFragment();
                            autoTelMapFragment.setArguments(bundle);

                            setFragmentTransition(autoTelMapFragment, TAG_MAP_FRAGMENT);
                        }

                        timerView.showTimerArrow();
                    }
                };

                closeDrawerIfNeeded();
            }
        });


        findViewById(R.id.contact_screen_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDrawerCloseAction = new Action() {
                    @Override
                    public void execute() {
                        setFragmentTransition(new ContactUsFragment(), TAG_CONTACT_US_FRAGMENT);
                    }
                };
                closeDrawerIfNeeded();
            }
        });
        findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDrawerCloseAction = new Action() {
                    @Override
                    public void execute() {
                        setFragmentTransition(new SettingsFragment(), TAG_SETTINGS_FRAGMENT);
                    }
                };
                closeDrawerIfNeeded();
            }
        });
        findViewById(R.id.my_profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDrawerCloseAction = new Action() {
                    @Override
                    public void execute() {
                        setFragmentTransition(new ProfileFragment(), TAG_PROFILE_FRAGMENT);
                    }
                };
                closeDrawerIfNeeded();
            }
        });
        findViewById(R.id.my_drives_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDrawerCloseAction = new Action() {
                    @Override
                    public void execute() {
                        setFragmentTransition(new MyDriversFragment(), TAG_MY_DRIVERS_FRAGMENT);
                    }
                };
                closeDrawerIfNeeded();
            }
        });


        findViewById(R.id.tutorial_screen_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDrawerCloseAction = new Action() {
                    @Override
                    public void execute() {
                        OnBoardingActivity.start(MainActivity.this);
                    }
                };
                closeDrawerIfNeeded();
            }
        });


        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDrawerCloseAction = new Action() {
                    @Override
                    public void execute() {
                        LoginActivity.startFromSplash(MainActivity.this);
                    }
                };
                closeDrawerIfNeeded();
            }
        });


        findViewById(R.id.invitation_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDrawerCloseAction = new Action() {
                    @Override
                    public void execute() {
                        setFragmentTransition(new InvitationFragment(), TAG_INVITATION_FRAGMENT);
                    }
                };
                closeDrawerIfNeeded();
            }
        });


        findViewById(R.id.current_session_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens whatever fits the driver state: over the map, state ids 1 and 2 show the
                // options layout or the current reservation, and ids 3 to 5 show the options
                // layout; away from the map it only brings the map back.
                onDrawerCloseAction = new Action() {
                    @Override
                    public void execute() {

                        if (isMapShowing()) {
                            closeDrawerIfNeeded();
                            // This reads the current user with no null check; the current session
                            // button is visible only when a user with an active reservation exists
                            // (see updateMenuButtonsVisibility).
                            DriverState driverState = UserManager.getInstance().getCurrentUser().getDriverState();

                            if (driverState != null) {
                                // State ids outside 1 to 5 match no case, so the map is left as it
                                // is.
                                switch (driverState.getDriverStateId()) {
                                    case 1:
                                    case 2:

                                        if (isShowLayoutOptionsOnMap()) {
                                            ((AutoTelMapFragment) getCurrentFragment()).showOrHideOptionsLayout(true);
                                        } else {
                                            ((AutoTelMapFragment) getCurrentFragment()).showCurrentReservation();
                                        }
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:

                                        ((AutoTelMapFragment) getCurrentFragment()).showOrHideOptionsLayout(true);
                                        break;
                                }

                            }

                        } else {
                            // Create fragment
                            setFragmentTransition(new AutoTelMapFragment(), TAG_MAP_FRAGMENT);
                        }

                        // The arrow is hidden after any of these branches because the session view
                        // is on screen or on its way.
                        timerView.hideTimerArrow();
                    }
                };

                closeDrawerIfNeeded();
            }
        });


        // Set version name
        String versionName = getString(R.string.sideMenu_version) + " 1.1.8 (13)" + ((AbstractServerApiConnector.getEnviroment().equals("STG")) ? "  STAGING" : "");

        ((TextView) findViewById(R.id.ver_name)).setText(versionName);
        // Load easter egg button
        loadLocationBackDoor();

        // Fills the menu for the current user once all views and listeners are bound.
        updateMenu();
    }


    /**
     * Refreshes the drivers list, which buttons show, and the highlights, in that order; it is
     * called on resume, after switching driver, after permission is granted, and on every state
     * machine event.
     */
    public void updateMenu() {
        initDriversList();

        updateMenuButtonsVisibility();

        refreshButtonsBgColors();
    }

    /**
     * Logged-in users see profile, settings, drives and invitation entries with their dividers;
     * logged-out users see only the login entry. The current session entry shows only when the
     * user has an active reservation.
     */
    private void updateMenuButtonsVisibility() {
        boolean isLogin = UserManager.getInstance().getCurrentUser() != null;

        findViewById(R.id.my_profile_btn).setVisibility(isLogin ? View.VISIBLE : View.GONE);
        findViewById(R.id.my_profile_div).setVisibility(isLogin ? View.VISIBLE : View.GONE);

        findViewById(R.id.settings_btn).setVisibility(isLogin ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_div).setVisibility(isLogin ? View.VISIBLE : View.GONE);

        findViewById(R.id.my_drives_div).setVisibility(isLogin ? View.VISIBLE : View.GONE);
        findViewById(R.id.my_drives_btn).setVisibility(isLogin ? View.VISIBLE : View.GONE);

        findViewById(R.id.invitation_btn).setVisibility(isLogin ? View.VISIBLE : View.GONE);
        findViewById(R.id.invitations_div).setVisibility(isLogin ? View.VISIBLE : View.GONE);

        findViewById(R.id.login_btn).setVisibility(isLogin ? View.GONE : View.VISIBLE);
        findViewById(R.id.login_btn_div).setVisibility(isLogin ? View.GONE : View.VISIBLE);

        // Set notifications btn visibility
        if (!isLogin) {
            findViewById(R.id.left_notification_button_layout).setVisibility(View.GONE);
        }

        // Short-circuit evaluation keeps getCurrentUser from being dereferenced when nobody is
        // logged in.
        boolean isCurrentSessionExists = (isLogin && UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() != null);
        findViewById(R.id.current_session_btn).setVisibility(isCurrentSessionExists ? View.VISIBLE : View.GONE);
        findViewById(R.id.current_session_btn_div).setVisibility(isCurrentSessionExists ? View.VISIBLE : View.GONE);

        if (isCurrentSessionExists) {

            // Driver state ids 1 and 2 get the current reservation label, and any other id keeps
            // the current trip label; for example id 3 shows the trip label.
            int driverStateId = UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId();
            String currentStateString = getResources().getString(R.string.sideMenu_currentTrip);
            currentStateString = driverStateId == 2 ||
                    driverStateId == 1 ? getResources().getString(R.string.sideMenu_currentReservation) :
                    currentStateString;

            ((TextView) findViewById(R.id.current_session_btn_text)).setText(currentStateString);

        }
    }

    /**
     * Highlights the menu entry for the screen on show with full white and a font index of 1, and
     * dims every other entry with the 80% white color and a font index of 0. It returns before
     * touching any view when no fragment is found.
     */
    private void refreshButtonsBgColors() {
        int textColorDisabled_FF = getResources().getColor(R.color.white_80);
        int textColorEnabled_FF = getResources().getColor(R.color.white);

        // getCurrentFragment returns null before the first fragment transaction has run or when no
        // tag is set, so nothing is highlighted then.
        if (getCurrentFragment() == null) {
            return;
        }

        ((FontableTextView) findViewById(R.id.my_drives_text)).setTextColor(getCurrentFragment() instanceof MyDriversFragment ? textColorEnabled_FF : textColorDisabled_FF);
        ((FontableTextView) findViewById(R.id.my_drives_text)).setFont(getCurrentFragment() instanceof MyDriversFragment ? 1 : 0);

        DrawableCompat.setTint(((ImageView) findViewById(R.id.my_drives_icon)).getDrawable(), getCurrentFragment() instanceof MyDriversFragment ? textColorEnabled_FF : textColorDisabled_FF);


        ((FontableTextView) findViewById(R.id.login_text)).setTextColor(textColorDisabled_FF);
        ((FontableTextView) findViewById(R.id.login_text)).setFont(0);
        // Login and tutorial always stay dim because they start other activities and never become
        // the current fragment.
        DrawableCompat.setTint(((ImageView) findViewById(R.id.login_icon)).getDrawable(), textColorDisabled_FF);


        ((FontableTextView) findViewById(R.id.tutorial_text)).setTextColor(textColorDisabled_FF);
        ((FontableTextView) findViewById(R.id.tutorial_text)).setFont(0);

        DrawableCompat.setTint(((ImageView) findViewById(R.id.tutorial_icon)).getDrawable(), textColorDisabled_FF);

        ((FontableTextView) findViewById(R.id.my_profile_text)).setTextColor(getCurrentFragment() instanceof ProfileFragment ? textColorEnabled_FF : textColorDisabled_FF);
        ((FontableTextView) findViewById(R.id.my_profile_text)).setFont(getCurrentFragment() instanceof ProfileFragment ? 1 : 0);
        DrawableCompat.setTint(((ImageView) findViewById(R.id.my_profile_icon)).getDrawable(), getCurrentFragment() instanceof ProfileFragment ? textColorEnabled_FF : textColorDisabled_FF);

        ((FontableTextView) findViewById(R.id.settings_text)).setTextColor(getCurrentFragment() instanceof SettingsFragment ? textColorEnabled_FF : textColorDisabled_FF);
        ((FontableTextView) findViewById(R.id.settings_text)).setFont(getCurrentFragment() instanceof SettingsFragment ? 1 : 0);
        DrawableCompat.setTint(((ImageView) findViewById(R.id.settings_icon)).getDrawable(), getCurrentFragment() instanceof SettingsFragment ? textColorEnabled_FF : textColorDisabled_FF);


        ((FontableTextView) findViewById(R.id.invitation_text)).setTextColor(getCurrentFragment() instanceof InvitationFragment ? textColorEnabled_FF : textColorDisabled_FF);
        ((FontableTextView) findViewById(R.id.invitation_text)).setFont(getCurrentFragment() instanceof InvitationFragment ? 1 : 0);
        DrawableCompat.setTint(((ImageView) findViewById(R.id.invitation_icon)).getDrawable(), getCurrentFragment() instanceof InvitationFragment ? textColorEnabled_FF : textColorDisabled_FF);


        ((FontableTextView) findViewById(R.id.contact_screen_text)).setTextColor(getCurrentFragment() instanceof ContactUsFragment ? textColorEnabled_FF : textColorDisabled_FF);
        ((FontableTextView) findViewById(R.id.contact_screen_text)).setFont(getCurrentFragment() instanceof ContactUsFragment ? 1 : 0);
        DrawableCompat.setTint(((ImageView) findViewById(R.id.contact_screen_icon)).getDrawable(), getCurrentFragment() instanceof ContactUsFragment ? textColorEnabled_FF : textColorDisabled_FF);


        ((FontableTextView) findViewById(R.id.map_screen_text)).setTextColor(getCurrentFragment() instanceof AutoTelMapFragment && !((AutoTelMapFragment) getCurrentFragment()).isShowingCurrentState() ? textColorEnabled_FF : textColorDisabled_FF);
        ((FontableTextView) findViewById(R.id.map_screen_text)).setFont(getCurrentFragment() instanceof AutoTelMapFragment && !((AutoTelMapFragment) getCurrentFragment()).isShowingCurrentState() ? 1 : 0);
        // The map entry and the current session entry split the map screen between them: the map
        // entry lights up when the map is not showing the current state, and the session entry
        // when it is.
        DrawableCompat.setTint(((ImageView) findViewById(R.id.map_screen_icon)).getDrawable(), getCurrentFragment() instanceof AutoTelMapFragment && !((AutoTelMapFragment) getCurrentFragment()).isShowingCurrentState() ? textColorEnabled_FF : textColorDisabled_FF);


        ((FontableTextView) findViewById(R.id.current_session_btn_text)).setTextColor(getCurrentFragment() instanceof AutoTelMapFragment && ((AutoTelMapFragment) getCurrentFragment()).isShowingCurrentState() ? textColorEnabled_FF : textColorDisabled_FF);
        ((FontableTextView) findViewById(R.id.current_session_btn_text)).setFont(getCurrentFragment() instanceof AutoTelMapFragment && ((AutoTelMapFragment) getCurrentFragment()).isShowingCurrentState() ? 1 : 0);
    }

    public void updateMenuActiveReservationTimer(String time) {
        ((TextView) findViewById(R.id.current_session_dur)).setText(time);
    }


    /**
     * Looks up the fragment registered under currentTag. It returns null when no tag is set yet or
     * the transaction adding that tag has not run yet, since FragmentManager finds a committed
     * fragment only after it executes.
     */
    private BaseFragment getCurrentFragment() {

        if (currentTag == null) return null;


        // Every fragment placed through setFragmentTransition is a MainBaseFragment, so the cast
        // to BaseFragment holds for anything found under these tags.
        Fragment mainFragment = getFragmentManager().findFragmentByTag(currentTag);

        BaseFragment baseFragment = null;
        if (mainFragment != null) {
            baseFragment = (BaseFragment) mainFragment;
        }

        return baseFragment;
    }

    /**
     * Unlike getCurrentFragment, this searches by the map tag no matter which screen is current,
     * and returns null when there is no map fragment.
     */
    @Nullable
    private AutoTelMapFragment getMapFragment() {
        Fragment mapFragment = getFragmentManager().findFragmentByTag(TAG_MAP_FRAGMENT);

        if (mapFragment instanceof AutoTelMapFragment) {
            return (AutoTelMapFragment) mapFragment;
        } else {
            return null;
        }
    }

    /**
     * True only when a fragment was found under currentTag and it is the map fragment; callers
     * rely on this before casting getCurrentFragment to AutoTelMapFragment.
     */
    private boolean isMapShowing() {
        return getCurrentFragment() != null && getCurrentFragment() instanceof AutoTelMapFragment;
    }

    /**
     * Rebuilds the driver switcher. Choosing the current user just closes the list. Choosing
     * another user makes them current, loads their active reservations, and on success refreshes
     * the menu and reopens the map; on failure it restores the previous user and shows an error.
     */
    private void initDriversList() {
        final View menuLayout = findViewById(R.id.menu_options_layout);
        final ListView listView = (ListView) findViewById(R.id.drivers_list_view);

        // The footer is removed before it is added so that repeated updateMenu calls leave exactly
        // one logout footer on the list.
        listView.removeFooterView(getFooterView());
        listView.addFooterView(getFooterView());
        listView.setAdapter(new DriversAdapter(this, new TAction<User>() {
            @Override
            public void execute(User selectedUser) {


                // Picking the user who is already current needs no server call; the list simply
                // folds back to the options menu.
                if (selectedUser.equals(UserManager.getInstance().getCurrentUser())) {

                    listView.setVisibility(View.GONE);
                    menuLayout.setVisibility(View.VISIBLE);
                    menuArrow.setRotation(0);

                } else {

                        // The current user is switched before the request, because the request
                        // reads the driver id from the current user. A failed request switches back.
                        final User previousUser = UserManager.getInstance().getCurrentUser();
                        UserManager.getInstance().setCurrentUser(selectedUser);

                        // The Handler is made on the thread that handled the click, and both
                        // callbacks post their view work through it, so the UI changes run on that
                        // thread whatever thread the callback arrives on.
                        final Handler handler = new Handler();
                        new ApiGetActiveDriverReservations(MainActivity.this).request(UserManager.getInstance().getCurrentUser().getDriverId(), new TAction<ArrayList<Reservation>>() {
                            @Override
                            public void execute(ArrayList<Reservation> reservations) {
                                // The reservations are stored on the user made current above,
                                // before the menu refresh reads them.
                                UserManager.getInstance().getCurrentUser().setReservations(reservations);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.setVisibility(View.GONE);
                                        menuLayout.setVisibility(View.VISIBLE);
                                        // Both outcomes hide the progress view, which PBReceiver
                                        // may have shown during the request.
                                        findViewById(R.id.test_pb).setVisibility(View.GONE);

                                        updateMenu();
                                        // update UI
                                        menuArrow.setRotation(0);

                                        closeDrawerIfNeeded();
                                        setFragmentTransition(new AutoTelMapFragment(), TAG_MAP_FRAGMENT);
                                    }
                                });


                            }
                        }, new TAction<String>() {
                            @Override
                            public void execute(String msg) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restoring the saved user undoes the early switch, so a
                                        // failed load leaves the menu on the driver who was active
                                        // before.
                                        UserManager.getInstance().setCurrentUser(previousUser);
                                        findViewById(R.id.test_pb).setVisibility(View.GONE);

                                        listView.setVisibility(View.GONE);
                                        menuLayout.setVisibility(View.VISIBLE);

                                        // update UI
                                        menuArrow.setRotation(0);
                                        // Show error dialog
                                        new ErrorDialog(MainActivity.this, getResources().getString(R.string.errorPopup_errorCreatingReservation)).show();
                                    }
                                });
                            }
                        });

                    }
            }
        }));

        initCurrentDriver();
    }

    /**
     * Creates the logout footer on first use and returns the same instance afterwards; tapping it
     * logs out.
     */
    private View getFooterView() {

        if (footerView == null) {
            footerView = getLayoutInflater().inflate(R.layout.footer_side_menu_driver, null);
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
        }

        return footerView;
    }

    /**
     * Clears both managers and then restarts at the splash screen in a fresh task.
     */
    private void logout() {
        UserManager.clear();
        AutoTelManager.clear();

        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so back
        // cannot return to this screen after logout.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The header greets a logged-in user by first name and shows the driver switch arrow; logged
     * out, it shows the welcome text and hides the arrow, so there is no list to open.
     */
    private void initCurrentDriver() {
        ImageView photoImageView = (ImageView) findViewById(R.id.current_user_image);
        FontableTextView textView = (FontableTextView) findViewById(R.id.current_user_name);

        if (UserManager.getInstance().getCurrentUser() != null) {
            textView.setText(getResources().getString(R.string.sideMenu_hi) + " " + UserManager.getInstance().getCurrentUser().getFirstName() + "!");
            menuArrow.setVisibility(View.VISIBLE);
        } else {
            textView.setText(getResources().getString(R.string.sideMenu_welcome));
            menuArrow.setVisibility(View.GONE);
        }
    }


    /**
     * Back is handled in this order: close an open drawer, let the current fragment use it, return
     * to the map from any other screen, and on the map ask for a second press before exiting.
     */
    @Override
    public void onBackPressed() {

        if (!closeDrawerIfNeeded()) {


            // With no fragment under currentTag, for example before location permission loads the
            // map, the default back behavior runs.
            BaseFragment mainFragment = (BaseFragment) getFragmentManager().findFragmentByTag(currentTag);

            if (mainFragment == null) {
                super.onBackPressed();
                return;
            }


            // A fragment that returns true from its own onBackPressed has used up the press, so
            // the activity does nothing further.
            if (!mainFragment.onBackPressed()) {

                if (!(mainFragment instanceof AutoTelMapFragment)) {

                    setFragmentTransition(new AutoTelMapFragment(), TAG_MAP_FRAGMENT);
                } else {
                    pressBackAction();
                }
            }
        }
    }


    /**
     * Switches the main container to a new fragment. currentTag is updated first so that the timer
     * and top bar checks that follow already see the new screen, even though the commit runs
     * later.
     */
    private void setFragmentTransition(MainBaseFragment fragment, String tag) {
        this.currentTag = tag;

        changeTimerViewVisibilityByCurrentFragment();

        setTopBarButtonVisibility(tag);

        FragmentTransaction fragmentTransition = this.getFragmentManager().beginTransaction();

        // replace removes whatever fragment is in the container and registers the new one under
        // this tag, which is what getCurrentFragment and getMapFragment search for.
        fragmentTransition.replace(R.id.main_act_container, fragment, tag);

        // commit only schedules the transaction, so a lookup by tag right after this call can
        // still return the previous fragment.
        fragmentTransition.commit();

        // Runs after setTopBarButtonVisibility, so the notification button ends up visible after
        // every screen change whatever loadTopBar set.
        findViewById(R.id.left_image_button).setVisibility(View.GONE);
        findViewById(R.id.left_notification_button_layout).setVisibility(View.VISIBLE);
    }


    /**
     * Returns null when nobody is logged in as well as when the user has no active reservation.
     */
    private Reservation getCurrentReservation() {
        if (UserManager.getInstance().getCurrentUser() != null) {
            return UserManager.getInstance().getCurrentUser().getCurrentActiveReservation();
        }

        return null;
    }

    /**
     * The map screen's top bar is left as it is; any other tag hides the left image button and
     * reapplies loadTopBar.
     */
    private void setTopBarButtonVisibility(String tag) {
        if (!tag.equals(TAG_MAP_FRAGMENT)) {
            findViewById(R.id.left_image_button).setVisibility(View.GONE);

            loadTopBar();


        }
    }

    /**
     * This only ever shows or hides the timer when a reservation exists; without one it returns
     * early and leaves the timer unchanged.
     */
    private void changeTimerViewVisibilityByCurrentFragment() {

        if (getCurrentReservation() == null) return;

        Reservation.ReservationExpirationTimeState state = getCurrentReservation().getExpirationTimeState();


        // The timer applies while the driver is driving or while the reservation is in one of the
        // four listed expiration states; in any other state nothing here changes.
        if (UserManager.getInstance().getCurrentUser().getDriverState().isStateDriving() || state == Reservation.ReservationExpirationTimeState.STATE_NORMAL || state == Reservation.ReservationExpirationTimeState.STATE_EXTRA_TIME || state == Reservation.ReservationExpirationTimeState.STATE_TIME_ABOUT_TO_RUN_OUT || state == Reservation.ReservationExpirationTimeState.STATE_ABOUT_TO_CANCEL) {
            if (isCurrentFragmentIsContactUs()) {
                timerView.hideTimerView();
            } else {
                // The arrow points back to the map, so it is shown only when a screen other than
                // the map is opening.
                if (!currentTag.equals(TAG_MAP_FRAGMENT)) {
                    timerView.showTimerArrow();
                }
                timerView.showTimerView();
            }
        }
    }

    /**
     * Returns true only when both coarse and fine location are granted. If either is missing it
     * requests both and returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    public boolean hasLocationPermission() {

        int checkCoarseLocPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int checkFineLocPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);


        if (checkCoarseLocPermission != PackageManager.PERMISSION_GRANTED) {


            requestLocationPermissions();

            // here there is no location permission

            return false;


        } else if (checkFineLocPermission != PackageManager.PERMISSION_GRANTED) {


            requestLocationPermissions();

            // here there is no location permission

            return false;


        }

        return true;

    }

    private void requestLocationPermissions() {

        // Both permissions are requested together under REQUEST_LOCATION, so grantResults[0] in
        // the result handler is the coarse location answer.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }

    /**
     * A grant finishes the startup that onCreate skipped: the top bar, the map fragment and a menu
     * refresh. A denial shows an error dialog whose action asks again. Empty result arrays, which
     * mean the request was cancelled, do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadTopBar();
                    setFragmentTransition(new AutoTelMapFragment(), TAG_MAP_FRAGMENT);
                    updateMenu();

                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // The dialog's action requests the permissions again, so a denial leads to
                    // another prompt each time the dialog action runs.
                    new ErrorDialog(this, getResources().getString(R.string.locationPopup_msg), new Action() {
                        @Override
                        public void execute() {
                            requestLocationPermissions();
                        }
                    }).show();

                }
            }
        }
    }


    /**
     * Exits only on a second back press within 2000 ms. The first press sets the flag and shows a
     * toast; for example, presses 1.5 s apart exit, and presses 2.5 s apart just show the toast
     * again.
     */
    public void pressBackAction() {
        if (isBackPressed) {
            super.onBackPressed();
        } else {
            // The flag is set before the reset is scheduled, so the 2000 ms window starts at the
            // first press.
            isBackPressed = true;
            Toast.makeText(this, "Press back to exit", Toast.LENGTH_SHORT).show();

            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBackPressed = false;

                }
            }, 2000);

        }
    }

    /**
     * Lets broadcasts with the PB_CONTROLLER action set the progress view's visibility through the
     * VISIBILITY int extra, using View constants such as VISIBLE or GONE.
     */
    public class PBReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(VISIBILITY)) {
                // The GONE default is never used because hasExtra was checked first; a broadcast
                // without the extra is ignored.
                int visibility = intent.getIntExtra(VISIBILITY, View.GONE);
                findViewById(R.id.test_pb).setVisibility(visibility);
            }

        }
    }

    /**
     * A single receiver instance is kept so that the object registered in onResume is the same one
     * unregistered in onPause.
     */
    PBReceiver pbReceiver = new PBReceiver();

    /**
     * Re-registers the progress receiver, refreshes the menu for any user change made while
     * paused, shows a pending damage thanks dialog once, and resumes the state machine and timer
     * that onPause stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PB_CONTROLLER);

        // Registered here and unregistered in onPause; Android throws IllegalArgumentException
        // when a receiver that is not registered is unregistered, so these two calls must stay
        // paired.
        registerReceiver(pbReceiver, intentFilter);

        updateMenu();

        // The flag is cleared right after the dialog is shown so that later resumes do not show it
        // again.
        if (isWaitingForDamageApprove) {
            new ThanksForReportingDialog(this).show();
            isWaitingForDamageApprove = false;
        }


        // The listener is added before the machine starts so that the first state event already
        // reaches this activity.
        UserManager.getInstance().stateMachineAddListener(MainActivity.this);
        UserManager.getInstance().startStateMachine();

        initTimer();
    }

    /**
     * Listens for timer events only when a user is logged in, and starts the timer only when that
     * user has an active reservation.
     */
    private void initTimer() {
        if (UserManager.getInstance().getCurrentUser() != null) {

            UserManager.getInstance().reservationTimerAddListener(this);


            if (UserManager.getInstance().getCurrentUser().hasActiveReservation()) {
                UserManager.getInstance().startReservationTimer();
            }

        }
    }

    /**
     * Undoes onResume: the receiver is unregistered, the state machine is stopped before its
     * listener is removed, and the timer is stopped before its listener is removed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(pbReceiver);


        // Stopping first means the machine has no further events to send once this activity is no
        // longer listening.
        UserManager.getInstance().stopStateMachine();
        UserManager.getInstance().stateMachineRemoveListener(this);

        UserManager.getInstance().stopReservationTimer();
        UserManager.getInstance().reservationTimerRemoveListener(this);
    }

    /**
     * Lets other code trigger the timer's click handler, which opens the reservation or in-drive
     * view on the map or brings the map back, as set up in initTimerView.
     */
    public void performTimerViewClick() {
        if (timerView != null) {
            timerView.performClick();
        }
    }


    /**
     * Required by the state machine listener interface; driving changes are handled by
     * onAutoTelStateMachineStateDriving instead.
     */
    @Override
    public void onDriverStateChange(boolean isDriving) {
    }


    /**
     * Compares currentTag directly, so it expects a fragment transition to have set a tag already.
     */
    private boolean isCurrentFragmentIsContactUs() {
        return currentTag.equals(TAG_CONTACT_US_FRAGMENT);
    }

    public void setIsWaitingForDamageApprove(boolean isWaitingForDamageApprove) {
        this.isWaitingForDamageApprove = isWaitingForDamageApprove;
    }

    public boolean isShowLayoutOptionsOnMap() {
        return showLayoutOptionsOnMap;
    }

    public void setShowLayoutOptionsOnMap(boolean showLayoutOptionsOnMap) {
        this.showLayoutOptionsOnMap = showLayoutOptionsOnMap;
    }

    /**
     * Each tap on the version text adds one to the counter, and the tenth tap reveals a switch
     * that is initially checked and controls GPS sensor use.
     */
    private void loadLocationBackDoor() {
        findViewById(R.id.ver_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationBackDoorCounter++;


                // The test is for exactly 10, so the switch is revealed on the tenth tap only;
                // later taps push the counter past 10 and change nothing more.
                if (locationBackDoorCounter == 10) {
                    findViewById(R.id.location_back_door).setVisibility(View.VISIBLE);
                    ((Switch) findViewById(R.id.location_back_door_switch)).setChecked(true);
                }
            }
        });

        ((Switch) findViewById(R.id.location_back_door_switch)).setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Setting the switch checked on the tenth tap fires this listener too, re-applying
                // true, the value onCreate already set.
                UserManager.getInstance().setUseWithGpsSensor(isChecked);
            }
        });
    }

    /**
     * Both flags are set before the report screen opens, so the return path can show the in-drive
     * view and the next onResume shows the thanks dialog.
     */
    public void startDamageReportDetailsActivity() {


        setIsWaitingForDamageApprove(true);
        setShowLayoutOptionsOnMap(true);

        Intent intent = new Intent(this, DamageReportDetailsActivity.class);
        startActivityForResult(intent, DAMAGE_REPORT_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Only a RESULT_OK answer carrying the damage report request code reaches the map handling;
     * other results are passed to the superclass alone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request it is that we're responding to
        if (resultCode == RESULT_OK && requestCode == DAMAGE_REPORT_ACTIVITY_REQUEST_CODE) {
            // isMapShowing confirms the current fragment is the map, which is the fragment
            // getMapFragment finds by the map tag.
            if (isMapShowing()) {
                getMapFragment().showInDriveStateView();
            }
        }
    }


    /**
     * With the state unknown, the timer is stopped and hidden, and the menu is refreshed so
     * session entries follow the new state.
     */
    @Override
    public void onAutoTelStateMachineStateUnknown() {

        Log.d("AutoTelStateMachine", "MainActivity -- onAutoTelStateMachineStateUnknown");

        // View.post runs the block on the UI thread, which the timer and menu view changes need
        // whatever thread the state machine reports from.
        timerView.post(new Runnable() {
            @Override
            public void run() {
                UserManager.getInstance().stopReservationTimer();
                timerView.hideTimerView();

                updateMenu();
            }
        });
    }

    /**
     * Starts the timer and shows it, except on the contact screen where it stays hidden, then
     * refreshes the menu labels and entries.
     */
    @Override
    public void onAutoTelStateMachineStateReservation() {

        Log.d("AutoTelStateMachine", "MainActivity -- onAutoTelStateMachineStateReservation");

        timerView.post(new Runnable() {
            @Override
            public void run() {
                UserManager.getInstance().startReservationTimer();
                if (isCurrentFragmentIsContactUs()) {
                    timerView.hideTimerView();
                } else {
                    timerView.showTimerView();
                }

                updateMenu();
            }
        });
    }

    /**
     * Does the same work as the reservation state; the menu refresh changes the current session
     * label based on the driver state id.
     */
    @Override
    public void onAutoTelStateMachineStateDriving() {

        Log.d("AutoTelStateMachine", "MainActivity -- onAutoTelStateMachineStateDriving");

        timerView.post(new Runnable() {
            @Override
            public void run() {
                UserManager.getInstance().startReservationTimer();
                if (isCurrentFragmentIsContactUs()) {
                    timerView.hideTimerView();
                } else {
                    timerView.showTimerView();
                }

                updateMenu();
            }
        });
    }


    /**
     * timerText is a string resource id, or -1 for no text; bgColor is a color resource id
     * resolved here; fontTypeIndex selects the typeface through CustomFontGenerator. The timer is
     * then shown, or hidden on the contact screen.
     */
    @Override
    public void onTimerStateChanged(int timerText, int bgColor, int fontTypeIndex) {

        Log.d("ReservationTimer", "MainActivity -- onTimerStateChanged -- fontTypeIndex : " + fontTypeIndex);

        // -1 is checked before getString, since it is not a resource id and passing it would fail
        // the lookup.
        if (timerText == -1) {
            Log.d("ReservationTimer", "MainActivity -- onTimerStateChanged -- timerText : " + -1);
            timerView.setTimerStateText("");
        } else {
            Log.d("ReservationTimer", "MainActivity -- onTimerStateChanged -- timerText : " + getString(timerText));
            timerView.setTimerStateText(getString(timerText));
        }
        timerView.setTimerViewColor(getResources().getColor(bgColor));
        timerView.setTimerViewTypeface(CustomFontGenerator.getFont(fontTypeIndex, this));
        if (isCurrentFragmentIsContactUs()) {
            timerView.hideTimerView();
        } else {
            timerView.showTimerView();
        }

    }

    /**
     * Copies the already formatted clock text into the timer.
     */
    @Override
    public void onTimerUpdateClock(String timeClock) {
        Log.d("ReservationTimer", "MainActivity -- onTimerUpdateClock");
        timerView.setTimerClockText(timeClock);
    }

    /**
     * When the reservation time runs out the timer is hidden; it is shown again by the next state
     * or timer event.
     */
    @Override
    public void onTimerTimeOut() {
        Log.d("ReservationTimer", "MainActivity -- onTimerTimeOut");
        timerView.hideTimerView();
    }

    /**
     * After the bottom panel collapses the arrow is shown, unless the options layout is set to
     * appear over the map.
     */
    @Override
    public void onSlidingBottomViewCollapsed() {

        if (isShowLayoutOptionsOnMap()) {
            timerView.hideTimerArrow();
        } else {
            timerView.showTimerArrow();
        }
    }

    /**
     * The arrow and the car options layout are never shown together: showing the options hides the
     * arrow, and hiding them brings it back.
     */
    @Override
    public void onCarOptionsLayoutChangeVisibility(boolean isVisible) {
        if (isVisible) {
            timerView.hideTimerArrow();
        } else {
            timerView.showTimerArrow();
        }
    }

    /**
     * Arrival switches later timer taps and session clicks to the in-drive options layout.
     */
    @Override
    public void isArrived() {
        Log.d("ReservationTimer", "MainActivity -- stopTimer");
        setShowLayoutOptionsOnMap(true);
    }

    /**
     * Starts the shared timer and shows it without the arrow, because the caller is already on the
     * map.
     */
    @Override
    public void startTimer() {
        Log.d("ReservationTimer", "MainActivity -- startTimer");

        UserManager.getInstance().startReservationTimer();
        timerView.showTimerView();
        timerView.hideTimerArrow();
    }

    /**
     * Stops the shared timer and hides its view; onResume or the next state machine event can
     * start it again.
     */
    @Override
    public void stopTimer() {
        Log.d("ReservationTimer", "MainActivity -- stopTimer");
        UserManager.getInstance().stopReservationTimer();
        timerView.hideTimerView();
    }
}
