/*
 * Backs a list of saved locations, led by a row that opens the add-favourite screen. setAddresses
 * rebuilds the backing list with a marker object first and the addresses after it. getItemViewType
 * tells the two row kinds apart by each entry's class, and getView dispatches on that type.
 * Address rows report taps to the optional selection callback, while the leading row starts an
 * activity and so needs the context to be an Activity. reloadList swaps in new data and notifies
 * the list.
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
import com.prironia.malta_a2b.ui.activities.AddFavoriteLocationActivity;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.List;

public class FavoriteLocationAdapter extends BaseAdapter {


    /**
     * These type ids must lie between 0 and getViewTypeCount() minus 1 for the list's view
     * recycling to work.
     */
    private static final int ITEM = 0;
    private static final int FAVORITE_BUTTON = 1;

    private Context context;
    /**
     * Typed as Object because it mixes the FavoriteButtonObject marker at index 0 with
     * LatLngAddress entries after it.
     */
    private List<Object> addresses;
    private TAction<LatLngAddress> onSelected;

    public FavoriteLocationAdapter(Context context, TAction<LatLngAddress> onSelect) {
        // Starts with no addresses, so a signed-in user sees only the add row and a signed-out
        // user sees no rows at all.
        this(context, new ArrayList<LatLngAddress>(), onSelect);
    }

    public FavoriteLocationAdapter(Context context, List<LatLngAddress> addresses, TAction<LatLngAddress> onSelected) {
        this.context = context;
        setAddresses(addresses);
        this.onSelected = onSelected;
    }

    /**
     * This always builds a new list. Entries are copied, after the add-favourite row, only while a
     * user is signed in, so with no current user the list stays empty. When a user is signed in,
     * the argument must not be null.
     */
    private void setAddresses(List<LatLngAddress> addresses) {
        this.addresses = new ArrayList<>();
        if (UserManager.getInstance().getCurrentUser() != null) {
            this.addresses.add(new FavoriteButtonObject());
            this.addresses.addAll(addresses);
        }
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
        return position;
    }

    public static class ViewHolderItem {
        ImageView icon;
        FontableTextView addressTextView;
        FontableTextView subAddressTextView;
        ImageView moreOptionsBtn;
    }

    @Override
    public int getViewTypeCount() {
        // Two row types, so the list never hands the add-favourite row's view to an address row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // Any entry that is not a LatLngAddress maps to the button type. For example, with two
        // addresses, positions 0, 1 and 2 give types 1, 0 and 0.
        return getItem(position) instanceof LatLngAddress ? ITEM : FAVORITE_BUTTON;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (getItemViewType(position) == ITEM) {

            ViewHolderItem viewHolderItem;
            if (convertView == null) {

                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.item_location, parent, false);

                viewHolderItem = new ViewHolderItem();
                viewHolderItem.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolderItem.addressTextView = (FontableTextView) convertView.findViewById(R.id.address_text_view);
                viewHolderItem.subAddressTextView = (FontableTextView) convertView.findViewById(R.id.sub_address_text_view);
                viewHolderItem.moreOptionsBtn = (ImageView) convertView.findViewById(R.id.more_options_btn);

                // The sub-address starts hidden and the options button is made invisible while
                // keeping its space; the sub-address visibility is set again on every bind below.
                viewHolderItem.subAddressTextView.setVisibility(View.GONE);
                viewHolderItem.moreOptionsBtn.setVisibility(View.INVISIBLE);

                convertView.setTag(viewHolderItem);
            } else {

                viewHolderItem = (ViewHolderItem) convertView.getTag();
            }

            final LatLngAddress currentItem = (LatLngAddress) getItem(position);

            // A null entry skips all binding, so its row keeps the text and icon the recycled view
            // already held.
            if (convertView != null && currentItem != null) {
                if (currentItem.getAddress() != null)
                    viewHolderItem.addressTextView.setText(currentItem.getAddress());

                viewHolderItem.icon.setImageResource(currentItem.getTypeIconRes());

                viewHolderItem.subAddressTextView.setText(currentItem.getTypeName());
                // the type name is hidden for location types 0 and 1
                viewHolderItem.subAddressTextView.setVisibility((UserManager.getInstance().getCurrentUser() != null &&
                        currentItem.getType() != 1 && currentItem.getType() != 0)
                        ? View.VISIBLE : View.GONE);
            }

            // Reattached on each bind so that a tap delivers the address now shown at this
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSelected != null)
                        onSelected.execute(currentItem);
                }
            });
        } else if (getItemViewType(position) == FAVORITE_BUTTON) {

            // The add row needs no holder because nothing in it varies by position; only its click
            // listener is set.
            if (convertView == null) {

                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.header_add_favorite_locations, parent, false);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The cast requires that the adapter was built with an Activity context,
                    // otherwise the tap throws ClassCastException.
                    AddFavoriteLocationActivity.start((Activity) context);
                }
            });
        }

        return convertView;
    }

    /**
     * Because it goes through setAddresses, the sign-in check is applied again on every reload, so
     * signing in or out takes effect at the next reload.
     */
    public void reloadList(List<LatLngAddress> addresses) {

        setAddresses(addresses);
        notifyDataSetChanged();
    }

    /**
     * An empty marker type: only its class matters, since it is the entry that selects the button
     * row.
     */
    private class FavoriteButtonObject {

    }
}
