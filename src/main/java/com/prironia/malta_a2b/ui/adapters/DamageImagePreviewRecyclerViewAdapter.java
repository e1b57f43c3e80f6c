/*
 * Shows a damage record's photo URLs as thumbnails in a RecyclerView, loading each with Picasso,
 * and opens the image slider for that record at the tapped index.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.damage_report.DamageRecord;
import com.prironia.malta_a2b.ui.activities.DamageImagesSliderActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DamageImagePreviewRecyclerViewAdapter extends RecyclerView.Adapter<DamageImagePreviewRecyclerViewAdapter.CustomViewHolder> {
    private List<String> feedItemList;
    private DamageRecord damageRecord;

    private Context context;

    public DamageImagePreviewRecyclerViewAdapter(Context context, DamageRecord damageRecord) {
        this.damageRecord = damageRecord;
        // The adapter reads whatever list getPicsUrls returns at construction; if the record later
        // gets a different list, this adapter does not see it, and a null list gives zero items.
        this.feedItemList = damageRecord.getPicsUrls();
        this.context = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_damage_image_preview, null);
        return new CustomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int position) {
        final String url = feedItemList.get(position);
        Picasso.with(context).load(url).into(customViewHolder.damageImage);
        customViewHolder.damageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the index of this URL in the list, captured when the row binds, so
                // the slider opens on the tapped picture.
                DamageImagesSliderActivity.start(context, damageRecord, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (feedItemList != null ? feedItemList.size() : 0);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ImageView damageImage;

        public CustomViewHolder(View view) {
            super(view);
            this.damageImage = (ImageView) view.findViewById(R.id.damage_image);
        }
    }
}
