/*
 * Shows the sides recorded in a damage report as image tiles, each with the side type's picture,
 * its name and its number of hits. The adapter reads the sides list straight from the
 * DamageReport, so each bind shows that list's current contents. One side at a time is marked as
 * selected: a tap stores it, passes it to onSelectSideAction, and rebinds every tile so the old
 * selection loses its highlight and the new one gains it.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.damage_report.DamageReport;
import com.prironia.malta_a2b.framework.models.damage_report.SideRecord;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.commonutils.DpUtils;
import com.monkeytechy.framework.interfaces.TAction;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SideZoneRecyclerViewAdapter extends RecyclerView.Adapter<SideZoneRecyclerViewAdapter.CustomViewHolder> {
    private List<SideRecord> feedItemList;

    private final TAction<SideRecord> onSelectSideAction;
    private SideRecord selectedSide;
    private Context mContext;

    public SideZoneRecyclerViewAdapter(Context context, DamageReport damageReport, TAction<SideRecord> onSelectSideAction) {
        // init all fields.
        this.damageReport = damageReport;
        this.feedItemList = damageReport.getSides();
        this.onSelectSideAction = onSelectSideAction;
        this.mContext = context;
    }

    private final DamageReport damageReport;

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
        final SideRecord feedItem = feedItemList.get(i);

        // Load the side image.
        Picasso.with(mContext).load(feedItem.getType().getSideTypePicUrl()).into(customViewHolder.sideImage);

        // Setup the side text.
        customViewHolder.sideNameText.setText(feedItem.getType().getName());

        // Setup the number of hits.
        customViewHolder.numberOfHitsText.setText(feedItem.getNumberOfHitsString());

        // The listener is set on every bind so a recycled holder acts on the side now at its
        // position.
        customViewHolder.mainView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedSide = feedItem;
                        onSelectSideAction.execute(feedItem);
                        // Rebinding every item is what clears the highlight from the previously
                        // selected tile, which this handler never touches directly.
                        notifyDataSetChanged();
                    }
                });

        // Sides are matched with equals, so the highlight follows an equal SideRecord even when
        // setSelectedSide received a different object. The selected tile gets a red background
        // showing through 2 dp of padding as a frame around the image, and font 1 on both texts;
        // others get a grey 1 dp frame and font 0. Both branches set the same properties, so a
        // recycled holder never keeps a stale look.
        if (selectedSide != null && feedItem.equals(selectedSide)) {
            customViewHolder.sideImage.setBackgroundResource(R.drawable.red_rect);
            int padding = DpUtils.getPixelsFromDP(mContext, 2);
            customViewHolder.sideImage.setPadding(padding, padding, padding, padding);
            customViewHolder.sideNameText.setFont(1);
            customViewHolder.numberOfHitsText.setFont(1);
        } else {
            customViewHolder.sideImage.setBackgroundResource(R.drawable.grey_rect);
            int padding = DpUtils.getPixelsFromDP(mContext, 1);
            customViewHolder.sideImage.setPadding(padding, padding, padding, padding);
            customViewHolder.sideNameText.setFont(0);
            customViewHolder.numberOfHitsText.setFont(0);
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
            this.numberOfHitsText = (FontableTextView) view.findViewById(R.id.number_of_hits_text);
            mainView = view;
        }
    }

    /**
     * Only stores the side and does not notify, so tiles already on screen keep their old
     * highlight until they are bound again.
     */
    public void setSelectedSide(SideRecord selectedSide) {
        this.selectedSide = selectedSide;
    }
}
