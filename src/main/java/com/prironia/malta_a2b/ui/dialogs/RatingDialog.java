/*
 * Lets the user rate a reservation on a three-position dial by tapping one of three images, which
 * swings a pointer to that position with a bounce animation. The chosen position is kept in
 * currentState as 1, 2 or 3, starting at 2, and is passed to onDismissAction whenever the dialog
 * is dismissed. The send button only dismisses, so the reported value is the position the pointer
 * last reached.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.TAction;

public class RatingDialog extends TransparentDialog implements View.OnClickListener {


    //------------------------------------------------------------------------------------------------------------------
    // C'Tor | Interface Implementations;
    //------------------------------------------------------------------------------------------------------------------
    public RatingDialog(Context context, int theme) {
        super(context, theme);
    }

    protected RatingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Only this constructor sets the callback; dialogs built with the other constructors report
     * nothing on dismissal.
     */
    public RatingDialog(Context context, Reservation reservation, TAction<Integer> onDismissAction) {
        super(context);
        this.reservation = reservation;
        this.onDismissAction = onDismissAction;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Attributes;
    //------------------------------------------------------------------------------------------------------------------
    private TAction<Integer> onDismissAction;
    private Reservation reservation;
    /**
     * Dial position: 1 is not good, 2 is ok and 3 is great, mapped to -90, 0 and 90 degrees.
     * Starting at 2 puts the pointer at 0 degrees, and an untouched dialog reports 2.
     */
    private int currentState = 2;

    //------------------------------------------------------------------------------------------------------------------
    // UI Methods;
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected void loadUI() {
        // The listener is installed once, so any dismissal, including a cancel, reports
        // currentState, not only a press on the send button.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onDismissAction != null)
                    onDismissAction.execute(currentState);

            }
        });
        findViewById(R.id.rating_dialog_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismiss();
            }
        });

        ImageView imgNotGood    = (ImageView) findViewById(R.id.rating_dialog_clock_not_good),
                  imgOk         = (ImageView) findViewById(R.id.rating_dialog_clock_ok),
                  imgGreat      = (ImageView) findViewById(R.id.rating_dialog_clock_great);

        ImageView imgPointer    = (ImageView) findViewById(R.id.rating_dialog_clock_pointer);


        // All three images share this dialog's onClick, which tells them apart by view id.
        imgNotGood.setOnClickListener(this);
        imgOk.setOnClickListener(this);
        imgGreat.setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Interface Implementations;
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rating_dialog_clock_great :
                animatePointer(3);
                break;

            case R.id.rating_dialog_clock_not_good :
                animatePointer(1);
                break;

            case R.id.rating_dialog_clock_ok :
                animatePointer(2);
                break;
        }
    }

    private void animatePointer(int toState) {
        // Tapping the position already selected does nothing: no animation runs and the send
        // button's visibility is left as it is.
        if (currentState != toState) {
            // The default of 1 is kept only for a state outside 1 to 3, which onClick never
            // passes.
            int fromDegrees = 1, toDegrees = 1;
            switch (currentState) {
                case 1 :
                    fromDegrees = -90;
                    break;
                case 2 :
                    fromDegrees = 0;
                    break;
                case 3 :
                    fromDegrees = 90;
                    break;
            }

            switch (toState) {
                case 1 :
                    toDegrees = -90;
                    break;
                case 2 :
                    toDegrees = 0;
                    break;
                case 3 :
                    toDegrees = 90;
                    break;
            }

            // State is updated before the animation starts. From 2, tapping great animates 0 to
            // 90; tapping not good next animates 90 to -90, starting at 90 even if the first swing
            // has not finished.
            currentState = toState;

            ImageView imgPointer = (ImageView) findViewById(R.id.rating_dialog_clock_pointer);
            // Both pivots are 0.5 relative to the pointer itself, so it turns about its centre.
            RotateAnimation anim = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(1000);

            anim.setFillEnabled(true);
            // Fill-after holds the pointer at toDegrees after the one-second animation, because
            // the view's real rotation stays unchanged.
            anim.setFillAfter(true);
            anim.setInterpolator(new BounceInterpolator());
            imgPointer.startAnimation(anim);

            // The send button is made visible once the position first changes.
            if (findViewById(R.id.rating_dialog_send_btn).getVisibility() != View.VISIBLE)
                findViewById(R.id.rating_dialog_send_btn).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_rating;
    }
}
