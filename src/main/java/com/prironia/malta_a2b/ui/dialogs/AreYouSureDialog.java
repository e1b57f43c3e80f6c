/*
 * A yes/no confirmation whose title, body and yes-button texts are string resource ids fixed at
 * construction. The public constructor supplies the loss damage waiver texts, and the protected
 * one takes other texts. loadUI fills the layout given by getLayout and wires the two buttons.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.Action;

/**
 * Asks the user to confirm adding the loss damage waiver.
 * The yes button closes the dialog and then runs onConfirmAction; the no button only closes it.
 */
public class AreYouSureDialog extends TransparentDialog {

    /**
     * Not final, so a subclass can swap it with setOnConfirmAction after construction.
     */
    private Action onConfirmAction;
    private final int title, msg, confirmAction;

    public AreYouSureDialog(Context context, Action onConfirmAction) {
        this(context, onConfirmAction, R.string.areYouSurePopup_title, R.string.areYouSurePopup_msg, R.string.areYouSurePopup_confirmAction);
    }

    /**
     * The same question with other texts, for the other confirmations.
     */
    protected AreYouSureDialog(Context context, Action onConfirmAction, int title, int msg, int confirmAction) {
        super(context);
        this.onConfirmAction = onConfirmAction;
        this.title = title;
        this.msg = msg;
        this.confirmAction = confirmAction;
    }

    protected void setOnConfirmAction(Action onConfirmAction) {
        this.onConfirmAction = onConfirmAction;
    }

    @Override
    protected void loadUI() {
        ((TextView) findViewById(R.id.title_text_view)).setText(title);
        ((TextView) findViewById(R.id.body_text_view)).setText(msg);
        ((TextView) findViewById(R.id.yes_btn)).setText(confirmAction);

        findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set only on yes, so closing by no or any other dismissal never
                // runs the action. It replaces any dismiss listener set earlier.
                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The field is read at dismiss time, so an action set later still counts;
                        // null runs nothing.
                        if (onConfirmAction != null)
                            onConfirmAction.execute();
                    }
                });
                dismiss();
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
        return R.layout.dialog_confirm;
    }
}
