/*
 * Feeds a list view with one row per user, taken from the UserManager singleton once in the
 * constructor, and highlights the row of the current user. getView inflates or reuses a row and
 * then picks a colour scheme by the hosting context: light tones when that context is a
 * MainActivity, pink and black anywhere else. Tapping a row passes that row's user to the optional
 * selection callback. The list reference is read only at construction and is never replaced
 * afterwards.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.content.Context;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.List;

public class DriversAdapter extends BaseAdapter {

    private final Context context;
    private final TAction<User> onSelectAction;
    /**
     * Assigned once in the constructor. getCount treats null as zero rows, but getItem indexes
     * into it directly.
     */
    private List<User> users;

    public DriversAdapter(Context context, TAction<User> action) {
        this.context = context;
        this.onSelectAction = action;
        this.users = UserManager.getInstance().getUsers();
    }

    @Override
    public int getCount() {
        return users != null ? users.size() : 0;
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh holder is built on every call, but it is filled only for newly inflated rows; a
        // recycled row replaces it with the holder stored in the view's tag.
        BaseViewHolder baseViewHolder = new BaseViewHolder();

        final User user = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Views are looked up only on first inflation and kept in the tag, so binding a recycled
        // row skips findViewById entirely.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_side_menu_driver, parent, false);

            baseViewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
            baseViewHolder.driverImage = (ImageView) convertView.findViewById(R.id.driver_image);
            baseViewHolder.driverName = (FontableTextView) convertView.findViewById(R.id.driver_name);
            baseViewHolder.driverStatus = (FontableTextView) convertView.findViewById(R.id.driver_user_status);

            convertView.setTag(baseViewHolder);
        } else {
            baseViewHolder = (BaseViewHolder) convertView.getTag();
        }

        int white_80Color = context.getResources().getColor(R.color.white_80);
        int whiteColor = context.getResources().getColor(R.color.white);
        int blackColor = context.getResources().getColor(R.color.black);
        int pinkColor = context.getResources().getColor(R.color.lipstick_pink);

        // The light scheme applies only when the adapter was created with a MainActivity context;
        // any other context gets pink for the current user and black for everyone else.
        if (context instanceof MainActivity) {
            // Uses equals on the current user, so getCurrentUser must not return null while rows
            // are being bound.
            if (UserManager.getInstance().getCurrentUser().equals(user)) {
                baseViewHolder.driverName.setTextColor(whiteColor);
                baseViewHolder.driverName.setFont(1);

                baseViewHolder.driverStatus.setVisibility(View.VISIBLE);

                // Each branch sets text colour, font, status visibility and icon tint, so a
                // recycled row never keeps the styling of the user it showed before.
                DrawableCompat.setTint(baseViewHolder.driverImage.getDrawable(), whiteColor);
            } else {
                baseViewHolder.driverName.setTextColor(white_80Color);
                baseViewHolder.driverName.setFont(0);

                baseViewHolder.driverStatus.setVisibility(View.GONE);

                DrawableCompat.setTint(baseViewHolder.driverImage.getDrawable(), white_80Color);
            }
        } else {
            if (UserManager.getInstance().getCurrentUser().equals(user)) {
                baseViewHolder.driverName.setTextColor(pinkColor);
                baseViewHolder.driverName.setFont(1);

                baseViewHolder.driverStatus.setVisibility(View.VISIBLE);
                baseViewHolder.driverStatus.setTextColor(pinkColor);

                DrawableCompat.setTint(baseViewHolder.driverImage.getDrawable(), pinkColor);
            } else {
                baseViewHolder.driverName.setTextColor(blackColor);
                baseViewHolder.driverName.setFont(0);

                baseViewHolder.driverStatus.setVisibility(View.GONE);
                baseViewHolder.driverStatus.setTextColor(blackColor);

                DrawableCompat.setTint(baseViewHolder.driverImage.getDrawable(), blackColor);
            }
        }

        baseViewHolder.driverName.setText(user.getMemberFullName());

        // A new listener is attached on every bind so that a tap delivers the user now at this
        // position, not the user the view was first inflated for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSelectAction != null)
                    onSelectAction.execute(user);
            }
        });
        return convertView;
    }

    /**
     * The fields are private, yet getView can still set them because the outer class may access
     * private members of its nested classes.
     */
    public static class BaseViewHolder {
        private LinearLayout itemLayout;
        private ImageView driverImage;
        private FontableTextView driverName;
        private FontableTextView driverStatus;
    }
}
