/*
 * Shows the current driver's profile in three collapsible sections and lets the driver edit
 * address, email, phone and birth date, or change the password. onLoaded looks up the views, fills
 * them from the user held by UserManager, then requests the driver from the server and fills them
 * again when it answers. The activity's edit and save texts switch every section between a read
 * layout and an edit layout. Save writes the edits into the shared current user, sends that user
 * to the server, and on success refills the views and returns to read mode. Server callbacks are
 * posted to the main thread before any view is touched.
 */
package com.prironia.malta_a2b.ui.fragments.menu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.serverapi.users.ApiGetDriver;
import com.prironia.malta_a2b.framework.serverapi.users.ApiUpdateDriverService;
import com.prironia.malta_a2b.framework.serverapi.users.ApiUpdatePassword;
import com.prironia.malta_a2b.ui.customviews.DatePickerFragment;
import com.prironia.malta_a2b.ui.dialogs.ChangePasswordDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableEditText;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.prironia.malta_a2b.ui.fragments.abs.MainBaseFragment;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds references to views of its own layout and of the hosting activity; they are only valid
 * between initUi and the view's destruction, and each section pairs a read layout with an edit
 * layout.
 */
public class ProfileFragment extends MainBaseFragment {

    // personal details

    private LinearLayout personalDetailsBtn;
    /**
     * Arrow of the personal section: rotation 0 while collapsed, 90 when expanded, or -90 when the
     * UI is right to left.
     */
    private ImageView personalDetailsArrow;

    /**
     * Collapsible container of the personal section; its current visibility is the only open or
     * closed state the toggle listener reads.
     */
    private FrameLayout personalDetails;

    /**
     * Read-mode layout of the personal section; it is hidden exactly while
     * editPersonalDetailsLayout is shown.
     */
    private LinearLayout personalDetailsLayout;

    private FontableTextView addressTextView;
    private FontableTextView birthTextView;
    private FontableTextView emailTextView;
    /**
     * Shows the labelled email in read mode; emailTextView receives the same text but initData
     * always hides it.
     */
    private FontableTextView emailNewTextView;
    private FontableTextView phoneTextView;

    private LinearLayout editPersonalDetailsLayout;

    private FontableEditText addressEditText;
    /**
     * A plain text view rather than an input field: tapping it opens the date picker, and it only
     * displays the picked date as dd.MM.yyyy.
     */
    private FontableTextView birthEditText;
    private FontableEditText emailEditText;
    private FontableEditText phoneEditText;

    // credit details

    private LinearLayout creditDetailsBtn;
    private ImageView creditDetailsArrow;

    private FrameLayout creditDetails;

    private LinearLayout creditDetailsLayout;
    private FontableTextView creditTextView;

    private LinearLayout editCreditDetailsLayout;
    private FontableTextView editCreditBtn;

    // profile details

    private LinearLayout profileDetailsBtn;
    private ImageView profileDetailsArrow;

    private FrameLayout profileDetails;

    private LinearLayout profileDetailsLayout;
    private FontableTextView idTextView;
    /**
     * Never shows the real password, only its label followed by a fixed six-star mask.
     */
    private FontableTextView passwordTextView;

    private LinearLayout editProfileDetailsLayout;
    private FontableTextView idEditTextView;
    private FontableTextView emailNewEditTextView;
    private FontableTextView passwordEditTextView;

    /**
     * Shows the driver number through a formatted string resource.
     */
    private FontableTextView driverIdTextView;
    private FontableTextView editPasswordBtn;

    /**
     * Birth date picked in this session; it stays null until the picker returns. Save copies it
     * into the user only when it is non-null, so not using the picker keeps the stored birth date.
     */
    private Date selectedDate = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view; no
        // lookups happen here, they wait for onLoaded when getView() is set.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onLoaded() {
        // initUi must run before initData: initData writes into the view fields that initUi
        // assigns, and those fields are null before it runs.
        super.onLoaded();

        ((TextView) getActivity().findViewById(R.id.title_text)).setText(getResources().getString(R.string.myProfile_title));
        initUi();
        initData();

