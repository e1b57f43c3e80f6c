/*
 * Invitation screen. While the view is created it sets the top bar, asks the server for the
 * current member's referral code and wires the share button. The referralCode text view is the
 * state the two paths share: the request fills it later on the UI thread, and sharing reads
 * whatever text it holds when the button is pressed.
 */
package com.prironia.malta_a2b.ui.fragments.menu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.serverapi.users.ApiGetReferralCode;
import com.prironia.malta_a2b.ui.fragments.abs.MainBaseFragment;
import com.monkeytechy.framework.interfaces.TAction;

public class InvitationFragment extends MainBaseFragment {

    // ******************************** Vars ************************************
    private TextView referralCode;

    // ==============================  override  ===============================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invitation, container, false);

        // Runs inside onCreateView, while the fragment is attached, so the getActivity() calls in
        // the top-bar setup have an activity.
        initUi(view);

        return view;
    }

    // ==============================  Programmer defined  ===============================
    private void initUi(View view) {
        // If the user shares before the request answers, the message carries whatever text the
        // layout started with.
        referralCode = (TextView) view.findViewById(R.id.invitationsBodyTxt);
        initTopBar();
        getReferralCode();
        view.findViewById(R.id.invitationsShareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvitation();
            }
        });
    }

    private void initTopBar() {
        //set title
        ((TextView) getActivity().findViewById(R.id.title_text)).setText(getResources().getString(R.string.invitations_fragment_title));
        //hide subtitle
        ((TextView) getActivity().findViewById(R.id.subtitle_text)).setVisibility(View.GONE);
        // Nothing in this class shows the notification button again.
        getActivity().findViewById(R.id.left_notification_button_layout).setVisibility(View.GONE);

    }

    private void getReferralCode() {
        // The handler is made on the thread that calls onCreateView, the main thread, so the
        // posted setText runs on the UI thread.
        final Handler handler = new Handler();
        new ApiGetReferralCode(getActivity()).request(UserManager.getInstance().getCurrentUser().getMemberId(), new TAction<String>() {
            @Override
            public void execute(final String s) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // TextUtils.isEmpty is true for both null and "", so an empty answer
                        // leaves the current text in place.
                        if (!TextUtils.isEmpty(s)) {
                            referralCode.setText(s);
                        }
                    }
                });
            }
        }, new TAction<String>() {
            // On failure the text view keeps the text it already had.
            @Override
            public void execute(final String s) {

            }
        });
    }

    private void sendInvitation() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The message is referral_string_1, then the trimmed code, then referral_string_2, then a
        // new line and the web address; for the code "AB12" it reads string 1, "AB12", string 2.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.referral_string_1) + referralCode.getText().toString().trim() + getString(R.string.referral_string_2) + "\nhttps://www.carshare.example");
        sendIntent.setType("text/plain");
        // The chooser, with an empty title, makes the user pick the sharing app each time.
        startActivity(Intent.createChooser(sendIntent, ""));

    }
}
