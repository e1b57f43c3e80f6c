/*
 * Shows notifications, each row holding its content text and its sent time formatted by
 * DateFormat, in the reverse of the order they are handed in. The constructor and reload both
 * replace a null list with an empty one and then reverse the list in place, so the caller's own
 * list is reordered as well.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.Notification;
import com.prironia.malta_a2b.framework.utils.DateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationsAdapter extends BaseAdapter {
    private final Context context;
    private List<Notification> notifications;


    public NotificationsAdapter(Context context, ArrayList<Notification> notifications) {
        this.context = context;
        this.notifications = notifications;
        if (this.notifications == null) {
            this.notifications = new ArrayList<>();
        }
        // Reversing twice restores the order, so passing the same list object to reload again
        // flips it back.
        Collections.reverse(this.notifications);
    }

    @Override
    public int getCount() {
        return notifications != null ? notifications.size() : 0;
    }

    @Override
    public Notification getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void reload(ArrayList<Notification> notifications)
    {
        this.notifications = notifications;
        if (this.notifications == null) {
            this.notifications = new ArrayList<>();
        }
        Collections.reverse(this.notifications);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        BaseViewHolder baseViewHolder = new BaseViewHolder();

        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A holder is filled and tagged only for a freshly inflated row; a recycled row reuses the
        // holder stored in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_notification, viewGroup, false);
            baseViewHolder.body = (TextView) view.findViewById(R.id.body_text_view);
            baseViewHolder.date = (TextView) view.findViewById(R.id.timestamp_text_view);
            view.setTag(baseViewHolder);
        } else {
            baseViewHolder = (BaseViewHolder)view.getTag();
        }

        Notification notification = this.getItem(position);
        // Null content shows as an empty string, so a recycled row does not keep the previous
        // notification's text.
        baseViewHolder.body.setText(notification.getNotificationContent() != null ? notification.getNotificationContent() : "");
        baseViewHolder.date.setText(DateFormat.format(notification.getSentTime()));

        return view;
    }

    public static class BaseViewHolder {
        private TextView body;
        private TextView date;
    }
}
