/*
 * Lists the damages of one side record, one row each. A row shows the damage type's small icon, a
 * damage-and-zone text, the description and a horizontal strip of photo thumbnails. Rows reuse
 * their views through a tagged holder, and each bind attaches a new
 * DamageImagePreviewRecyclerViewAdapter for that damage's photos.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.damage_report.DamageRecord;
import com.prironia.malta_a2b.framework.models.damage_report.SideRecord;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.commonutils.DpUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DamageRecordAdapter extends BaseAdapter {

    private final Context context;
    private SideRecord sideRecord;
    /**
     * Stays null when the side record is null; getCount then returns 0, so getItem is never
     * reached.
     */
    private ArrayList<DamageRecord> damages;


    public DamageRecordAdapter(Context context, SideRecord sideRecord) {
        this.context = context;
        this.sideRecord = sideRecord;
        if(this.sideRecord != null)
            this.damages = sideRecord.getDamages();
    }

    @Override
    public int getCount() {
        return (this.damages != null ? this.damages.size() : 0);
    }

    @Override
    public DamageRecord getItem(int position) {
        return this.damages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder viewHolder = new BaseViewHolder();
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout manager and spacing decoration are set only when a row is created, because
        // adding the decoration on every bind would stack the spacing each time a view is reused.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_damage, parent, false);
            viewHolder.damageIcon = (ImageView) convertView.findViewById(R.id.damage_icon);
            viewHolder.damageZoneText = (FontableTextView) convertView.findViewById(R.id.damage_zone_text);
            viewHolder.descText = (FontableTextView) convertView.findViewById(R.id.desc_text);
            viewHolder.imageRecyclerView = (RecyclerView) convertView.findViewById(R.id.image_recycler_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            viewHolder.imageRecyclerView.setLayoutManager(linearLayoutManager);
            // The 20 dp spacing is converted to pixels for the screen density before it is passed
            // on.
            viewHolder.imageRecyclerView.addItemDecoration(new SpacesItemDecoration(DpUtils.getPixelsFromDP(context, 20.0F)));
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (BaseViewHolder) convertView.getTag();

        DamageRecord damageRecord = getItem(position);
        Picasso.with(context).load(damageRecord.getDamageType().getTypePicUrlSmall()).into(viewHolder.damageIcon);
        viewHolder.damageZoneText.setText(damageRecord.getDamageAndZoneString());
        viewHolder.descText.setText(damageRecord.getDamageDescription());
        // A new preview adapter is set on every bind, so a reused row shows this damage's photos
        // rather than the previous damage's.
        viewHolder.imageRecyclerView.setAdapter(new DamageImagePreviewRecyclerViewAdapter(context, damageRecord));

        // The strip is hidden for a null or empty list. The else branch is needed because a reused
        // row may have been hidden by an earlier bind.
        if(damageRecord.getPicsUrls() == null || damageRecord.getPicsUrls().isEmpty())
            viewHolder.imageRecyclerView.setVisibility(View.GONE);
        else
            viewHolder.imageRecyclerView.setVisibility(View.VISIBLE);

        return convertView;
    }


    public static class BaseViewHolder{
        private ImageView damageIcon;
        private FontableTextView damageZoneText;
        private FontableTextView descText;
        private RecyclerView imageRecyclerView;
    }
}
