/*
 * Runs the login screen: after local length checks on the id and password fields, it sends them to
 * the login service and then acts on the credential state of the returned current user. An active
 * user is stored in UserManager with the typed credentials. The driver state is then fetched,
 * followed by the active driver reservations, each step started from the previous step's callback.
 * Users whose registration is unfinished get either the registration link or a notice dialog
 * instead. The progress view R.id.pb is shown when the request starts and hidden on the ending
 * paths that update the UI; a successful login opened from the splash flow restarts SplashActivity
 * in a fresh task.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.models.offline.DriverState;
import com.prironia.malta_a2b.framework.serverapi.abs.OnFailMessage;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiGetActiveDriverReservations;
import com.prironia.malta_a2b.framework.serverapi.users.ApiGetDriverState;
import com.prironia.malta_a2b.framework.serverapi.users.ApiLoginService;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.dialogs.RegistrationNotCompleteDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableEditText;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;

public class LoginActivity extends Activity {
    /**
     * Intent extra key; when true, a completed login relaunches SplashActivity instead of only
     * closing this screen.
     */
    private static final String IS_FROM_SPLASH = "is_from_splash";

    private FontableEditText idEditText;
    private FontableEditText passwordEditText;
    private FontableTextView idEditTextError;
    private FontableTextView passwordEditTextError;
    private FontableTextView forgotMyPasswordBtn;
    private View signupBtn;
    private View loginBtn;
    /**
     * Read once in onCreate from the launching intent, where start or startFromSplash put it.
     */
    private boolean isFromSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        isFromSplash = getIntent().getBooleanExtra(IS_FROM_SPLASH, false);
        loadUi();
    }

    private void loadTest() {
        idEditText.setText("TEST_USER_ID");
        passwordEditText.setText("TEST_PASSWORD");
    }

    /**
     * Binds the views and wires the four buttons; only the login button talks to the server.
     */
    private void loadUi() {
        //find
        idEditText = (FontableEditText) findViewById(R.id.email_edit_text);
        idEditTextError = (FontableTextView) findViewById(R.id.email_edit_text_error);
        passwordEditText = (FontableEditText) findViewById(R.id.password_edit_text);
        passwordEditTextError = (FontableTextView) findViewById(R.id.password_edit_text_error);
        loginBtn = findViewById(R.id.login_btn);
        forgotMyPasswordBtn = (FontableTextView) findViewById(R.id.forgot_my_password_btn);
        signupBtn = findViewById(R.id.signup_btn);
        //on click
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Opens the signup page in an external viewer through ACTION_VIEW rather than inside the
        // app.
        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://signup.example"));
                startActivity(intent);
            }
        });
        forgotMyPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation also updates the error labels, so a press with invalid input shows
                // the hints and sends nothing.
                if (isFieldsValid()) {
                    findViewById(R.id.pb).setVisibility(View.VISIBLE);
                    new ApiLoginService(LoginActivity.this).request(idEditText.getText().toString(), passwordEditText.getText().toString(), new TAction<ArrayList<User>>() {
                        @Override
                        public void execute(final ArrayList<User> users) {
                            // Only the first matching credential state is acted on, checked in the
                            // order active, driver unfinished, member unfinished.
                            final User currentUser = UserManager.getInstance().getCurrentUser(users);
                            if (currentUser.isUserCredentialIdIsActive()) {
                                // Users and credentials are saved before loginUser because the
                                // follow-up requests read the current user from UserManager.
                                UserManager.getInstance().setUsers(users);
                                UserManager.getInstance().setUserCredential(idEditText.getText().toString(), passwordEditText.getText().toString());
                                loginUser();
                            } else if (currentUser.isUserCredentialIdIsDriverDidntFinishRegistration()) {
                                driverDidntFinishRegistration();
                            } else if (currentUser.isUserCredentialIdIsMemberDidntFinishRegistration()) {
                                memberDidntFinishRegistration(currentUser);
                            }
                        }
                    }, new TAction<OnFailMessage>() {
                        @Override
                        public void execute(final OnFailMessage onFailMessage) {
                            // The view work for a failure is posted to the UI thread with
                            // runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.pb).setVisibility(View.GONE);

                                    if (onFailMessage != null) {
                                        // Error id 403 is handled as an unfinished member
                                        // registration, with the message text opened as a URL; any
                                        // other id shows the message in an ErrorDialog, and a null
                                        // failure message only hides the progress view.
                                        if (onFailMessage.getErrorId() == 403) {
                                            memberDidntFinishRegistration(onFailMessage.getMessage());
                                        } else {
                                            new ErrorDialog(LoginActivity.this, onFailMessage.getMessage()).show();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts the post-login chain: driver state, then reservations, then closing the screen.
     */
    private void loginUser() {
        getDriverState();
    }

    private void getDriverState() {
        // A failed driver-state request does not stop the login: both callbacks go on to fetch
        // reservations, and the failure branch leaves the current user's driver state unchanged.
        new ApiGetDriverState(this).request(new TAction<DriverState>() {
            @Override
            public void execute(final DriverState driverState) {
                // loginBtn.post runs the runnable on the UI thread, so the user update and the
                // next request start from there.
                loginBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        UserManager.getInstance().getCurrentUser().setDriverState(driverState);
                        getGetActiveDriverReservations();
                    }
                });
            }
        }, new TAction<String>() {
            @Override
            public void execute(String errorMessage) {
                loginBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        getGetActiveDriverReservations();
                    }
                });
            }
        });
    }

    private void getGetActiveDriverReservations() {
        // Uses the driver id of the current user stored during login, so this must run only after
        // UserManager has the users.
        new ApiGetActiveDriverReservations(this).request(UserManager.getInstance().getCurrentUser().getDriverId(),
                new TAction<ArrayList<Reservation>>() {
                    @Override
                    public void execute(ArrayList<Reservation> reservations) {
                        // Reservations are stored on the current user before the post, and only
                        // the screen work runs on the UI thread.
                        UserManager.getInstance().getCurrentUser().setReservations(reservations);
                        loginBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.pb).setVisibility(View.GONE);
                                // From the splash flow, SplashActivity is relaunched with NEW_TASK
                                // | CLEAR_TASK so the old back stack is dropped; otherwise finish
                                // just returns to the caller.
                                if (isFromSplash) {
                                    Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                                finish();
                            }
                        });
                    }
                },
                new TAction<String>() {
                    @Override
                    public void execute(String onFailMessage) {
                        loginBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                // A reservations failure keeps the user on this screen with the
                                // gateway error, although UserManager already holds the logged-in
                                // users and credentials.
                                new ErrorDialog(LoginActivity.this, getResources().getString(R.string.error_gatewayNotFound)).show();
                                findViewById(R.id.pb).setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    /**
     * Overload for the 403 path: the server message itself is parsed as the registration URL.
     */
    private void memberDidntFinishRegistration(String link) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Chooses between opening the member's registration link and showing the notice dialog,
     * according to the user's two flags; if neither flag is set, only the progress view is hidden.
     */
    private void memberDidntFinishRegistration(final User currentUser) {
        // Needs both registration data and a link. Otherwise it shows the plain registration
        // notice, as for a driver.
        if (currentUser.getRegistrationData() == null ||
                currentUser.getRegistrationData().getLinkToRegistration() == null) {
            driverDidntFinishRegistration();
            return;
        }
        // Posted to the UI thread because this runs from the login success callback.
        loginBtn.post(new Runnable() {
            @Override
            public void run() {
                if (currentUser.needToOpenLinkToRegistration()) {
                    String linkToRegistration = currentUser.getRegistrationData().getLinkToRegistration();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkToRegistration));
                    startActivity(intent);
                } else if (currentUser.needToOpenUnRegisterPopup()) {
                    new RegistrationNotCompleteDialog(LoginActivity.this).show();
                }
                findViewById(R.id.pb).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides the progress view and shows RegistrationNotCompleteDialog, posted through loginBtn so
     * it runs on the UI thread when called from a network callback.
     */
    private void driverDidntFinishRegistration() {
        loginBtn.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.pb).setVisibility(View.GONE);
                new RegistrationNotCompleteDialog(LoginActivity.this).show();
            }
        });
    }


    /**
     * Checks lengths only: the id needs at least 9 characters and the password at least 5, because
     * lengths of 8 and 4 or less are rejected. For example, id "12345678" (8 characters) with
     * password "abcde" (5) marks only the id invalid, giving it the blue-stroke border and a
     * visible error label. Both fields are always evaluated, so both hints update on one press.
     */
    private boolean isFieldsValid() {
        boolean isInValidPhone = idEditText.getText().toString().length() <= 8;
        boolean isInValidPassword = passwordEditText.getText().toString().length() <= 4;
        idEditTextError.setVisibility(!isInValidPhone ? View.INVISIBLE : View.VISIBLE);
        idEditText.setBackgroundResource(isInValidPhone ? R.drawable.round_white_rect_blue_stroke : R.drawable.round_white_rect_grey_stroke);
        passwordEditTextError.setVisibility(!isInValidPassword ? View.INVISIBLE : View.VISIBLE);
        passwordEditText.setBackgroundResource(isInValidPassword ? R.drawable.round_white_rect_blue_stroke : R.drawable.round_white_rect_grey_stroke);
        if (isInValidPhone || isInValidPassword) {
            return false;
        }
        return true;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // IS_FROM_SPLASH is derived from the caller: it is true only when started from
        // SplashActivity or NewJoinersActivity, so a login begun from any other screen just closes
        // on success.
        intent.putExtra(IS_FROM_SPLASH, context instanceof SplashActivity || context instanceof NewJoinersActivity);
        context.startActivity(intent);
    }

    /**
     * Sets IS_FROM_SPLASH to true whatever type the context is.
     */
    public static void startFromSplash(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(IS_FROM_SPLASH, true);
        context.startActivity(intent);
    }
}
