/*
 * Shows a list of drivers and hands the driver the user taps to a caller-supplied callback once
 * the dialog has closed. The callback is stored through setOnDriverSelect and the list is wired in
 * loadUI. A tap in the list installs a dismiss listener and then dismisses, so the caller receives
 * the chosen User only after the dialog is gone.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.ui.adapters.DriversAdapter;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.TAction;

public class PickDriverDialog extends TransparentDialog {
    //------------------------------------------------------------------------------------------------------------------
    // C'Tor | Interface Implementations;
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public PickDriverDialog(Context context) {
        super(context);
    }

    public PickDriverDialog(Context context, int theme) {
        super(context, theme);
    }

    protected PickDriverDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Attributes;
    //------------------------------------------------------------------------------------------------------------------
    private TAction<User> onDriverSelect;

    //------------------------------------------------------------------------------------------------------------------
    // UI Methods;
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected void loadUI() {
        ListView listView = (ListView) findViewById(R.id.pick_driver_dialog_list);
        // The callback given to DriversAdapter receives the tapped User. The onDriverSelect field
        // is read at tap time, so a callback set after show() but before a tap still takes effect.
        listView.setAdapter(new DriversAdapter(getContext(), new TAction<User>() {
            @Override
            public void execute(final User user) {
                if (onDriverSelect != null) {
                    // The listener must be installed before the dismiss() below, or this dismissal
                    // would not run it. It also replaces any dismiss listener set earlier on this
                    // dialog.
                    setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            onDriverSelect.execute(user);
                        }
                    });
                }

                // Every tap dismisses, even when no callback is set, and in that case the
                // selection is simply dropped.
                dismiss();
            }
        }));
    }

    /**
     * Returns this so the setter can be chained, e.g. new
     * PickDriverDialog(ctx).setOnDriverSelect(cb).show().
     */
    public PickDriverDialog setOnDriverSelect(TAction<User> onDriverSelect) {
        this.onDriverSelect = onDriverSelect;
        return this;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Override Methods;
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected int getLayout() {
        return R.layout.dialog_pick_driver;
    }
}
