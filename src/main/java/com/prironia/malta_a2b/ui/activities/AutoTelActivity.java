/*
 * Base screen that, while in the foreground, watches network connectivity and location providers
 * and warns when either is lost. Both receivers are registered in onResume and unregistered in
 * onPause, so they only act while the activity is resumed. The two calls must stay paired, since
 * unregistering a receiver that is not registered throws IllegalArgumentException. Each warning
 * dialog is built on first need, then reused and shown only if not already visible.
 */
package com.prironia.malta_a2b.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.utils.Log;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.dialogs.NoGpsDialog;
import com.monkeytechy.ui.activities.BaseActivity;

public class AutoTelActivity extends BaseActivity
{
    private ErrorDialog noInternetConnectionDialog;
    private NoGpsDialog noGpsDialog;

    @Override
    protected void onResume()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, intentFilter);

        IntentFilter intentFilterLocation = new IntentFilter();
        intentFilterLocation.addAction("android.location.PROVIDERS_CHANGED");
        registerReceiver(gpsReceiver, intentFilterLocation);

        // Receivers are registered before super.onResume(), so they are active by the time
        // subclass resume code runs.
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        unregisterReceiver(receiver);
        unregisterReceiver(gpsReceiver);
        super.onPause();
    }

    /**
     * Fires on any provider change, but only the GPS provider's state is checked. An enabled GPS
     * shows a short toast on every such broadcast; a disabled one shows the single reused
     * NoGpsDialog.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("AutoTelActivity", "gps location changed");
            String intentAction = intent.getAction();
            if (intentAction.matches("android.location.PROVIDERS_CHANGED")) {
                LocationManager lmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean enabled = lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (enabled) {
                    Toast.makeText(AutoTelActivity.this, getResources().getString(R.string.location_haveLocation_msg), Toast.LENGTH_SHORT).show();
                }
                else {
                    if (noGpsDialog == null) {
                        noGpsDialog = new NoGpsDialog(AutoTelActivity.this);
                    }
                    if (!noGpsDialog.isShowing()) {
                        noGpsDialog.show();
                    }
                }
            }
        }

    };

    private BroadcastReceiver receiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("AutoTelActivity", "Network connectivity change");
            // A connected state only logs. The dialog appears only when EXTRA_NO_CONNECTIVITY is
            // true, so losing one network while another remains shows nothing.
            if (intent.getExtras() != null) {
                NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                    Log.i("AutoTelActivity", "Network connected");
                }
                else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d("AutoTelActivity", "There's no network connectivity");
                    // The dialog is created and shown on first loss, then reshown on later losses
                    // only when it is no longer visible.
                    if (noInternetConnectionDialog == null) {
                        noInternetConnectionDialog = new ErrorDialog(AutoTelActivity.this, getResources().getString(R.string.no_internet_connection));
                        noInternetConnectionDialog.show();
                    }
                    else if (!noInternetConnectionDialog.isShowing()) {
                        noInternetConnectionDialog.show();
                    }
                }
            }
        }

    };
}
