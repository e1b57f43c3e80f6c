/*
 * Builds a cached SideType. It takes Hebrew and English names from "carSideName", a picture URL,
 * and the side's zones, which ZoneTypeParser parses.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.damage_report.SideType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SideTypeParser extends AutoTelGeneralParser<SideType> {

	@Override
	public SideType parseToSingle(JSONObject jsonObject) throws JSONException {
		SideType sideType = getObjectFromCache (jsonObject);
		if (hasAndNotNull(jsonObject, "carSideName")) {
			// Each name entry needs "languageId" and "text", or JSONException ends the parse. Id 0
			// is Hebrew and 1 is English. Other ids are ignored, and later duplicates win.
			JSONArray sideTypeNameJSONArray = jsonObject.getJSONArray("carSideName");
			for (int i = 0 ; i < sideTypeNameJSONArray.length() ; i++) {
				JSONObject sideTypeNameObjectInArray = sideTypeNameJSONArray.getJSONObject(i);
				int languageId = sideTypeNameObjectInArray.getInt("languageId");
				String sideTypeName = sideTypeNameObjectInArray.getString("text");
				if(languageId == 0) {
					sideType.setHebName(sideTypeName);
				} else if (languageId == 1) {
					sideType.setEngName(sideTypeName);
				}
			}
		}
		if (hasAndNotNull(jsonObject, "imageUrl")) {
			sideType.setSideTypePicUrl(safeParseString(jsonObject, "imageUrl"));
		}
		if (hasAndNotNull(jsonObject, "carSideZoneList")) {
			// A new ZoneTypeParser runs on each call. The zones are replaced only when
			// "carSideZoneList" is present, and the ArrayList cast throws if parseToList returns
			// another List type.
			sideType.setZones((ArrayList)(new ZoneTypeParser()).parseToList(jsonObject.getJSONArray("carSideZoneList")));
		}
		
		return sideType;
	}

	@Override
	protected Class getType() {
		return SideType.class;
	}	
}
