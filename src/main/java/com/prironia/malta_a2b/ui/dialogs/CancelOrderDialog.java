package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;

import com.prironia.malta_a2b.R;
import com.monkeytechy.framework.interfaces.Action;

/**
 * Asks the user to confirm cancelling the reservation.
 * The yes button closes the dialog and then runs onConfirmAction; the no button only closes it.
 */
public class CancelOrderDialog extends AreYouSureDialog {

    public CancelOrderDialog(Context context, Action onConfirmAction) {
        super(context, onConfirmAction, R.string.cancelOrderPopup_title, R.string.cancelOrderPopup_msg, R.string.cancelOrderPopup_confirmAction);
    }
}
