/*
 * Shows a notice whose title and body are two string resource ids: the public constructor uses the
 * location texts, and the protected one lets a subclass such as CantFindYourCarDialog supply its
 * own. The base dialog calls loadUI once the layout is set, and loadUI fills the views and wires
 * OK.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;

/**
 * Tells the user that their location could not be found. OK closes it.
 */
public class CantFindGPSLocationDialog extends TransparentDialog {

    /**
     * These are string resource ids rather than text. They are kept until loadUI runs, because the
     * views do not exist when the constructor runs.
     */
    private final int title, msg;

    public CantFindGPSLocationDialog(Context context) {
        this(context, R.string.cantFindGpsPopup_title, R.string.cantFindGpsPopup_msg);
    }

    /**
     * The same notice with other texts.
     */
    protected CantFindGPSLocationDialog(Context context, int title, int msg) {
        super(context);
        this.title = title;
        this.msg = msg;
    }

    @Override
    protected void loadUI() {
        ((TextView) findViewById(R.id.title_text_view)).setText(title);
        ((TextView) findViewById(R.id.body_text_view)).setText(msg);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected int getLayout() {
        // The layout must contain title_text_view, body_text_view and ok_btn, or loadUI fails on a
        // null view.
        return R.layout.dialog_notice;
    }
}
