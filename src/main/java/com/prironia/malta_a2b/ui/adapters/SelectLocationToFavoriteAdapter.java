/*
 * Lists addresses as single-line rows for picking one to save as a favourite, and reports a tap
 * through the OnAddressClickListener given to setOnAddressClickListener rather than through a
 * constructor argument. It holds the caller's list itself, and reloadList replaces that list and
 * notifies the ListView.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.List;

public class SelectLocationToFavoriteAdapter extends BaseAdapter {
    private List<LatLngAddress> addresses;
    private Context context;
    private TAction<LatLngAddress> onSelected;
    private OnAddressClickListener onAddressClickListener;

    public SelectLocationToFavoriteAdapter(Context context) {
        this(context, new ArrayList<LatLngAddress>());
    }

    public SelectLocationToFavoriteAdapter(Context context, List<LatLngAddress> addresses) {
        this.context = context;
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return addresses != null ? addresses.size() : 0;
    }

    @Override
    public LatLngAddress getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    // Notified when an address row is clicked
    public interface OnAddressClickListener {
        void onAddressClick(LatLngAddress address);
    }

    /**
     * The click handler reads this field at tap time, so setting it after rows are on screen takes
     * effect without a rebind.
     */
    public void setOnAddressClickListener(OnAddressClickListener onAddressClickListener) {
        this.onAddressClickListener = onAddressClickListener;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolderItem mViewHolder;

        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_location, viewGroup, false);
            mViewHolder = new ViewHolderItem();
            mViewHolder.icon = (ImageView) view.findViewById(R.id.icon);
            mViewHolder.addressTextView = (FontableTextView) view.findViewById(R.id.address_text_view);
            mViewHolder.subAddressTextView = (FontableTextView) view.findViewById(R.id.sub_address_text_view);
            mViewHolder.moreOptionsBtn = (ImageView) view.findViewById(R.id.more_options_btn);

            // Hidden once at inflation and never touched by binding, so these parts of the shared
            // item_location layout stay hidden on recycled rows.
            mViewHolder.subAddressTextView.setVisibility(View.GONE);
            mViewHolder.moreOptionsBtn.setVisibility(View.INVISIBLE);
            view.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolderItem) view.getTag();
        }

        final LatLngAddress currentItem = getItem(i);

        // Only the address text is bound; the icon keeps whatever the layout gives it.
        if (view != null && currentItem != null) {
            mViewHolder.addressTextView.setText(currentItem.getAddress());
        }

        // Replaced on each bind so a recycled row reports the address now at its position; until a
        // listener is set, taps are ignored.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAddressClickListener != null) onAddressClickListener.onAddressClick(currentItem);
            }
        });

        return view;
    }

    public void reloadList(List<LatLngAddress> addresses) {
        // Takes the caller's list as it is; a null list shows as empty.
        this.addresses = addresses;

        notifyDataSetChanged();
    }

    public static class ViewHolderItem {
        FontableTextView addressTextView;
        FontableTextView subAddressTextView;
        ImageView icon;
        ImageView moreOptionsBtn;
    }
}
