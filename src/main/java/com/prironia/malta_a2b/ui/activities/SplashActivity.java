/*
 * Runs the app's startup sequence. It applies the stored language, marks the token for refresh,
 * and fetches the API base info; if that fails, a blocking error dialog closes the app. Once the
 * base info is loaded, it starts a Remote Config fetch and asks the server whether this app
 * version is accepted. If the version is rejected, it shows a non-cancelable prompt that opens the
 * store. Otherwise, or if that check fails, it logs in when a password is stored, loads the user's
 * active reservations and parkings, and opens MainActivity, falling back to the no-user path on
 * any failure.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.AutoTelManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.serverapi.abs.OnFailMessage;
import com.prironia.malta_a2b.framework.serverapi.general.ApiGetApiBaseInfo;
import com.prironia.malta_a2b.framework.serverapi.general.ApiGetSystemParams;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiGetActiveDriverReservations;
import com.prironia.malta_a2b.framework.serverapi.users.ApiLoginService;
import com.prironia.malta_a2b.framework.utils.Log;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Locale;

public class SplashActivity extends Activity {

    /**
     * Set to true once the server's system-params check accepts this app version.
     */
    public boolean isValid = false;
    private FirebaseAuth auth;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is changed before setContentView so the splash layout inflates with the
        // chosen language's resources.
        checkLang();
        setContentView(R.layout.activity_splash);
        // Tells UserManager to refresh the token during this startup.
        UserManager.getInstance().setShouldRefreshToken(true);
        refreshBaseUrl();
    }

    /**
     * Only "iw" and "en" are accepted from the stored value or the device default; anything else
     * becomes "en". For example, a device default of "fr_FR" with nothing stored gives "en".
     */
    private void checkLang() {
        String display = "en";
        String _lang = Prefs.getString("app_lang", Locale.getDefault().toString());
        if (_lang.equals("iw") || _lang.equals("en")) {
            display = _lang;
        }

        Locale locale = new Locale(display);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        // The resolved code is written back, so later launches read "iw" or "en" directly.
        Prefs.putString("app_lang", display);

    }

    private void refreshBaseUrl() {
        // The base info must load first, because every later request in this class runs only after
        // its success callback.
        new ApiGetApiBaseInfo(this).request(new Action() {
            @Override
            public void execute() {
                loadSplash();
            }
        }, new TAction<String>() {

            @Override
            public void execute(String s) {
                // Posting on the logo view runs the dialog code on the UI thread.
                findViewById(R.id.splash_logo).post(new Runnable() {
                    @Override
                    public void run() {
                        ErrorDialog dlg = new ErrorDialog(SplashActivity.this, getResources().getString(R.string.errorPopup_title), getResources().getString(R.string.error_gatewayNotFound), getResources().getString(R.string.errorPopup_okAction), new Action() {
                            @Override
                            public void execute() {
                                finish();
                            }
                        });
                        // The dialog cannot be cancelled, so its OK action, which finishes the
                        // activity, is the way out.
                        dlg.setCancelable(false);
                        dlg.show();
                    }
                });
            }
        });
    }

    /**
     * Sets up Firebase Remote Config with developer mode turned on, then starts a fetch.
     */
    private void initFCM() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        fetchConfig();

    }

    public void fetchConfig() {
        long cacheExpiration = 3600; // 1 hour in seconds
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        // The FirebaseAuth instance is stored in a field and not used further in this method.
        auth = FirebaseAuth.getInstance();

        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Once the config is successfully fetched it must be activated before newly fetched
                        // values are returned.
                        mFirebaseRemoteConfig.activateFetched();
                        String deviceToken = FirebaseInstanceId.getInstance().getToken();
                        UserManager.getInstance().setDeviceToken(deviceToken);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        String s = "Error fetching config: " +
                                e.getMessage();
                        Log.w("SplashActivity", s);
                    }
                });
    }

    /**
     * The config fetch is started and not waited for; the system-params request runs at the same
     * time, and only its result decides the next screen.
     */
    public void loadSplash() {

        initFCM();
        getParams(new TAction<Boolean>() {

            @Override
            public void execute(Boolean _isValid) {

                // A null or false result means this app version is not accepted, and the update
                // prompt is shown instead of continuing.
                if (_isValid != null && _isValid) {
                    isValid = true;

                    findViewById(R.id.splash_logo).post(new Runnable() {
                        @Override
                        public void run() {
                            // An absent PASSWORD preference reads as "", which sends the user down
                            // the no-user path without trying to log in.
                            if (Prefs.getString("PASSWORD", "").isEmpty()) {

                                loadNoUser();

                            } else {
                                loadUser();
                            }
                        }
                    });

                } else {
                    findViewById(R.id.splash_logo).post(new Runnable() {
                        @Override
                        public void run() {
                            ErrorDialog dlg = new ErrorDialog(SplashActivity.this,
                                    getResources().getString(R.string.errorPopup_title),
                                    getResources().getString(R.string.error_versionControlMsg),
                                    getResources().getString(R.string.error_versionControlDownloadBtn)
                                    , new Action() {
                                @Override
                                public void execute() {
                                    String appPackageName = SplashActivity.this.getPackageName(); // getPackageName() from Context or Activity object
                                    // The market: URI opens the store app; if no app can handle
                                    // it, startActivity throws ActivityNotFoundException and the
                                    // store web page is opened instead.
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }

                                }
                            }).setDismissable(false);
                            // The prompt cannot be cancelled, so startup stops here; the button
                            // only opens the store page.
                            dlg.setCancelable(false);
                            dlg.show();

                        }
                    });

                }
            }
        }, new TAction<String>() {

            @Override
            public void execute(String s) {
                // If the version check request itself fails, startup continues exactly as it does
                // for an accepted version.
                findViewById(R.id.splash_logo).post(new Runnable() {
                    @Override
                    public void run() {
                        if (Prefs.getString("PASSWORD", "").isEmpty()) {

                            loadNoUser();

                        } else {
                            loadUser();
                        }
                    }
                });
            }
        });

    }

    private void getParams(final TAction<Boolean> onSuccess, final TAction<String> onFailureCode) {
        new ApiGetSystemParams(this).request(onSuccess, onFailureCode);
    }

    /**
     * Three stages run in order: log in, load the current user's active driver reservations, then
     * handle any active reservation. A failure at either network stage falls back to loadNoUser.
     */
    private void loadUser() {
        new ApiLoginService(this).request(new TAction<ArrayList<User>>() {
            @Override
            public void execute(ArrayList<User> users) {

                // This call runs inside the login success callback because it needs the current
                // user's driver id.
                new ApiGetActiveDriverReservations(SplashActivity.this).request(UserManager.getInstance().getCurrentUser().getDriverId(),
                        new TAction<ArrayList<Reservation>>() {
                            @Override
                            public void execute(ArrayList<Reservation> reservations) {
                                // The reservations must be stored on the user first, because
                                // getActiveReservationIfNeeded looks for the active one among
                                // them.
                                UserManager.getInstance().getCurrentUser().setReservations(reservations);
                                getActiveReservationIfNeeded();
                            }
                        }, new TAction<String>() {
                            @Override
                            public void execute(String s) {
                                loadNoUser();
                            }
                        });
            }
        }, new TAction<OnFailMessage>() {
            @Override
            public void execute(OnFailMessage onFailMessage) {
                loadNoUser();
            }
        });
    }

    /**
     * With an active reservation, it is reloaded first, then parkings are loaded, then
     * MainActivity opens; if the reload fails, the no-user path runs. Without one, parkings are
     * loaded and MainActivity opens. loadParkings is given only a success callback here.
     */
    private void getActiveReservationIfNeeded() {

        if (UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() != null) {

            UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().reloadReservation(new Action() {
                @Override
                public void execute() {
                    AutoTelManager.getInstance().loadParkings(new TAction<ArrayList<Object>>() {
                        @Override
                        public void execute(ArrayList<Object> objects) {
                            // The screen change is posted to the UI thread, and finish() removes
                            // the splash from the back stack.
                            findViewById(R.id.splash_logo).post(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                    finish();
                                }
                            });
                        }
                    });
                }
            }, new TAction<String>() {
                @Override
                public void execute(String s) {
                    loadNoUser();
                }
            });
        } else {
            AutoTelManager.getInstance().loadParkings(new TAction<ArrayList<Object>>() {
                @Override
                public void execute(ArrayList<Object> objects) {
                    findViewById(R.id.splash_logo).post(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();
                        }
                    });

                }
            });

        }


    }

    /**
     * After a 2000 ms delay, it opens MainActivity if the tutorial has been completed, or
     * onboarding otherwise; only the MainActivity branch finishes the splash here.
     */
    private void loadNoUser() {
        findViewById(R.id.splash_logo).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UserManager.getInstance().isAfterTutorial()) {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                } else {
                    OnBoardingActivity.start(SplashActivity.this);
                }
            }
        }, 2000);
    }


}
