package com.prironia.malta_a2b.ui.dialogs.abs;

import android.content.Context;

/**
 * Dialog whose content pops up from the bottom: startingAnimation() runs each time it is shown.
 */
public abstract class BottomPoppingDialog extends TransparentDialog {

    public BottomPoppingDialog(Context context) {
        super(context);
    }

    public BottomPoppingDialog(Context context, int theme) {
        super(context, theme);
    }

    protected BottomPoppingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startingAnimation();
    }

    protected abstract void startingAnimation();

    protected abstract void endingAnimation();
}
