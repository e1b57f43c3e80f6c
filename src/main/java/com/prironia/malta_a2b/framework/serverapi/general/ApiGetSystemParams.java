/*
 * Fetches system parameters from the server, loads them into the SettingsManager singleton, and
 * then tells the caller whether the installed app version meets the minimum Android version those
 * settings require. A transport failure, or settings that SettingsManager.init rejects, goes to
 * onFail. Otherwise onSuccess receives true or false, so an outdated version counts as a success
 * with false, not as a failure.
 */
package com.prironia.malta_a2b.framework.serverapi.general;

import android.content.Context;
import android.content.pm.PackageManager;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.SettingsManager;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiGetSystemParams extends AbstractServerApiConnector {

	private Context context;

	public ApiGetSystemParams(Context context) {
		super(context);
		this.context = context;
	}

	public synchronized void request(final TAction<Boolean> onSuccess, final TAction<String> onFail) {
		execute(new Runnable() {
			@Override
			public void run() {
				RemoteResponseString result = performHTTPPost("GetSystemParameters");
				if (result.isSuccess()) {
					// init must succeed before isValidVersion runs, because the minimum version is
					// read back from the same singleton.
					if (SettingsManager.getInstance().init(result.getMessage())) {
						if (onSuccess != null) {
							onSuccess.execute(isValidVersion());
						}
					} else {
						if (onFail != null) {
							onFail.execute("can't parse settings");
						}
					}
				} else {
					if (onFail != null) {
						onFail.execute(result.getErrorMessage() != null && !result.getErrorMessage().isEmpty() ?
								result.getErrorMessage() : AutotelApplication.getContext().getString(R.string.general_error_msg));
					}
				}
			}
		});
	} 

	/**
	 * Returns false when no minimum version is configured. Both versions are split on dots into up
	 * to three parts; missing parts become 0 and non-numeric parts count as 0. So "1.10" gives
	 * 1010000 and beats a minimum of "1.9" at 1009000, which a plain string comparison would not.
	 */
	private boolean isValidVersion() {
		boolean isValid = false;
		if (SettingsManager.getInstance().getMinAndroidVersion()==null)
			return isValid;
		
		final String minVerStr = SettingsManager.getInstance().getMinAndroidVersion();
		
		// Used only if the package lookup below fails.
		String appVersionName = "1.1.8";
		try {
			appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String majorVerStr = "0";
		String minorVerStr = "0";
		String patchVerStr = "0";

		String[] verNumbers = appVersionName.split("\\.");
		majorVerStr = (verNumbers!=null && verNumbers.length>0) ? verNumbers[0] : "0";
		minorVerStr = (verNumbers!=null && verNumbers.length>1) ? verNumbers[1] : "0";
		patchVerStr = (verNumbers!=null && verNumbers.length>2) ? verNumbers[2] : "0";

		int majorVer = 0;
		int minorVer = 0;
		long patchVer = 0L;
		if (isInteger(majorVerStr)) majorVer = Integer.valueOf(majorVerStr);
		if (isInteger(minorVerStr)) minorVer = Integer.valueOf(minorVerStr);
		if (isInteger(patchVerStr)) patchVer = Integer.valueOf(patchVerStr);
		
		// versions are compared as major * 1000000 + minor * 1000 + patch
		long appVersionNameInt = (majorVer*1000*1000) + 0L + (minorVer*1000) + (patchVer);
		
		
		String majorVerValidStr = "0";
		String minorVerValidStr = "0";
		String patchVerValidStr = "0";
		verNumbers =  minVerStr.split("\\.");
		majorVerValidStr = (verNumbers!=null && verNumbers.length>0) ? verNumbers[0] : "0";
		minorVerValidStr = (verNumbers!=null && verNumbers.length>1) ? verNumbers[1] : "0";
		patchVerValidStr = (verNumbers!=null && verNumbers.length>2) ? verNumbers[2] : "0";

		int majorVerValid = 0;
		int minorVerValid = 0;
		long patchVerValid = 0L;
		if (isInteger(majorVerValidStr)) majorVerValid = Integer.valueOf(majorVerValidStr);
		if (isInteger(minorVerValidStr)) minorVerValid = Integer.valueOf(minorVerValidStr);
		if (isInteger(patchVerValidStr)) patchVerValid = Integer.valueOf(patchVerValidStr);
		
		long minAppVersionNameInt = (majorVerValid*1000*1000) + 0L + (minorVerValid*1000) + (patchVerValid);

		// Equal versions pass: an app at 1.2.3 and a minimum of 1.2.3 both give 1002003.
		if (appVersionNameInt>=minAppVersionNameInt)
			isValid = true;
		
		return isValid;
	}
	
	/**
	 * Null input is reported as false through the caught NullPointerException rather than thrown;
	 * numbers outside int range also return false.
	 */
	public static boolean isInteger(String s) {
	    try { 
	        Integer.parseInt(s); 
	    } catch(NumberFormatException e) { 
	        return false; 
	    } catch(NullPointerException e) {
	        return false;
	    }
	    return true;
	}
}
