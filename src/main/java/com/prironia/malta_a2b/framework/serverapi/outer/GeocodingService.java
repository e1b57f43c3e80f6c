/*
 * Looks up addresses through two Google Places web calls used in sequence. A text search returns
 * candidate addresses with their place ids, and a place-id lookup turns one chosen id into a
 * formatted address with coordinates. The API key is read from the app's manifest meta-data when
 * an instance is built and kept in a static field, so every instance shares the key loaded last.
 * Both lookups fetch with the base class HTTP client, parse the JSON reply, and report JSON or IO
 * errors through onFail with the exception message.
 */
package com.prironia.malta_a2b.framework.serverapi.outer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.utils.Log;
import com.monkeytechy.framework.interfaces.TAction;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodingService extends AbstractServerApiConnector {
	
	private static final String GEOCODING_URL_TEMPLATE = 
			"https://maps.googleapis.com/maps/api/place/autocomplete/json?input={1}&language={0}&types=geocode&components=country:MT&key=";

	private static final String GEOCODING_URL_PLACE_ID_TEMPLATE = 
			"https://maps.googleapis.com/maps/api/place/details/json?placeid={0}&key=";

	/**
	 * Static, and rewritten by each constructor call; it is appended to both URL templates at
	 * request time.
	 */
	private static String GOOGLE_API_KEY = "";

	public GeocodingService(Context context) {
		super(context);
		GOOGLE_API_KEY = getKeyFromMeta();
	}
	
	/**
	 * address must be non-null. Input of two characters or fewer after trimming, for example " ab
	 * ", returns at once and calls neither callback.
	 */
	public void getFullLocationAndCoordsListFromAddress(final String address, final TAction<ArrayList<LatLngAddress>> onSuccess, final TAction onFail) {
		if (address.trim().length() <= 2) return;
		
		execute(new Runnable() {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public void run() {
				try {
					Log.d("getFullLocationAndCoordsFromAddress", address);
					String encodedAddress = URLEncoder.encode(address, "UTF-8");
			        PreferenceManager.getDefaultSharedPreferences(AutotelApplication.getContext());
				    // The language fills {0} in the template, and the URL-encoded address fills
				    // {1}.
				    String language = UserManager.getInstance().isRtl() ? "iw" : "en";
		        	String url = MessageFormat.format(GEOCODING_URL_TEMPLATE + GOOGLE_API_KEY, language, encodedAddress);
			        
					HttpClient client = getHTTPClientSingleton();
					HttpResponse response = client.execute(new HttpGet(pointToServer(url)));
					HttpEntity entity = response.getEntity();
					String jsonStr = EntityUtils.toString(entity, "UTF-8");
					
					
					ArrayList listResult = new ArrayList();
					LatLngAddress result ;
					JSONObject reader = new JSONObject(jsonStr);
					JSONArray addresses = reader.getJSONArray("predictions");
					// Each prediction must have description and place_id, or getString throws and
					// the whole call goes to onFail. Entries with an empty description are
					// dropped, and an empty predictions array yields an empty list passed to
					// onSuccess.
					if(addresses.length() != 0){
						for(int i = 0; i < addresses.length(); i++) {
							JSONObject prediction = addresses.getJSONObject(i);
							result = new LatLngAddress();
							result.setAddress(prediction.getString("description"));
							result.setAddressId(prediction.getString("place_id"));
							if (!result.getAddress().isEmpty())
								listResult.add(result);
						}
					}
					if (onSuccess != null) {
						onSuccess.execute(listResult);
					}
				} catch (JSONException e) {
					if (onFail != null) {
						onFail.execute(e.getMessage());
					}
				} catch (IOException e) {
					if (onFail != null) {
						onFail.execute(e.getMessage());
					}
				}
			}
		});
	}
	
	/**
	 * Takes a place id from the list above. The reply's result object must contain
	 * formatted_address and geometry.location with lat and lng, or the call fails with the JSON
	 * error.
	 */
	public void getLocationAndCoordsListFromAddressId(final String addressId, final TAction<LatLngAddress> onSuccess, final TAction onFail) {
		execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					Log.d("getLocationAndCoordsListFromAddressId", addressId);

			        String url = MessageFormat.format(GEOCODING_URL_PLACE_ID_TEMPLATE + GOOGLE_API_KEY, addressId);
			        
			        HttpClient client = getHTTPClientSingleton();
					HttpResponse response = client.execute(new HttpGet(pointToServer(url)));
					HttpEntity entity = response.getEntity();
					String jsonStr = EntityUtils.toString(entity, "UTF-8");					
					
					LatLngAddress result = new LatLngAddress();
					JSONObject reader = new JSONObject(jsonStr);
					JSONObject place = reader.getJSONObject("result");
					result.setAddress(place.getString("formatted_address"));
					result.setLat(Double.parseDouble(place.getJSONObject("geometry").
							getJSONObject("location").getString("lat")));
					result.setLng(Double.parseDouble(place.getJSONObject("geometry").
										getJSONObject("location").getString("lng")));											
					if (onSuccess != null) {
						onSuccess.execute(result);
					}
				} catch (JSONException e) {
					if (onFail != null) {
						onFail.execute(e.getMessage());
					}
				} catch (IOException e) {
					if (onFail != null) {
						onFail.execute(e.getMessage());
					}
				}
			}
		});
	}


	/**
	 * Returns an empty key when the package cannot be found; otherwise returns the value of the
	 * maps API key entry in the application meta-data.
	 */
	private String getKeyFromMeta(){
		ApplicationInfo ai = null;
		try {
			ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
		Bundle aBundle = ai.metaData;
		return aBundle.getString("com.google.android.maps.v2.API_KEY");
	}

}
