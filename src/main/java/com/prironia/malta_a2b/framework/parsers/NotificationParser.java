/*
 * Fills a cached Notification with its content text and sent time. Each is written only when its
 * key is present and non-null.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.Notification;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationParser extends AutoTelGeneralParser<Notification> {

	@Override
	public Notification parseToSingle(JSONObject jsonObject)
			throws JSONException {
		Notification notification = getObjectFromCache (jsonObject);

		if (hasAndNotNull(jsonObject, "notificationContent")) {
			notification.setNotificationContent(safeParseString(jsonObject, "notificationContent"));
		}
		if (hasAndNotNull(jsonObject, "sentTime")) {
			// safeParseDate never returns null for a string value. Text that no pattern reads
			// becomes the Unix epoch, or the date read from its leading part.
			notification.setSentTime(safeParseDate(jsonObject, "sentTime"));
		}

		return notification;
	}

	@Override
	protected Class getType() {
		return Notification.class;
	}
}
