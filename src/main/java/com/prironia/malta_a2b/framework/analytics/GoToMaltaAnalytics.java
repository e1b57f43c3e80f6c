/*
 * Logs the app's analytics events to Firebase Analytics. Each public method names one event and
 * builds its parameters through params, then logEvent passes the bundle to the FirebaseAnalytics
 * instance for the given context. Every event carries user_id, lat and lng, and
 * reservation_created adds the car's position under keys of its own.
 */
package com.prironia.malta_a2b.framework.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's analytics events through FirebaseAnalytics. Callers pass "" for unknown values.
 */
public class GoToMaltaAnalytics {

    public static void AppOpenAnalytics(Context context, String userId, String lat, String lng) {
        // app_open passes null, so its bundle has no reservation_id key at all, unlike an event
        // whose caller passes "".
        logEvent(context, "app_open", params(userId, lat, lng, null));
    }

    public static void openDoorsAnalytics(Context context, String userId, String lat, String lng, String reservationId) {
        logEvent(context, "open_doors", params(userId, lat, lng, reservationId));
    }

    public static void stepOverAnalytics(Context context, String userId, String lat, String lng, String reservationId) {
        logEvent(context, "step_over", params(userId, lat, lng, reservationId));
    }

    public static void endReservationAnalytics(Context context, String userId, String lat, String lng, String reservationId) {
        logEvent(context, "end_reservation", params(userId, lat, lng, reservationId));
    }

    public static void ReservationCreatedAnalytics(Context context, String userId, String userLat, String userLng,
                                                   String carLat, String carLng, String reservationId) {
        // The car's coordinates go under car_lat and car_lng so they sit beside the user's lat and
        // lng instead of overwriting them.
        Bundle params = params(userId, userLat, userLng, reservationId);
        params.putString("car_lat", carLat);
        params.putString("car_lng", carLng);
        logEvent(context, "reservation_created", params);
    }

    private static Bundle params(String userId, String lat, String lng, String reservationId) {
        Bundle params = new Bundle();
        params.putString("user_id", userId);
        params.putString("lat", lat);
        params.putString("lng", lng);
        // Only null leaves the key out; an empty string is still sent as an empty value.
        if (reservationId != null)
            params.putString("reservation_id", reservationId);
        return params;
    }

    private static void logEvent(Context context, String event, Bundle params) {
        // The instance is fetched from the context passed in on every event, so this class keeps
        // no state of its own.
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }
}
