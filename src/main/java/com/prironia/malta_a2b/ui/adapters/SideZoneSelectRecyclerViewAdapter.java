/*
 * Shows every side type from SideTypeCache as a selectable image tile with its name, and reports
 * the tapped type to onSelectSideAction. The list is copied from the cache once in the
 * constructor, so types added to the cache later do not appear. The current choice lives in
 * selectedSide, set by a tap or by setSelectedSide and read back with getSelectedSide; a tap also
 * rebinds all tiles so only the chosen one is highlighted.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.caches.SideTypeCache;
import com.prironia.malta_a2b.framework.models.damage_report.SideType;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.commonutils.DpUtils;
import com.monkeytechy.framework.interfaces.TAction;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SideZoneSelectRecyclerViewAdapter extends RecyclerView.Adapter<SideZoneSelectRecyclerViewAdapter.CustomViewHolder> {
    private List<SideType> feedItemList;

    private final TAction<SideType> onSelectSideAction;
    private SideType selectedSide;
    public SideType getSelectedSide() {
        return selectedSide;
    }
    private Context mContext;

    public SideZoneSelectRecyclerViewAdapter(Context context, TAction<SideType> onSelectSideAction) {
        feedItemList = new ArrayList<>(SideTypeCache.getInstance().getAllObjects());
        this.onSelectSideAction = onSelectSideAction;
        this.mContext = context;
    }


    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflate the view.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_side_zone, null);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        // Bind the UI.
        final SideType feedItem = feedItemList.get(i);

        // Load the side image.
        Picasso.with(mContext).load(feedItem.getSideTypePicUrl()).into(customViewHolder.sideImage);

        // Setup the side text.
        customViewHolder.sideNameText.setText(feedItem.getName());

        customViewHolder.mainView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field is set before the action runs, so getSelectedSide already
                        // returns the new type inside the callback.
                        selectedSide = feedItem;
                        onSelectSideAction.execute(feedItem);
                        // Rebinding every tile is what removes the highlight from the previous
                        // choice.
                        notifyDataSetChanged();
                    }
                });

        // The chosen tile gets a red frame from 2 dp of padding over its background, font 2 and
        // full opacity; every other tile gets a grey 1 dp frame, font 4 and 0.6 opacity, so
        // unselected names look dimmed. Both branches set the same properties so a recycled holder
        // never keeps a stale look.
        if (selectedSide != null && feedItem.equals(selectedSide)) {
            customViewHolder.sideImage.setBackgroundResource(R.drawable.red_rect);
            int padding = DpUtils.getPixelsFromDP(mContext, 2);
            customViewHolder.sideImage.setPadding(padding, padding, padding, padding);
            customViewHolder.sideNameText.setFont(2);
            customViewHolder.sideNameText.setAlpha(1F);
        } else {
            customViewHolder.sideImage.setBackgroundResource(R.drawable.grey_rect);
            int padding = DpUtils.getPixelsFromDP(mContext, 1);
            customViewHolder.sideImage.setPadding(padding, padding, padding, padding);
            customViewHolder.sideNameText.setFont(4);
            customViewHolder.sideNameText.setAlpha(0.6F);
        }
    }

    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ImageView sideImage;
        protected FontableTextView sideNameText;
        protected FontableTextView numberOfHitsText;
        protected View mainView;

        public CustomViewHolder(View view) {
            super(view);
            this.sideImage = (ImageView) view.findViewById(R.id.side_image);
            this.sideNameText = (FontableTextView) view.findViewById(R.id.side_name_text);
            this.numberOfHitsText = (FontableTextView)
                    view.findViewById(R.id.number_of_hits_text);
            // This adapter binds no hit count into the shared item_side_zone layout, so the count
            // text is hidden once when the holder is built and stays hidden on reuse.
            numberOfHitsText.setVisibility(View.GONE);
            mainView = view;
        }
    }

    /**
     * Only stores the type without notifying, so tiles on screen keep their old highlight until
     * they are rebound.
     */
    public void setSelectedSide(SideType selectedSide) {
        this.selectedSide = selectedSide;
    }
}
