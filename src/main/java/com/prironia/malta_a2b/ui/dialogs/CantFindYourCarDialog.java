package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;

import com.prironia.malta_a2b.R;

/**
 * Tells the user that the car is not near them. When not cancelable, only OK closes it.
 */
public class CantFindYourCarDialog extends CantFindGPSLocationDialog {

    public CantFindYourCarDialog(Context context, boolean cancelable) {
        super(context, R.string.cantFindCarPopup_title, R.string.cantFindCarPopup_msg);
        setCancelable(cancelable);
    }
}
