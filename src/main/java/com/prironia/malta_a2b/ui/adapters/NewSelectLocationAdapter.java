/*
 * Backs a list of address rows and, for a logged-in user, one extra row that opens the favourite
 * locations screen. The constructor and reloadList both pass the caller's addresses through
 * setAddresses, which copies them into a mixed Object list and may insert a marker object.
 * getItemViewType tells the marker from an address by its class, and getView inflates the layout
 * that matches. Tapping an address row passes its LatLngAddress to the onSelected action; tapping
 * the marker row starts FavoriteLocationsActivity.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.ui.activities.FavoriteLocationsActivity;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.List;

public class NewSelectLocationAdapter extends BaseAdapter {
    private static final int ITEM = 0;
    private static final int FAVORITE_BUTTON = 1;

    private List<Object> addresses;
    private Context context;
    private TAction<LatLngAddress> onSelected;
    private OnMoreOptionsClick onMoreOptionsClick;

    public NewSelectLocationAdapter(Context context, TAction<LatLngAddress> onSelected) {
        this(context, new ArrayList<LatLngAddress>(), onSelected);
    }

    public NewSelectLocationAdapter(Context context, List<LatLngAddress> addresses, TAction<LatLngAddress> onSelected) {
        this.context = context;
        setAddresses(addresses);
        this.onSelected = onSelected;
    }

    /**
     * Copies the input, so later changes to the caller's list are not seen until reloadList runs
     * again. The marker is added only when a user is logged in, the list is non-empty and some
     * entry has type 0 or 1; with no such entry there is no marker row. Example: types [2, 2, 0,
     * 1] give [a, b, marker, c, d], so every address from index 2 on moves down one position.
     */
    private void setAddresses(List<LatLngAddress> addresses) {
        this.addresses = new ArrayList<Object>(addresses);
        if (UserManager.getInstance().getCurrentUser() != null && !this.addresses.isEmpty()) {
            // The favourite locations row goes before the first address of type 0 or 1, after the
            // user's saved places.
            boolean found = false;
            // The found flag stops the loop after one insertion; without it, the address just
            // pushed to i + 1 would match again on the next pass and a marker would be inserted on
            // every step.
            for (int i = 0; i < this.addresses.size() && !found; i++) {
                if (this.addresses.get(i) != null
                        && this.addresses.get(i) instanceof LatLngAddress
                        && (((LatLngAddress) this.addresses.get(i)).getType() == 0
                        || ((LatLngAddress) this.addresses.get(i)).getType() == 1)) {
                    this.addresses.add(i, new FavoriteButtonObject());
                    found = true;
                }
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two row types, so the list never hands a favourite row's view to an address row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not a LatLngAddress is treated as the favourites row, whether it is
        // the marker or a null.
        return getItem(position) instanceof LatLngAddress ? ITEM : FAVORITE_BUTTON;
    }

    @Override
    public int getCount() {
        return addresses != null ? addresses.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so once the marker is inserted, each address after it has an id
        // one higher than its index in the caller's list.
        return position;
    }


    // An interface for get notification when click on more options
    public interface OnMoreOptionsClick {
        void onClick(LatLngAddress address);
    }

    public void setOnMoreOptionsClick(OnMoreOptionsClick onMoreOptionsClick) {
        this.onMoreOptionsClick = onMoreOptionsClick;
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (getItemViewType(position) == ITEM) {
            final ViewHolderItem mViewHolder;
            if (view == null) {
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_location, viewGroup, false);
                mViewHolder = new ViewHolderItem();
                mViewHolder.icon = (ImageView) view.findViewById(R.id.icon);
                mViewHolder.addressTextView = (FontableTextView) view.findViewById(R.id.address_text_view);
                mViewHolder.subAddressTextView = (FontableTextView) view.findViewById(R.id.sub_address_text_view);
                mViewHolder.moreOptionsBtn = (ImageView) view.findViewById(R.id.more_options_btn);

                mViewHolder.subAddressTextView.setVisibility(View.GONE);
                mViewHolder.moreOptionsBtn.setVisibility(View.INVISIBLE);
                view.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolderItem) view.getTag();
            }

            final LatLngAddress currentItem = (LatLngAddress) getItem(position);

            // Each bind sets the text, icon and visibilities again, since a recycled view still
            // holds the previous address's values.
            if (view != null && currentItem != null) {
                mViewHolder.addressTextView.setText(currentItem.getAddress());
                mViewHolder.icon.setImageResource(currentItem.getTypeIconRes());
                mViewHolder.moreOptionsBtn.setVisibility(View.GONE);
                mViewHolder.subAddressTextView.setText(currentItem.getTypeName());
                // The type name is shown under the address only for a logged-in user and only for
                // types other than 0 and 1, the same types that decide where the marker goes.
                mViewHolder.subAddressTextView.setVisibility(
                        (UserManager.getInstance().getCurrentUser() != null && currentItem.getType() != 1 && currentItem.getType() != 0)
                                ? View.VISIBLE : View.GONE);
            }

            // The listener is replaced on each bind so a recycled view reports the address now at
            // this position, not the one it was first built for.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSelected != null) onSelected.execute(currentItem);
                }
            });
        } else if (getItemViewType(position) == FAVORITE_BUTTON) {
            if (view == null) {
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.header_favorite_locations, viewGroup, false);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast needs the adapter's context to be an Activity; any other Context
                    // throws ClassCastException when this row is tapped.
                    FavoriteLocationsActivity.start((Activity) context);
                }
            });
        }
        return view;
    }

    public void reloadList(List<LatLngAddress> addresses) {
        // Rebuilds the list and its marker before notifying, so the ListView reads the new count
        // and view types together.
        setAddresses(addresses);
        notifyDataSetChanged();
    }

    public static class ViewHolderItem {
        FontableTextView addressTextView;
        FontableTextView subAddressTextView;
        ImageView icon;
        ImageView moreOptionsBtn;
    }

    private class FavoriteButtonObject {

    }
}
