/*
 * Shows a notice that can be closed only through its OK button.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.view.View;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;

public class RegistrationNotCompleteDialog extends TransparentDialog {

    private Context context;
    public RegistrationNotCompleteDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void loadUI() {
        super.loadUI();
        // Not cancelable, so neither the back button nor an outside touch can close it; the OK
        // listener below is the only way out.
        setCancelable(false);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_registration_not_complete;
    }

}
