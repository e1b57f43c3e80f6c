/*
 * Fills a cached SavedLocation keyed by "index". It sets the name, English and Hebrew address
 * strings, and coordinates, each only when its key is present and non-null.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.SavedLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedLocationParser extends AutoTelGeneralParser<SavedLocation> {

	@Override
	public SavedLocation parseToSingle(JSONObject jsonObject) throws JSONException {
		// The cache key is read from "index" with no presence check, unlike the null-guarded
		// "carId" lookup in CarParser.
		SavedLocation savedLocation = getObjectFromCache(jsonObject, safeParseLong(jsonObject, "index"));
		if (hasAndNotNull(jsonObject, "name")) {
			savedLocation.setName(safeParseString(jsonObject, "name"));
		}
		if (hasAndNotNull(jsonObject, "enAddress")) {
			// These addresses are two flat strings. They are not parsed into a language map by
			// safeParseAddress.
			savedLocation.setEnAddress(safeParseString(jsonObject, "enAddress"));
		}
		if (hasAndNotNull(jsonObject, "heAddress")) {
			savedLocation.setHeAddress(safeParseString(jsonObject, "heAddress"));
		}
		if (hasAndNotNull(jsonObject, "latitude")) {
			savedLocation.setLat(safeParseDouble(jsonObject, "latitude"));
		}
		if (hasAndNotNull(jsonObject, "longitude")) {
			savedLocation.setLng(safeParseDouble(jsonObject, "longitude"));
		}

        return savedLocation;
	}

	@Override
	protected Class getType() {
		return SavedLocation.class;
	}

}
