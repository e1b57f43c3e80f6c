/*
 * Lists the zones of one damage-report side and passes the zone the user taps to onYesAction after
 * the dialog closes. The main constructor takes the zones from the SideType. loadUI turns them
 * into a parallel array of names for a plain ArrayAdapter, and a row tap maps its position
 * straight back to the same index in the zones list. The callback runs from a dismiss listener
 * installed just before dismiss().
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.damage_report.SideType;
import com.prironia.malta_a2b.framework.models.damage_report.ZoneType;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;

public class ZonePickerDialog extends TransparentDialog {

    //------------------------------------------------------------------------------------------------------------------
    // C'Tor | Interface Implementations;
    //------------------------------------------------------------------------------------------------------------------
    public ZonePickerDialog(Context context) {
        super(context);
    }

    /**
     * sideType must be non-null because getZones() is called on it here. Only this constructor
     * fills zones and onYesAction, so dialogs built with the other constructors show an empty
     * list.
     */
    public ZonePickerDialog(Context context, SideType sideType, TAction<ZoneType> onYesAction) {
        super(context);
        this.sideType = sideType;
        this.zones = sideType.getZones();
        this.onYesAction = onYesAction;
    }


    public ZonePickerDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ZonePickerDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Attributes;
    //------------------------------------------------------------------------------------------------------------------
    public static final long ANIM_DUR = 500;

    private TAction<ZoneType> onYesAction;
    private ArrayList<ZoneType> zones;
    private SideType sideType;
    private ZoneType selectedZone;
    private ListView listView;

    //------------------------------------------------------------------------------------------------------------------
    // UI Methods;
    //------------------------------------------------------------------------------------------------------------------
    protected void endingAnimation() {
        RotateAnimation anim = (RotateAnimation)AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15);
        // An overshoot rotation for ok_btn, kept at its end angle by fill-after.
        anim.setInterpolator(new OvershootInterpolator());
        anim.setFillAfter(true);

        findViewById(R.id.ok_btn).startAnimation(anim);
    }

    @Override
    protected void loadUI() {
        listView = (ListView) findViewById(R.id.list_view);
        // When zones is null the array has length 0 and the list is empty. Otherwise names are
        // copied in list order, so row i always shows zones.get(i).
        String[] zonesName = new String[zones != null ? zones.size() : 0];
        if (zones != null) {
            int index = 0;
            for (ZoneType curZone : zones) {
                zonesName[index++] = curZone.getName();
            }
        }
        // item_zone_type is the row layout, and item_text is the TextView in it that ArrayAdapter
        // fills with each name.
        listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.item_zone_type, R.id.item_text, zonesName));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long l) {
                // pos is final so the listener can capture it. With zones [A, B, C], a tap on the
                // second row calls onYesAction with B once the dialog is dismissed.
                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (onYesAction != null)
                            onYesAction.execute(zones.get(pos));
                    }
                });

                // Every row tap closes the dialog; with no onYesAction set, the choice is dropped.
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
        return R.layout.dialog_picker;
    }
}
