/*
 * Shows an error popup with a title, a body, a no button that is always shown, an optional yes
 * button and an optional icon, and runs the caller's actions when the user answers. The long
 * constructor fills in defaults, and the shorter ones pass their arguments through to it. loadUI
 * binds the stored fields to the dialog_error layout views and wires up the clicks. When the
 * dialog is dismissable, each action runs from a dismiss listener after the dialog closes. When it
 * isn't, dismiss() does nothing, so the actions run directly on click and the dialog stays open.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.framework.interfaces.Action;

/**
 * Dialog which displays an Error message.
 * The yes button is shown only when a yesBtnString is passed.
 */
public class ErrorDialog extends TransparentDialog {

    public static final long ANIM_DUR = 500;
    public static final String DEFAULT_TITLE_STRING = "אופס!";
    public static final String DEFAULT_BTN_STRING = "אישור";
    /**
     * A null yesBtnString hides the yes button, and it also makes a plain dismissal fall back to
     * the no action.
     */
    private String title, body, noBtnString, yesBtnString;
    private Action noBtnAction, yesBtnAction;
    /**
     * An iconRes of -1 keeps whatever image the layout defines; iconVisibility takes View.VISIBLE,
     * INVISIBLE or GONE.
     */
    private int iconRes = -1, iconVisibility = View.VISIBLE;
    /**
     * The click handlers and dismiss() read this when they run, so changing it while the dialog is
     * shown changes button behaviour at once.
     */
    private boolean isDismissable = true;

    public ErrorDialog(Context context) {
        super(context);
    }

    public ErrorDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * A null title or noBtnString is replaced by a resource default here, while a null body or
     * yesBtnString is kept, so the yes button appears only when a label is given.
     */
    public ErrorDialog(Context context, String title,String body
            , String noBtnString, Action noBtnAction
            , String yesBtnString, Action yesBtnAction, int iconVisibility, int iconRes){
        super(context);
        if(title != null)
            this.title = title;
        else
            this.title = getDefaultTitleString();
        this.body = body;
        if(noBtnString != null)
            this.noBtnString = noBtnString;
        else
            this.noBtnString = getDefaultBtnString();
        this.yesBtnString = yesBtnString;
        this.noBtnAction = noBtnAction;
        this.yesBtnAction = yesBtnAction;
        this.iconVisibility = iconVisibility;
        this.iconRes = iconRes;

    }

    protected ErrorDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /*****************************************Constructors**************************************/
    public ErrorDialog(Context context,String body){
        // Body-only shortcut: default title and button text, no actions, and a visible icon
        // showing the layout's own image.
        this(context, null, body, null, null, null, null, View.VISIBLE, -1);
    }

    public ErrorDialog(Context context,String title,String body){
        this(context, title, body, null, null, null, null, View.VISIBLE, -1);
    }

    public ErrorDialog(Context context,String title,String body, Action noBtnAction, int iconRes){
        this(context, title, body, null, noBtnAction, null, null, View.VISIBLE, iconRes);
    }

    public ErrorDialog(Context context,String title,String body, Action noBtnAction){
        this(context, title, body, null, noBtnAction, null, null, View.VISIBLE, -1);
    }

    public ErrorDialog(Context context,String body, Action noBtnAction){
        this(context, null, body, null, noBtnAction, null, null, View.VISIBLE, -1);
    }

    public ErrorDialog(Context context,String title,String body
            ,String noBtnString){
        this(context, title, body, noBtnString, null, null, null, View.VISIBLE, -1);
    }

    public ErrorDialog(Context context,String title,String body
            ,String noBtnString, Action noBtnAction){
        this(context, title, body, noBtnString, noBtnAction, null, null, View.VISIBLE, -1);
    }

    public ErrorDialog(Context context,String title,String body
            ,String noBtnString, Action noBtnAction, int iconVisibility){
        this(context, title, body, noBtnString, noBtnAction, null, null, iconVisibility, -1);
    }
    /*********************************************************************************************/

    public ErrorDialog setDismissable(boolean isDismissable){
        this.isDismissable = isDismissable;
        return this;
    }

    protected void endingAnimation() {
        // The cast requires rotate_15 to be a rotate resource; the overshoot swings the ok button
        // past its end angle and back, and fill-after keeps it there.
        RotateAnimation rotate = ((RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15));
        rotate.setInterpolator(new OvershootInterpolator());
        rotate.setFillAfter(true);

        findViewById(R.id.ok_btn).startAnimation(rotate);
    }

    @Override
    protected void loadUI() {
        FrameLayout outsideLayout = (FrameLayout) findViewById(R.id.outside_layout);
        FrameLayout alphaBg = (FrameLayout) findViewById(R.id.alpha_bg);
        FontableTextView titleTextView = (FontableTextView) findViewById(R.id.title_text_view);
        FontableTextView bodyTextView = (FontableTextView) findViewById(R.id.body_text_view);
        FontableTextView noBtn = (FontableTextView) findViewById(R.id.no_btn);
        FontableTextView yesBtn = (FontableTextView) findViewById(R.id.yes_btn);
        ImageView iconView = (ImageView) findViewById(R.id.icon_dialog);

        // These null fallbacks matter for the (Context) and (Context, int) constructors, which
        // leave every text field null; e.g. new ErrorDialog(ctx) shows the default title, an empty
        // body, the default no label and no yes button.
        titleTextView.setText(title != null ? title: getDefaultTitleString());
        bodyTextView.setText(body != null ? body : "");
        noBtn.setText(noBtnString != null ? noBtnString : getDefaultBtnString());
        yesBtn.setText(yesBtnString != null ? yesBtnString : "");
        yesBtn.setVisibility(yesBtnString == null ? View.GONE : View.VISIBLE);
        iconView.setVisibility(iconVisibility);
        if(iconRes != -1)
            iconView.setImageResource(iconRes);

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced right before dismiss(), so this click's action runs
                // once, after the window closes, instead of the fallback listener set at the end
                // of loadUI.
                if(isDismissable) {
                    setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            if (noBtnAction != null)
                                noBtnAction.execute();
                        }
                    });

                    dismiss();
                }
                else{
                    if (noBtnAction != null)
                        noBtnAction.execute();
                }
            }
        });


        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDismissable) {
                    setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            if (yesBtnAction != null)
                                yesBtnAction.execute();
                        }
                    });

                    dismiss();
                }
                else{
                    if (yesBtnAction != null)
                        yesBtnAction.execute();
                }
            }
        });

        // Without a yes button, any dismissal runs the no button action
        if(isDismissable)
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    // yesBtnString is checked at dismiss time, so when a yes button exists, a
                    // dismissal that doesn't come from a button runs nothing. This listener is
                    // only installed if isDismissable was true when loadUI ran.
                    if(yesBtnString == null) {
                        if (noBtnAction != null)
                            noBtnAction.execute();
                    }
                }
            });
    }

    @Override
    public void show() {
        super.show();

    }

    @Override
    public void dismiss() {
        // Guarding here covers every caller, the button handlers included; with isDismissable
        // false, this method can't close the window.
        if(isDismissable) {

            super.dismiss();
        }
    }

    /**
     * Reads from the application context, not the dialog's, so the label doesn't depend on the
     * context passed in.
     */
    private String getDefaultBtnString(){
        return AutotelApplication.getContext().getResources().getString(R.string.changePasswordPopup_confirmAction);
    }

    private String getDefaultTitleString(){
        return AutotelApplication.getContext().getResources().getString(R.string.errorPopup_title);
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_error;
    }
}
