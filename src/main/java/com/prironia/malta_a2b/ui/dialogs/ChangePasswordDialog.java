/*
 * Checks a new password when yes is tapped. Each error is written to a single text view and leaves
 * the dialog open. A valid password is passed on only once the dialog is gone, through a dismiss
 * listener that is set at that moment. No dismisses without any listener, so nothing is delivered.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableEditText;
import com.monkeytechy.framework.interfaces.TAction;

/**
 * Asks for a new password twice. A valid one (5 characters or more, both entries equal) closes
 * the dialog and is then handed to onNewPassword.
 */
public class ChangePasswordDialog extends TransparentDialog {

    /**
     * This may be null; the dismiss listener checks it before calling.
     */
    private TAction<String> onNewPassword;

    public ChangePasswordDialog(Context context, TAction<String> onNewPassword) {
        super(context);
        this.onNewPassword = onNewPassword;
    }

    @Override
    protected void loadUI() {
        final FontableEditText newPassword = (FontableEditText) findViewById(R.id.new_password_edit_text);
        final FontableEditText repeatPassword = (FontableEditText) findViewById(R.id.repeat_password_edit_text);
        final TextView errorText = (TextView) findViewById(R.id.password_error_text_view);

        findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss listener captures this value, so the text checked here is exactly
                // the text delivered.
                final String password = newPassword.getText().toString();
                // Same length rule as the login screen.
                if (password.length() <= 4) {
                    // A length of 4 or less fails: "abcd" is refused, while "abcde" goes on to the
                    // match check. Length is checked first, so a short pair of mismatched entries
                    // reports too short.
                    errorText.setText(R.string.changePasswordPopup_tooShort);
                    errorText.setVisibility(View.VISIBLE);
                } else if (!password.equals(repeatPassword.getText().toString())) {
                    errorText.setText(R.string.changePasswordPopup_noMatch);
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    // The listener is set only on success, so dismissing through no never delivers
                    // a password.
                    setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (onNewPassword != null)
                                onNewPassword.execute(password);
                        }
                    });
                    dismiss();
                }
            }
        });
        findViewById(R.id.no_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_change_password;
    }
}
