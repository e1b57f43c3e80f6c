/*
 * Previews the damage records of a report; each row shows images for the damage type and the car
 * side, a zone text, a description and a horizontal strip of photos. An edit-mode flag, read on
 * each bind, shows delete and edit buttons. Delete removes the record locally, asks the server to
 * delete it and refreshes the list; edit puts a new record built from the row's record into
 * AddReportManager and starts the first add-damage screen for a result. notifyDataSetChanged also
 * toggles an empty view that the caller supplies, so setEmptyView must be called before any
 * notify.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.AddReportManager;
import com.prironia.malta_a2b.framework.models.damage_report.DamageRecord;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiDeleteDamageRecord;
import com.prironia.malta_a2b.ui.activities.AddDamagePart1Activity;
import com.prironia.malta_a2b.ui.activities.NewDamagesPreviewActivity;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.commonutils.DpUtils;
import com.monkeytechy.framework.interfaces.Action;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewDamagePreviewAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's own list; a delete removes the record from it directly.
     */
    private final ArrayList<DamageRecord> damages;
    /**
     * Read only inside getView, so after changing it the caller must refresh the list before rows
     * show or hide their buttons.
     */
    private boolean isInEditMode = false;

    private View emptyView;
    private Action onDeleteAction;

    public void setInEditMode(boolean isInEditMode) {
        this.isInEditMode = isInEditMode;
    }

    public boolean isInEditMode() {
        return isInEditMode;
    }

    public NewDamagePreviewAdapter(Context context, ArrayList<DamageRecord> damages) {
        this.context = context;
        this.damages = damages;
    }

    @Override
    public int getCount() {
        return damages != null ? damages.size() : 0;
    }

    @Override
    public DamageRecord getItem(int position) {
        return damages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEmpty() {
        // Reporting false keeps an AdapterView from swapping in its own empty view; emptiness is
        // shown instead through the emptyView toggled in notifyDataSetChanged.
        return false;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder baseViewHolder = new BaseViewHolder();

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_new_damage, parent, false);

            baseViewHolder.damageIcon = (ImageView) convertView.findViewById(R.id.damage_icon);
            baseViewHolder.damageZoneText = (FontableTextView) convertView.findViewById(R.id.damage_zone_text);
            baseViewHolder.descText = (FontableTextView) convertView.findViewById(R.id.desc_text);
            baseViewHolder.imageRecyclerView = (RecyclerView) convertView.findViewById(R.id.image_recycler_view);
            baseViewHolder.sideTypeImage = (ImageView) convertView.findViewById(R.id.side_type_image);

            baseViewHolder.bottomButtonsLayout = convertView.findViewById(R.id.bottom_buttons_layout);
            baseViewHolder.deleteBtn = convertView.findViewById(R.id.delete_btn);
            baseViewHolder.editBtn = convertView.findViewById(R.id.edit_btn);

            // The layout manager and the spacing decoration are added only on first inflation;
            // decorations accumulate, so adding one on every bind would stack the spacing on
            // reused rows.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            baseViewHolder.imageRecyclerView.setLayoutManager(layoutManager);

            baseViewHolder.imageRecyclerView.addItemDecoration(new SpacesItemDecoration(DpUtils.getPixelsFromDP(context, 20)));

            convertView.setTag(baseViewHolder);
        } else {
            baseViewHolder = (BaseViewHolder) convertView.getTag();
        }

        final DamageRecord damageRecord = getItem(position);

        // Picasso cancels any earlier request aimed at the same ImageView, so a recycled row does
        // not end up showing the previous record's picture.
        Picasso.with(context).load(damageRecord.getDamageType().getTypePicUrlSmall()).into(baseViewHolder.damageIcon);

        Picasso.with(context).load(damageRecord.getCarSide().getSideTypePicUrl()).into(baseViewHolder.sideTypeImage);

        baseViewHolder.damageZoneText.setText(damageRecord.getDamageAndZoneString());
        baseViewHolder.descText.setText(damageRecord.getDamageDescription());

        // A new photo adapter is created on each bind, tied to this row's record.
        DamageImagePreviewRecyclerViewAdapter damageImagePreviewRecyclerViewAdapter = new DamageImagePreviewRecyclerViewAdapter(context, damageRecord);
        baseViewHolder.imageRecyclerView.setAdapter(damageImagePreviewRecyclerViewAdapter);

        // The strip is hidden when the record's photo url list is null or empty.
        if (damageRecord.getPicsUrls() != null && !damageRecord.getPicsUrls().isEmpty()) {
            baseViewHolder.imageRecyclerView.setVisibility(View.VISIBLE);
        } else {
            baseViewHolder.imageRecyclerView.setVisibility(View.GONE);
        }

        if (isInEditMode) {
            baseViewHolder.bottomButtonsLayout.setVisibility(View.VISIBLE);

            // Listeners are attached only in edit mode; outside edit mode the buttons are hidden,
            // although they keep any listeners set earlier.
            baseViewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record leaves the shared list before the server request is made, and the
                    // refresh that follows does not wait on that request.
                    damages.remove(damageRecord);
                    new ApiDeleteDamageRecord(context).request(damageRecord.getId(), null, null);
                    // This override also updates the empty view: deleting the only record makes
                    // getCount 0, and the empty view is then shown.
                    notifyDataSetChanged();

                    if (onDeleteAction != null) {
                        onDeleteAction.execute();
                    }
                }
            });

            baseViewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The manager receives a new DamageRecord built from this one, not the listed
                    // object. The context must be an Activity so that the result comes back under
                    // EDIT_DAMAGE.
                    AddReportManager.getInstance().setCurrentDamageRecord(new DamageRecord(damageRecord));
                    ((Activity) context).startActivityForResult(new Intent(context, AddDamagePart1Activity.class), NewDamagesPreviewActivity.EDIT_DAMAGE);
                }
            });
        } else {
            baseViewHolder.bottomButtonsLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // emptyView is used without a null check, so this throws if setEmptyView was never called.
        emptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public void setOnDeleteAction(Action onDeleteAction) {
        this.onDeleteAction = onDeleteAction;
    }

    public static class BaseViewHolder {
        private ImageView damageIcon;
        private FontableTextView damageZoneText;
        private FontableTextView descText;
        private ImageView sideTypeImage;
        private RecyclerView imageRecyclerView;

        private View bottomButtonsLayout;
        private View deleteBtn;
        private View editBtn;

    }
}
