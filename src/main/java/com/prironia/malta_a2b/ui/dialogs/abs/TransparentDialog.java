package com.prironia.malta_a2b.ui.dialogs.abs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Full-window dialog with no title and a transparent window, so the layout draws the whole
 * dialog. Subclasses give the layout and bind their views in loadUI().
 */
public abstract class TransparentDialog extends Dialog {

    public TransparentDialog(Context context) {
        super(context);
    }

    public TransparentDialog(Context context, int theme) {
        super(context, theme);
    }

    protected TransparentDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadUI();
    }

    protected abstract int getLayout();

    /**
     * Binds the layout's views; called once, after the layout is set.
     */
    protected void loadUI() {
    }
}