        // Created on the thread that calls onLoaded, so the request callbacks, whatever thread
        // they arrive on, post their view work back to it.
        final Handler handler = new Handler();

        // The success callback ignores the user it receives; initData rereads the current user
        // from UserManager, so the first fill shows the cached data and the second shows whatever
        // that user holds by then.
        new ApiGetDriver(getView().getContext()).request(UserManager.getInstance().getCurrentUser().getDriverId(), new TAction<User>() {
            @Override
            public void execute(User user) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }
        }, new TAction<String>() {
            @Override
            public void execute(final String errorMessage) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty server message is replaced with the gateway-not-found
                        // text; for example "" shows that resource and "Timeout" shows "Timeout".
                        Toast.makeText(getView().getContext(), errorMessage == null || errorMessage.isEmpty() ? getView().getContext().getResources().getString(R.string.error_gatewayNotFound) : errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });


    }

    /**
     * Fills the read views and prefills the edit views from the current user. Each optional field
     * is shown with its label only when present. When a field is absent, its read view is hidden
     * and its edit field keeps its old text. For example, the address "Main St" becomes the
     * address label, a space, then "Main St".
     */
    private void initData() {
        User currentUser = UserManager.getInstance().getCurrentUser();
        // Appending "" turns the driver id into a String for the format argument of the resource.
        driverIdTextView.setText(getView().getContext().getResources().getString(R.string.myProfile_driverNumber, currentUser.getDriverId() + ""));


        // The name view is set only when the layout contains one, so a layout without it is simply
        // skipped.
        if (getView() != null && getView().findViewById(R.id.name) != null) {
            ((TextView) getView().findViewById(R.id.name)).setText(currentUser.getFullName());
        }

        if (currentUser.getAddress() != null && !currentUser.getAddress().isEmpty()) {
            addressTextView.setText(getView().getContext().getResources().getString(R.string.myProfile_lblAddress) + " " + currentUser.getAddress());
            addressEditText.setText(currentUser.getAddress());

            addressTextView.setVisibility(View.VISIBLE);
        } else {
            addressTextView.setVisibility(View.GONE);
        }

        if (currentUser.getBirthDate() != null) {
            // Day, month and year with dots; 5 March 1990 becomes "05.03.1990", the same pattern
            // the date picker callback uses, so read and edit texts match.
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
            birthTextView.setText(getView().getContext().getResources().getString(R.string.myProfile_lblBirthdate) + " " + formatter.format(currentUser.getBirthDate()));
            birthEditText.setText(formatter.format(currentUser.getBirthDate()));

            birthTextView.setVisibility(View.VISIBLE);
        } else {
            birthTextView.setVisibility(View.GONE);
        }

        if (currentUser.getEmail() != null && !currentUser.getEmail().isEmpty()) {
            emailTextView.setText(getView().getContext().getResources().getString(R.string.myProfile_lblEmail) + " " + currentUser.getEmail());
            emailEditText.setText(currentUser.getEmail());

            // The plain email view is kept hidden; the email is displayed through emailNewTextView
            // and emailNewEditTextView, which carry the label too.
            emailTextView.setVisibility(View.GONE);

            emailNewTextView.setText(getView().getContext().getResources().getString(R.string.myProfile_lblEmail) + " " + currentUser.getEmail());
            emailNewEditTextView.setText(getView().getContext().getResources().getString(R.string.myProfile_lblEmail) + " " + currentUser.getEmail());

            emailNewTextView.setVisibility(View.VISIBLE);
        } else {
            emailTextView.setVisibility(View.GONE);
            emailNewTextView.setVisibility(View.GONE);
        }

        if (currentUser.getPhoneNumber() != null && !currentUser.getPhoneNumber().isEmpty()) {
            phoneTextView.setText(getView().getContext().getResources().getString(R.string.myProfile_lblPhoneNumber) + " " + currentUser.getPhoneNumber());
            phoneEditText.setText(currentUser.getPhoneNumber());

            phoneTextView.setVisibility(View.VISIBLE);
        } else {
            phoneTextView.setVisibility(View.GONE);
        }

        // No presence check here: string concatenation turns a null identity number into the text
        // "null".
        idTextView.setText(getView().getContext().getResources().getString(R.string.myProfile_lblId) + " " + currentUser.getIdentityNumber());
        idEditTextView.setText(getView().getContext().getResources().getString(R.string.myProfile_lblId) + " " + currentUser.getIdentityNumber());
    }

    /**
     * Looks up every view of this layout, adjusts the activity header, and attaches all listeners;
     * it relies on getView() and getActivity() being non-null.
     */
    private void initUi() {

        // personal details

        personalDetailsBtn = (LinearLayout) getView().findViewById(R.id.personal_details_btn);
        personalDetailsArrow = (ImageView) getView().findViewById(R.id.personal_details_arrow);
        personalDetails = (FrameLayout) getView().findViewById(R.id.personal_details);

        // read layout

        personalDetailsLayout = (LinearLayout) getView().findViewById(R.id.personal_details_layout);

        addressTextView = (FontableTextView) getView().findViewById(R.id.address_text_view);
        driverIdTextView = (FontableTextView) getView().findViewById(R.id.driver_id_text_view);
        birthTextView = (FontableTextView) getView().findViewById(R.id.birth_text_view);
        emailTextView = (FontableTextView) getView().findViewById(R.id.email_text_view);
        phoneTextView = (FontableTextView) getView().findViewById(R.id.phone_text_view);

        // edit layout

        editPersonalDetailsLayout = (LinearLayout) getView().findViewById(R.id.edit_personal_details_layout);

        addressEditText = (FontableEditText) getView().findViewById(R.id.address_edit_text);
        birthEditText = (FontableTextView) getView().findViewById(R.id.birth_edit_text);
        emailEditText = (FontableEditText) getView().findViewById(R.id.email_edit_text);
        phoneEditText = (FontableEditText) getView().findViewById(R.id.phone_edit_text);



        // credit details

        creditDetailsBtn = (LinearLayout) getView().findViewById(R.id.credit_details_btn);
        creditDetailsArrow = (ImageView) getView().findViewById(R.id.credit_details_arrow);
        creditDetails = (FrameLayout) getView().findViewById(R.id.credit_details);

        // read layout

        creditDetailsLayout = (LinearLayout) getView().findViewById(R.id.credit_details_layout);
        creditTextView = (FontableTextView) getView().findViewById(R.id.credit_text_view);

        // edit layout

        editCreditDetailsLayout = (LinearLayout) getView().findViewById(R.id.edit_credit_details_layout);
        editCreditBtn = (FontableTextView) getView().findViewById(R.id.edit_credit_btn);

        // profile details

        profileDetailsBtn = (LinearLayout) getView().findViewById(R.id.profile_details_btn);
        profileDetailsArrow = (ImageView) getView().findViewById(R.id.profile_details_arrow);
        profileDetails = (FrameLayout) getView().findViewById(R.id.profile_details);

        // read layout

        profileDetailsLayout = (LinearLayout) getView().findViewById(R.id.profile_details_layout);
        idTextView = (FontableTextView) getView().findViewById(R.id.id_text_view);
        passwordTextView = (FontableTextView) getView().findViewById(R.id.password_text_view);

        // edit layout

        editProfileDetailsLayout = (LinearLayout) getView().findViewById(R.id.edit_profile_details_layout);
        idEditTextView = (FontableTextView) getView().findViewById(R.id.id_edit_text_view);
        emailNewEditTextView = (FontableTextView) getView().findViewById(R.id.email_new_edit_text_view);
        emailNewTextView = (FontableTextView) getView().findViewById(R.id.email_new_text_view);
        passwordEditTextView = (FontableTextView) getView().findViewById(R.id.password_edit_text_view);
        editPasswordBtn = (FontableTextView) getView().findViewById(R.id.edit_password_btn);


        FrameLayout leftNotificationButton = (FrameLayout) getActivity().findViewById(R.id.left_notification_button_layout);
        // The left notification button of the activity is hidden while this screen is built.
        leftNotificationButton.setVisibility(View.GONE);

        ((TextView) getActivity().findViewById(R.id.edit_text)).setVisibility(View.VISIBLE);
        ((TextView) getActivity().findViewById(R.id.edit_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering edit mode flips all three read and edit pairs together, whether or not
                // each section is expanded, then swaps the activity's edit text for its save text.
                personalDetailsLayout.setVisibility(View.GONE);
                editPersonalDetailsLayout.setVisibility(View.VISIBLE);

                creditDetailsLayout.setVisibility(View.GONE);
                editCreditDetailsLayout.setVisibility(View.VISIBLE);

                profileDetailsLayout.setVisibility(View.GONE);
                editProfileDetailsLayout.setVisibility(View.VISIBLE);

                ((TextView) getActivity().findViewById(R.id.edit_text)).setVisibility(View.GONE);
                ((TextView) getActivity().findViewById(R.id.save_text)).setVisibility(View.VISIBLE);
            }
        });

        ((TextView) getActivity().findViewById(R.id.save_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The "pb_controller" broadcast carries a visibility extra; VISIBLE goes out here,
                // and both callbacks send GONE, so every save is followed by one matching hide.
                Intent showIntent = new Intent("pb_controller");
                showIntent.putExtra("visibility", View.VISIBLE);
                getView().getContext().sendBroadcast(showIntent);

                // The edits are written into the shared current user object before the request and
                // sent as its body. Address, email, phone and a picked birth date are copied here.
                User currentUser = UserManager.getInstance().getCurrentUser();
                // Field texts are copied as they are, so clearing a field stores an empty string,
                // which initData then treats as absent and hides.
                currentUser.setAddress(addressEditText.getText().toString());
                currentUser.setEmail(emailEditText.getText().toString());
                currentUser.setPhoneNumber(phoneEditText.getText().toString());
                if (selectedDate != null) {
                    currentUser.setBirthDate(selectedDate);
                }

                // The request takes the whole current user, including fields this screen cannot
                // edit; one of the two callbacks below is expected per request.
                new ApiUpdateDriverService(getView().getContext()).request(currentUser, new Action() {
                    @Override
                    public void execute() {
                        // Posted through the tapped save text, which stays with the activity when
                        // the user leaves this screen before the answer.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                // Refill before leaving edit mode so the read views already show
                                // the saved values, including hiding fields that were cleared.
                                initData();

                                Intent hideIntent = new Intent("pb_controller");
                                hideIntent.putExtra("visibility", View.GONE);
                                getView().getContext().sendBroadcast(hideIntent);

                                // The user has left this screen; the activity's texts are no longer
                                // its own.
                                if (getActivity() == null) {
                                    return;
                                }

                                // Mirror of the edit click: every read layout comes back, every
                                // edit layout is hidden, and edit replaces save in the activity
                                // header.
                                personalDetailsLayout.setVisibility(View.VISIBLE);
                                editPersonalDetailsLayout.setVisibility(View.GONE);

                                creditDetailsLayout.setVisibility(View.VISIBLE);
                                editCreditDetailsLayout.setVisibility(View.GONE);

                                profileDetailsLayout.setVisibility(View.VISIBLE);
                                editProfileDetailsLayout.setVisibility(View.GONE);

                                ((TextView) getActivity().findViewById(R.id.edit_text)).setVisibility(View.VISIBLE);
                                ((TextView) getActivity().findViewById(R.id.save_text)).setVisibility(View.GONE);

                                Toast.makeText(getView().getContext(), getView().getContext().getResources().getString(R.string.profile_success_saveChanges_msg), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(final String errorMessage) {

                        v.post(new Runnable() {
                            @Override
                            public void run() {

                                // On failure the screen stays in edit mode so the input can be
                                // retried, while the current user keeps the values written into it
                                // before the request.
                                Intent hideIntent = new Intent("pb_controller");
                                hideIntent.putExtra("visibility", View.GONE);
                                getView().getContext().sendBroadcast(hideIntent);

                                // Only null falls back to the generic save error; an empty message
                                // is shown as an empty toast, unlike the check in onLoaded.
                                Toast.makeText(getView().getContext(), errorMessage != null ? errorMessage : getView().getContext().getResources().getString(R.string.profile_error_saveChanges_msg), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        // Fixed mask set once; no code here reads the password to display it.
        passwordTextView.setText(getView().getContext().getResources().getString(R.string.myProfile_lblPassword)+ " ******");

        personalDetailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility of the container decides the direction: visible collapses and
                // resets the arrow, anything else expands it and turns the arrow by 90 degrees, or
                // -90 for right-to-left layout.
                if (personalDetails.getVisibility() == View.VISIBLE) {
                    personalDetails.setVisibility(View.GONE);
                    personalDetailsArrow.setRotation(0f);
                } else {
                    personalDetails.setVisibility(View.VISIBLE);
                    personalDetailsArrow.setRotation(UserManager.getInstance().isRtl() ? -90f : 90f);
                }
            }
        });

        creditDetailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the personal section, applied to the credit container and its
                // arrow.
                if (creditDetails.getVisibility() == View.VISIBLE) {
                    creditDetails.setVisibility(View.GONE);
                    creditDetailsArrow.setRotation(0f);
                } else {
                    creditDetails.setVisibility(View.VISIBLE);
                    creditDetailsArrow.setRotation(UserManager.getInstance().isRtl() ? -90f : 90f);
                }
            }
        });

        profileDetailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle again for the profile container; each section opens and closes
                // independently of the other two.
                if (profileDetails.getVisibility() == View.VISIBLE) {
                    profileDetails.setVisibility(View.GONE);
                    profileDetailsArrow.setRotation(0f);
                } else {
                    profileDetails.setVisibility(View.VISIBLE);
                    profileDetailsArrow.setRotation(UserManager.getInstance().isRtl() ? -90f : 90f);
                }
            }
        });

        editPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog passes the new password to this callback, which sends it right away;
                // success gives no visible feedback here.
                ChangePasswordDialog passwordDialog = new ChangePasswordDialog(getView().getContext(), new TAction<String>() {
                    @Override
                    public void execute(String newPassword) {
                       new ApiUpdatePassword(getView().getContext()).request(newPassword, new Action() {
                           @Override
                           public void execute() {

                           }
                       }, new TAction<String>() {
                           @Override
                           public void execute(String errorMessage) {
                               // The error is posted through the button so the toast is shown on
                               // the main thread; the server's message is ignored and the generic
                               // save error is always shown.
                               editPasswordBtn.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       Toast.makeText(getView().getContext(), getView().getContext().getResources().getString(R.string.profile_error_saveChanges_msg), Toast.LENGTH_SHORT).show();
                                   }
                               });

                           }
                       });
                    }
                });
                passwordDialog.show();
            }
        });

        birthEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Chooses the date this session picked, else the user's stored birth date, else
                // null.
                Date date = null;
                if (selectedDate != null) {
                    date = selectedDate;
                } else if (UserManager.getInstance().getCurrentUser().getBirthDate() != null) {
                    date = UserManager.getInstance().getCurrentUser().getBirthDate();
                }

                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setOnDateSelectAction(new TAction<Date>() {
                    @Override
                    public void execute(Date pickedDate) {
                        // The pick is kept only in selectedDate and in the text; the user object
                        // changes only when save is pressed.
                        selectedDate = pickedDate;
                        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
                        birthEditText.setText(formatter.format(selectedDate));
                    }
                });
                // Shown through the fragment manager under the tag "datepicker".
                datePickerFragment.show(getFragmentManager(), "datepicker");
            }
        });
    }

    @Override
    public void onDestroy() {
        // The edit and save texts belong to the activity, so they are hidden here to keep them
        // from staying on the next screen.
        super.onDestroy();

        ((TextView) getActivity().findViewById(R.id.edit_text)).setVisibility(View.GONE);
        ((TextView) getActivity().findViewById(R.id.save_text)).setVisibility(View.GONE);
    }
}
