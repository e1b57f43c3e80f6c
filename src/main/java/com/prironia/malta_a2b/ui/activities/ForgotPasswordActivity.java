/*
 * Sends a password reset request for the typed email address. An empty field only shows an inline
 * error. Otherwise a progress bar appears while ApiForgotPasswordService runs. Success shows a
 * confirmation dialog, and closing that dialog closes the screen; failure shows an error dialog
 * and leaves the form open for another try.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.serverapi.users.ApiForgotPasswordService;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.dialogs.ForgotPasswrodOkDialog;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ForgotPasswordActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        initUi();
    }

    private void initUi() {
        ImageView back = (ImageView) findViewById(R.id.forgot_pass_act_back);
        final EditText email = (EditText) findViewById(R.id.forgot_pass_act_email);
        final View finishBtn = findViewById(R.id.forgot_pass_act_finish);
        final TextView emailError = (TextView) findViewById(R.id.forgot_pass_act_email_error);

        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE rather than GONE keeps the error label's space, so the layout does not
                // shift when the message appears.
                emailError.setVisibility(email.getText().toString().isEmpty() ? View.VISIBLE : View.INVISIBLE);
                if (email.getText().toString().isEmpty())
                    return;
                // Stays visible until one of the two callbacks hides it; further taps meanwhile
                // send more requests.
                findViewById(R.id.pb).setVisibility(View.VISIBLE);
                new ApiForgotPasswordService(ForgotPasswordActivity.this).request(email.getText().toString(), new Action() {
                    @Override
                    public void execute() {
                        // The service callbacks are posted through the button so that the dialogs
                        // and the progress bar are handled on the UI thread.
                        finishBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                ForgotPasswrodOkDialog dialog = new ForgotPasswrodOkDialog(ForgotPasswordActivity.this);
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Any dismissal of the confirmation dialog, whether by its
                                        // button or by back, closes the screen.
                                        finish();
                                    }
                                });
                                dialog.show();
                                findViewById(R.id.pb).setVisibility(View.GONE);
                            }
                        });
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String s) {
                        finishBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the screen stays open and the email is kept, so the
                                // user can correct it and try again.
                                new ErrorDialog(ForgotPasswordActivity.this, getResources().getString(R.string.forgotPassword_popupMsgError)).show();
                                findViewById(R.id.pb).setVisibility(View.GONE);
                            }
                        });
                    }
                });

            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back image goes through the normal back handling, which closes the screen.
                onBackPressed();
            }
        });
    }
}
