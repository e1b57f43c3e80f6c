/*
 * Shows the current user's member name with an OK button that closes the dialog and then runs the
 * onOkAction callback. The name is read from the UserManager singleton when loadUI runs. The
 * callback is wired through a dismiss listener set on the OK tap, so it fires only after the
 * dialog is gone.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.Action;

public class YouHave15MinDialog extends TransparentDialog {


    //------------------------------------------------------------------------------------------------------------------
    // C'Tor | Interface Implementations;
    //------------------------------------------------------------------------------------------------------------------
    public YouHave15MinDialog(Context context, Action onOkAction) {
        super(context);
        // Only this constructor sets onOkAction. With the other constructors it stays null, and
        // the OK tap just closes the dialog.
        this.onOkAction = onOkAction;
    }

    public YouHave15MinDialog(Context context, int theme) {
        super(context, theme);
    }

    protected YouHave15MinDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Attributes;
    //------------------------------------------------------------------------------------------------------------------
    public static final long ANIM_DUR = 500;

    private Action onOkAction;

    //------------------------------------------------------------------------------------------------------------------
    // UI Methods;
    //------------------------------------------------------------------------------------------------------------------
    protected void endingAnimation() {
        RotateAnimation anim = (RotateAnimation)AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15);
        // An overshoot rotation for the OK button; fill-after leaves the button at its end angle.
        anim.setInterpolator(new OvershootInterpolator());
        anim.setFillAfter(true);

        findViewById(R.id.ok_btn).startAnimation(anim);
    }

    @Override
    protected void loadUI() {
        // Assumes a current user exists, since getMemberFullName() is called on the result with no
        // null check.
        User currentUser = UserManager.getInstance().getCurrentUser();

        ((TextView) findViewById(R.id.pay_member_name)).setText(currentUser.getMemberFullName());

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set before dismiss() so that this same dismissal runs the callback. Any other
                // way of closing leaves no listener from here.
                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (onOkAction != null)
                            onOkAction.execute();
                    }
                });

                dismiss();

            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Override Methods;
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected int getLayout() {
        // The layout must provide pay_member_name and ok_btn, both looked up in loadUI.
        return R.layout.dialog_order_details;
    }
}
