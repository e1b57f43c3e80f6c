/*
 * Asks for a four-digit PIN to open or lock the car of a reservation, sends the open or lock
 * command, and plays an alarm sound before closing. Typed text goes into one edit text, and a text
 * watcher mirrors each character into four digit boxes. When the fourth character arrives, the
 * server checks the code; on any error other than 401 or 403, the PIN stored on the current user
 * is used instead. A good code leads to openDoors, which picks the open or lock request by
 * isOpenDoors. Its results come back to the UI thread as a shared success or failure runnable.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.analytics.GoToMaltaAnalytics;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.offline.DriverState;
import com.prironia.malta_a2b.framework.serverapi.cars.ApiCheckPinCode;
import com.prironia.malta_a2b.framework.serverapi.cars.ApiSendMessage;
import com.prironia.malta_a2b.framework.serverapi.users.ApiGetDriverState;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableEditText;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.google.android.gms.maps.model.LatLng;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class OpenDoorDialog extends TransparentDialog
{


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only this constructor sets the reservation and the open/lock mode. The others leave
     * reservation null and isOpenDoors false, which selects the lock path.
     */
    public OpenDoorDialog(Context context, Reservation reservation, boolean isOpenDoors)
    {
        super(context);
        this.reservation = reservation;
        this.isOpenDoors = isOpenDoors;
    }

    public OpenDoorDialog(Context context, int themeResId)
    {
        super(context, themeResId);
    }

    protected OpenDoorDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }


    protected void endingAnimation()
    {
    }

    @Override
    protected int getLayout()
    {
        return R.layout.dialog_open_doors;
    }

    @Override
    protected void loadUI()
    {


        // Adjust-resize shrinks the window when the soft keyboard appears, so the digit boxes stay
        // above it.
        if (getWindow() != null)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View contact = findViewById(R.id.contact_us_btn);

        contact.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the dialer with the support number filled in; the dialog stays open.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getContext().getResources().getString(R.string.call_us_phone_number)));
                getContext().startActivity(intent);
            }
        });


        // The four digit views only display characters. Input arrives through mainEditText, and
        // the text watcher copies it into them.
        digit4EditText = (FontableTextView) findViewById(R.id.digit_4_edit_text);
        digit3EditText = (FontableTextView) findViewById(R.id.digit_3_edit_text);
        digit2EditText = (FontableTextView) findViewById(R.id.digit_2_edit_text);
        digit1EditText = (FontableTextView) findViewById(R.id.digit_1_edit_text);

        dialogBodyTextView = (FontableTextView) findViewById(R.id.dialog_body_text_view);

        mainEditText = (FontableEditText) findViewById(R.id.main_edit_text);
        dialogIcon = (ImageView) findViewById(R.id.imageView_open_door_dialog);




        // The body text tells the user whether the code will open or lock the doors.
        if (isOpenDoors)
            dialogBodyTextView.setText(getContext().getResources().getString(R.string.openDoorsPopup_enterPinCode_new));
        else
            dialogBodyTextView.setText(getContext().getResources().getString(R.string.lockDoorsPopup_title));

        // Tapping any digit box opens the soft keyboard, since the boxes are text views, not edit
        // fields.
        digit1EditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openKeyboard();
            }
        });

        digit2EditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openKeyboard();
            }
        });

        digit3EditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openKeyboard();
            }
        });

        digit4EditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openKeyboard();
            }
        });

        textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {


                String code = editable.toString();

                // A fifth character replaces the fourth: "1234" plus a typed "5" becomes "1235"
                // (chars 0–2 plus char 4). The setText call fires this watcher again with four
                // characters, which fills the boxes and sends the code, so this pass returns
                // early. setSelection moves the cursor to the end.
                if (code.length() > 4)
                {
                    mainEditText.setText(code.substring(0, 3) + code.charAt(4));
                    mainEditText.setSelection(4);
                    return;
                }

                // Each box shows the character at its index or is cleared, so deleting characters
                // empties the boxes from the right.
                if (code.length() > 0)
                    digit1EditText.setText(code.charAt(0) + "");
                else
                    digit1EditText.setText("");

                if (code.length() > 1)
                    digit2EditText.setText(code.charAt(1) + "");
                else
                    digit2EditText.setText("");

                if (code.length() > 2)
                    digit3EditText.setText(code.charAt(2) + "");
                else
                    digit3EditText.setText("");

                if (code.length() > 3)
                    digit4EditText.setText(code.charAt(3) + "");
                else
                    digit4EditText.setText("");

                // Exactly four characters trigger a check. Because a wrong code clears the field,
                // the next fourth character triggers a check again.
                if (code.length() == 4)
                    sendCode();
            }
        };

        mainEditText.addTextChangedListener(textWatcher);

    }

    /**
     * Rebuilds the code from the four boxes, which after mirroring hold the same text as
     * mainEditText.
     */
    private void sendCode()
    {

        String code1 = digit1EditText.getText().toString();
        String code2 = digit2EditText.getText().toString();
        String code3 = digit3EditText.getText().toString();
        String code4 = digit4EditText.getText().toString();
        String code = code1 + code2 + code3 + code4;



        checkCodeFromServer(code);
    }

    private void checkCodeFromServer(final String code)
    {

        // Created on the calling thread, which is the UI thread when reached from the text
        // watcher, so both API callbacks post their UI work back there.
        final Handler handler = new Handler();

        // The progress bar stays visible on success; openDoors hides it later from its success or
        // failure runnable.
        findViewById(R.id.pb).setVisibility(View.VISIBLE);

        new ApiCheckPinCode(getContext()).request(UserManager.getInstance().getCurrentUser().getDriverId(), code, new Action()
        {
            @Override
            public void execute()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {


                        closeKeyboard();
                        openDoors();

                    }
                });

            }

        }, new TAction<Integer>()
        {
            @Override
            public void execute(final Integer errorCode)
            {


                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        findViewById(R.id.pb).setVisibility(View.GONE);

                        // 401 means a wrong code and 403 a blocked user. Any other error code
                        // falls back to comparing against the PIN stored on the current user.
                        if(errorCode == 401)

                            loadWrongCodeUI();

                        else if (errorCode == 403)
                            loadUserBlockedUI();
                        else

                            checkCodeLocally(code);
                    }
                });
            }
        });
    }

    /**
     * Fallback check that compares with equals against the stored PIN, so a null stored PIN always
     * counts as wrong.
     */
    private void checkCodeLocally(String code)
    {
        if (code.equals(UserManager.getInstance().getCurrentUser().getPinCode()))
        {
            openDoors();
        }

        else
        {
            loadWrongCodeUI();
        }


    }

    private void loadUserBlockedUI()
    {
        // The listener is set before dismiss, so the no-more-tries dialog opens once this one has
        // closed.
        setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                new NoMoreTrysDialog(getContext()).show();
            }
        });
        openKeyboard();
        dismiss();
    }

    /**
     * Marks all four boxes pink, shows the try-again text and clears the input. Clearing fires the
     * watcher, which empties the boxes so a new code can be typed. The pink borders remain until a
     * success turns them blue.
     */
    private void loadWrongCodeUI()
    {


        digit1EditText.setBackgroundResource(R.drawable.round_white_90_rect_pink_stroke);
        digit2EditText.setBackgroundResource(R.drawable.round_white_90_rect_pink_stroke);
        digit3EditText.setBackgroundResource(R.drawable.round_white_90_rect_pink_stroke);
        digit4EditText.setBackgroundResource(R.drawable.round_white_90_rect_pink_stroke);

        dialogBodyTextView.setText(getContext().getResources().getString(R.string.openDoorsPopup_wrongCodeTryAgain));

        mainEditText.setText("");
    }


    private void openDoors()
    {

        findViewById(R.id.pb).setVisibility(View.VISIBLE);
        // Runs on the UI thread through mainEditText.post. Logs the open-doors event with the user
        // id, the last known position (empty strings when none is known) and the active
        // reservation id, then turns the boxes blue. It also removes the watcher and disables
        // clicks, so no further code is sent.
        final Runnable onSuccessRunnable = new Runnable()
        {
            @Override
            public void run()
            {

                LatLng lastKnownPos = LocManager.getInstance().getLastLatLng();
                GoToMaltaAnalytics.openDoorsAnalytics(getContext(), String.valueOf(UserManager.getInstance().getCurrentUser().getId()),
                        lastKnownPos != null ? String.valueOf(lastKnownPos.latitude) : "",
                        lastKnownPos != null ? String.valueOf(lastKnownPos.longitude) : "",
                        String.valueOf(UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().getId()));

                findViewById(R.id.pb).setVisibility(View.GONE);

                digit1EditText.setBackgroundResource(R.drawable.round_white_90_rect_dark_blue_stroke);
                digit2EditText.setBackgroundResource(R.drawable.round_white_90_rect_dark_blue_stroke);
                digit3EditText.setBackgroundResource(R.drawable.round_white_90_rect_dark_blue_stroke);
                digit4EditText.setBackgroundResource(R.drawable.round_white_90_rect_dark_blue_stroke);

                mainEditText.removeTextChangedListener(textWatcher);
                mainEditText.setClickable(false);
                digit1EditText.setClickable(false);
                digit2EditText.setClickable(false);
                digit3EditText.setClickable(false);
                digit4EditText.setClickable(false);

                // The sound starts 2000 ms after success, and the dialog closes only when the
                // sound ends.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        playSound();
                    }
                }, 2000);


            }
        };

        // On failure the dialog stays open with a warning icon and pink boxes. The watcher is
        // kept, so typing a fifth character replaces the last digit and sends a new code.
        final Runnable onFailRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                findViewById(R.id.pb).setVisibility(View.GONE);

                dialogIcon.setImageResource(R.drawable.warning);
                digit1EditText.setBackgroundResource(R.drawable.round_white_90_rect_pink_stroke);
                digit2EditText.setBackgroundResource(R.drawable.round_white_90_rect_pink_stroke);
                digit3EditText.setBackgroundResource(R.drawable.round_white_90_rect_pink_stroke);
                digit4EditText.setBackgroundResource(R.drawable.round_white_90_rect_pink_stroke);

            }
        };




        if (isOpenDoors)
        {
            // The accepted-code text is shown before the request is sent, whatever its result.
            dialogBodyTextView.setText(getContext().getResources().getString(R.string.openDoorsPopup_codeAccepted));

            // Without a reservation there is no id to send, so the failure UI is shown at once.
            if (reservation == null) {
                mainEditText.post(onFailRunnable);
                return;
            }

            // On success the active reservation is reloaded, then the driver state is fetched and
            // stored, before success is shown. A failure at any of these three steps shows the
            // failure UI. With no active reservation, neither runnable is posted.
            new ApiSendMessage(getContext()).requestOpenDoors(reservation.getId(), new Action()
            {
                @Override
                public void execute()
                {


                    if(UserManager.getInstance().getCurrentUser().getCurrentActiveReservation()!=null)
                    {
                        UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().reloadReservation(new Action()
                        {
                            @Override
                            public void execute()
                            {
                                // Refresh the driver state after the doors were opened
                               new ApiGetDriverState(getContext()).request(new TAction<DriverState>()
                               {
                                   @Override
                                   public void execute (DriverState driverState)
                                   {
                                       UserManager.getInstance().getCurrentUser().setDriverState(driverState);
                                       mainEditText.post(onSuccessRunnable);
                                   }
                               }, new TAction<String>()
                               {
                                   @Override
                                   public void execute (String s)
                                   {
                                       mainEditText.post(onFailRunnable);
                                   }
                               });

                            }
                        }, new TAction<String>() {
                            @Override
                            public void execute(String s) {
                                mainEditText.post(onFailRunnable);
                            }
                        });

                    }
                }
            }, new TAction<String>() {
                @Override
                public void execute(String s) {
                    mainEditText.post(onFailRunnable);
                }
            });

        }


        else
        {
            // The lock path reports the request result directly, with no reload or driver-state
            // refresh.
            new ApiSendMessage(getContext()).requestLockDoors(reservation.getId(), new Action()
            {
                @Override
                public void execute()
                {
                    mainEditText.post(onSuccessRunnable);
                }
            }, new TAction<String>() {
                @Override
                public void execute(String s) {
                    mainEditText.post(onFailRunnable);
                }
            });
        }
    }

    /**
     * toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown.
     * SHOW_FORCED keeps a shown keyboard up until it is hidden explicitly.
     */
    private void openKeyboard()
    {

        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Hides the keyboard through the window's decor view token, and does nothing when the service
     * or the window is missing.
     */
    private void closeKeyboard()
    {

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && getWindow()!=null)
        {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

    }

    @Override
    public void show()
    {
        super.show();
    }

    /**
     * Plays the alarm sound through the static player created with the application context. On
     * completion the player is released and cleared, and the dialog is dismissed. The null check
     * keeps the shared player from being released twice.
     */
    private void playSound()
    {
        mp = MediaPlayer.create(AutotelApplication.getContext(), R.raw.car_alarm);
        mp.start();

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                if (mp != null)
                {
                    mp.release();
                    mp = null;
                    dismiss();
                }


            }
        });

    }


    public static final long ANIM_DUR = 500;

    private ImageView dialogIcon;

    private FontableTextView digit4EditText;
    private FontableTextView digit3EditText;
    private FontableTextView digit2EditText;
    private FontableTextView digit1EditText;
    private FontableEditText mainEditText;
    /**
     * Source of the id sent with the open or lock request; null unless it is given to the first
     * constructor.
     */
    private Reservation reservation;
    private FontableTextView dialogBodyTextView;
    /**
     * Kept as a field so the success runnable can remove it.
     */
    private TextWatcher textWatcher;

    /**
     * True selects the open request and texts, false the lock request.
     */
    private boolean isOpenDoors;

    /**
     * Static, so every instance of this dialog shares it. playSound replaces it, and the
     * completion listener releases and clears it.
     */
    private static MediaPlayer mp;
}
