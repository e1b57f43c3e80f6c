/*
 * Shows and edits the current driver's account settings: three mail-notification switches, a loss
 * damage waiver opt-in, and the displayed app language. onLoaded wires the views in initUi, fills
 * them from the user held by UserManager in loadData, then asks the server for the driver in
 * reloadUser, which calls loadData again on success. Each row click and the waiver confirmation
 * copy the on-screen switch states into that shared User object and send it through
 * ApiUpdateDriverService. The switches are therefore the values every server update is built from.
 */
package com.prironia.malta_a2b.ui.fragments.menu;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.serverapi.users.ApiGetDriver;
import com.prironia.malta_a2b.framework.serverapi.users.ApiUpdateDriverService;
import com.prironia.malta_a2b.ui.dialogs.AreYouSureDialog;
import com.prironia.malta_a2b.ui.dialogs.PickLangDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.prironia.malta_a2b.ui.fragments.abs.MainBaseFragment;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Locale;

public class SettingsFragment extends MainBaseFragment {

    private FontableTextView selfInsuranceTextView;
    private LinearLayout addSelfInsurance;
    private LinearLayout langSelectorLayout;
    private LinearLayout distUnitSelector;
    private FontableTextView currentLangTextView;
    private FontableTextView currentDistUnitTextView;
    /**
     * Views are looked up once in initUi. Each *Layout row is the click target, and its paired
     * SwitchCompat only holds and shows the state.
     */
    private LinearLayout newsletterToMailLayout;
    private SwitchCompat newsletterToMailSwitch;
    private LinearLayout receiptToMailLayout;
    private SwitchCompat receiptToMailSwitch;
    private LinearLayout monthlyReceiptToMailLayout;
    private SwitchCompat monthlyReceiptToMailSwitch;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }


    /**
     * Order matters here. initUi must run before loadData, which reads the fields it assigns.
     * reloadUser runs last, so its asynchronous result refreshes the screen after the local values
     * are shown.
     */
    @Override
    public void onLoaded() {
        super.onLoaded();
        ((TextView)getActivity().findViewById(R.id.title_text)).setText(getResources().getString(R.string.settings_title));

        initUi();
        loadData();
        reloadUser();
    }

    private void initUi(){
        selfInsuranceTextView = (FontableTextView)getView().findViewById(R.id.self_insurance_text_view);
        addSelfInsurance = (LinearLayout)getView().findViewById(R.id.add_self_insurance);
        langSelectorLayout = (LinearLayout)getView().findViewById(R.id.lang_selector_layout);
        currentLangTextView = (FontableTextView)getView().findViewById(R.id.current_lang_text_view);
        distUnitSelector = (LinearLayout)getView().findViewById(R.id.dist_unit_selector);
        currentDistUnitTextView = (FontableTextView)getView().findViewById(R.id.current_dist_unit_text_view);
        receiptToMailLayout = (LinearLayout)getView().findViewById(R.id.receipt_to_mail_layout);
        receiptToMailSwitch = (SwitchCompat)getView().findViewById(R.id.recieptEmailSwitch);
        monthlyReceiptToMailLayout = (LinearLayout)getView().findViewById(R.id.montly_receipt_to_mail_layout);
        monthlyReceiptToMailSwitch = (SwitchCompat)getView().findViewById(R.id.montlyRecieptEmailSwitch);
        newsletterToMailLayout = (LinearLayout)getView().findViewById(R.id.news_to_mail_layout);
        newsletterToMailSwitch = (SwitchCompat)getView().findViewById(R.id.newsToEmailSwitch);

        newsletterToMailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole row toggles the switch. updateServer then reads all three switches, so
                // each click sends the complete notification state, not just the one that changed.
                newsletterToMailSwitch.setChecked(!newsletterToMailSwitch.isChecked());
                updateServer();
            }
        });

        receiptToMailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receiptToMailSwitch.setChecked(!receiptToMailSwitch.isChecked());
                updateServer();
            }
        });

        monthlyReceiptToMailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthlyReceiptToMailSwitch.setChecked(!monthlyReceiptToMailSwitch.isChecked());
                updateServer();
            }
        });

        addSelfInsurance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read at click time and captured for the dialog callback. On
                // confirmation the waiver is set true and updateServer sends it with the current
                // switch values. loadData then swaps the add row for the waiver text.
                final User user = UserManager.getInstance().getCurrentUser();
                new AreYouSureDialog(getView().getContext(), new Action() {
                    @Override
                    public void execute() {
                        user.setLossDamageWaiver(true);
                        updateServer();
                        loadData();
                    }
                }).show();
            }
        });

        langSelectorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PickLangDialog(getView().getContext()).show();
            }
        });
    }

    /**
     * Mutates the shared current User in place before the request, so the local object reflects
     * the switches whether or not the request succeeds. Only the failure callback does anything
     * visible, a short toast.
     */
    private void updateServer(){
        User user = UserManager.getInstance().getCurrentUser();
        user.setMailNotificationAdvertisement(newsletterToMailSwitch.isChecked());
        user.setMailNotificationReceipt(receiptToMailSwitch.isChecked());
        user.setMailNotificationInvoice(monthlyReceiptToMailSwitch.isChecked());

        // A Handler created with no arguments binds to the calling thread's Looper. From the click
        // handlers that is the UI thread, so the toast is shown there even if the API calls back
        // on another thread.
        final Handler handler = new Handler();

        new ApiUpdateDriverService(getView().getContext()).requestFromSettings(user
                , new Action() {
                    @Override
                    public void execute() {

                    }
                }
                , new TAction<String>() {
                    @Override
                    public void execute(String t) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getView().getContext(),getView().getContext().getResources().getString(R.string.error_gatewayNotFound),Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * Fetches the driver by the current user's driver id. On success it posts loadData to the UI
     * thread, and loadData re-reads the user from UserManager rather than using the returned User
     * t. Failures are ignored, leaving the locally loaded values on screen.
     */
    private void reloadUser() {
        final Handler handler = new Handler();
        new ApiGetDriver(getView().getContext()).request(UserManager.getInstance().getCurrentUser().getDriverId()
                , new TAction<User>() {
                    @Override
                    public void execute(User t) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadData();
                            }
                        });
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String t) {

                    }
                });
    }

    /**
     * A view refresh only, with no server call. setChecked here does not send anything, because
     * the switches have no change listeners. updateServer is only reached from the click handlers.
     */
    private void loadData(){
        User user = UserManager.getInstance().getCurrentUser();

        newsletterToMailSwitch.setChecked(user.isMailNotificationAdvertisement());
        receiptToMailSwitch.setChecked(user.isMailNotificationReceipt());
        monthlyReceiptToMailSwitch.setChecked(user.isMailNotificationInvoice());

        // Exactly one of the add-waiver row and the waiver text is visible: true shows the text,
        // false shows the add row.
        addSelfInsurance.setVisibility(user.isLossDamageWaiver() ? View.GONE : View.VISIBLE);
        selfInsuranceTextView.setVisibility(user.isLossDamageWaiver() ? View.VISIBLE : View.GONE);

        // The saved app_lang preference wins. Without one, the device locale string is used, for
        // example "en_US". Anything other than exactly "iw" or "en" falls back to "en", so "en_US"
        // shows English.
        String lang = Prefs.getString("app_lang", Locale.getDefault().toString());
        if(!lang.equals("iw") && !lang.equals("en")) lang = "en";
        // After the fallback only "iw" reaches this branch, which shows the fixed native-language
        // label; "en" shows English.
        if(!lang.equals("en"))
            currentLangTextView.setText("עברית");
        else
            currentLangTextView.setText("English");
    }

}
