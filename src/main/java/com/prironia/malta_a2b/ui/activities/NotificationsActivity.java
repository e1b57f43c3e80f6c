/*
 * Shows the current user's notifications in a list under a titled bar whose right button acts as
 * back. Everything is set up once in onCreate from the user held by UserManager, so notifications
 * added later appear only when the screen is created again.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Notification;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.ui.adapters.NotificationsAdapter;

import java.util.ArrayList;

/**
 * Lists the current user's notifications, newest first. With no user or no notifications it
 * shows the empty text.
 */
public class NotificationsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        ((TextView) findViewById(R.id.title_text)).setText(R.string.notifications_title);
        ImageView rightImageButton = (ImageView) findViewById(R.id.right_image_button);
        rightImageButton.setImageResource(R.drawable.back);
        rightImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button behaves exactly like the system back key.
                onBackPressed();
            }
        });

        // A missing user or a null list both give the adapter null instead of a list.
        User user = UserManager.getInstance().getCurrentUser();
        // The adapter reverses the list it is given in place, so it gets a copy.
        ArrayList<Notification> notifications = user != null && user.getNotifications() != null
                ? new ArrayList<>(user.getNotifications()) : null;
        ListView listView = (ListView) findViewById(R.id.list_view);
        // The empty view is linked to the list, which shows it whenever the adapter reports no
        // rows.
        listView.setEmptyView(findViewById(R.id.empty_text));
        listView.setAdapter(new NotificationsAdapter(this, notifications));
    }
}
