package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.damage_report.ZoneType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a ZoneType (a zone of a car side) with Hebrew and English names, cached by "id".
 */
public class ZoneTypeParser extends AutoTelGeneralParser<ZoneType> {

	@Override
	public ZoneType parseToSingle(JSONObject jsonObject) throws JSONException {
		ZoneType zoneType = getObjectFromCache(jsonObject);
		if (hasAndNotNull(jsonObject, "carSideZoneName")) {
			JSONArray zoneNameJSONArray = jsonObject.getJSONArray("carSideZoneName");
			// languageId 0 sets the Hebrew name and 1 the English name, as for sides.
			for (int i = 0 ; i < zoneNameJSONArray.length() ; i++) {
				JSONObject zoneNameObjectInArray = zoneNameJSONArray.getJSONObject(i);
				int languageId = zoneNameObjectInArray.getInt("languageId");
				String zoneName = zoneNameObjectInArray.getString("text");
				if (languageId == 0) {
					zoneType.setHebName(zoneName);
				} else if (languageId == 1) {
					zoneType.setEngName(zoneName);
				}
			}
		}
		return zoneType;
	}

	@Override
	protected Class getType() {
		return ZoneType.class;
	}
}
