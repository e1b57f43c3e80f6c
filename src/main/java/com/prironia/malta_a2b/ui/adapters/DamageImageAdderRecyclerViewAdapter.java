/*
 * Backs a RecyclerView of damage photo URLs with an add button fixed at position 0, so list index
 * i is shown at adapter position i+1. Each URL is loaded into its thumbnail with Picasso. Adding
 * and deleting both change the list and then copy all of it into the current damage record of
 * AddReportManager, so the record matches what the adapter holds. A delete also sends a delete
 * request for that image.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.AddReportManager;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiDeleteImage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DamageImageAdderRecyclerViewAdapter extends RecyclerView.Adapter<DamageImageAdderRecyclerViewAdapter.CustomViewHolder> {
    private static final int HEADER = 0;
    private static final int ITEM = 1;

    /**
     * Never null after the constructor or setImagesUrl, because both replace null with an empty
     * list.
     */
    private ArrayList<String> feedItemList;

    private Context context;
    /**
     * Read each time position 0 binds, so a later setOnHeaderClick takes effect at the next bind
     * of the header.
     */
    private View.OnClickListener onHeaderClick;

    public DamageImageAdderRecyclerViewAdapter(Context context, ArrayList<String> feedItemList) {
        this.feedItemList = feedItemList;
        if(this.feedItemList == null)
            this.feedItemList = new ArrayList<>();
        this.context = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_add_damage_image_button, null);
            return new HeaderViewHolder(v);
        }
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_add_damage_image, null);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int position) {
        // Position 0 is always the header, matching getItemViewType, so the cast holds. Other
        // positions map to list index position-1; for example, position 2 shows the second URL.
        if (position == 0) {
            ((HeaderViewHolder) customViewHolder).mainLayout.setOnClickListener(onHeaderClick);
        } else {
            final String feedItem = feedItemList.get(position -1);
            Picasso.with(context).load(feedItem).into(((ItemViewHolder) customViewHolder).damageImage);
            ((ItemViewHolder) customViewHolder).deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by value, so with duplicate URLs the first equal entry is the one
                    // removed. The delete request passes null for both of its later arguments.
                    feedItemList.remove(feedItem);
                    ApiDeleteImage apiDeleteImage = new ApiDeleteImage(context);
                    apiDeleteImage.request(feedItem, null, null);
                    AddReportManager.getInstance().getCurrentDamageRecord().setPicsUrls(new ArrayList<String>(feedItemList));
                    // A full refresh is used because the removed item's adapter position is not
                    // tracked here.
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, so an empty list gives 1, the add button alone.
        return (feedItemList != null ? feedItemList.size()+1 : 1);
    }

    public void setOnHeaderClick(View.OnClickListener onHeaderClick) {
        this.onHeaderClick = onHeaderClick;
    }

    public void addUrl(String url) {
        // New URLs go to the front, so they show right after the add button, and the record
        // receives a copy of the whole list.
        feedItemList.add(0, url);
        AddReportManager.getInstance().getCurrentDamageRecord().setPicsUrls(new ArrayList<String>(feedItemList));
    }

    public void setImagesUrl(ArrayList<String> feedItems) {
        // Unlike addUrl, this leaves the current damage record's picture list as it was.
        feedItemList = feedItems;
        if(feedItemList == null)
            feedItemList = new ArrayList<>();

    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER;
        }
        return ITEM;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        public CustomViewHolder(View view) {
            super(view);
        }
    }

    class HeaderViewHolder extends CustomViewHolder {
        protected View mainLayout;

        public HeaderViewHolder(View view) {
            super(view);
            this.mainLayout = view.findViewById(R.id.main_layout);
        }
    }

    class ItemViewHolder extends CustomViewHolder {
        protected ImageView damageImage;
        protected View deleteBtn;

        public ItemViewHolder(View view) {
            super(view);
            this.damageImage = (ImageView) view.findViewById(R.id.damage_image);
            this.deleteBtn = view.findViewById(R.id.delete_btn);
        }
    }
}
