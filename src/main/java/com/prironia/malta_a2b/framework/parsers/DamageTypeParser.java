/*
 * Builds a cached DamageType with Hebrew and English names taken from "damageTypeName" and four
 * picture URLs.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.damage_report.DamageType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DamageTypeParser extends AutoTelGeneralParser<DamageType> {

	@Override
	public DamageType parseToSingle(JSONObject jsonObject) throws JSONException {
		DamageType damageType = getObjectFromCache (jsonObject);
		if (hasAndNotNull(jsonObject, "damageTypeName")) {
			// Every entry needs "languageId" and "text", or JSONException ends the parse. Id 0
			// sets the Hebrew name and 1 the English name. Other ids are ignored, and later
			// duplicates win.
			JSONArray damageTypeNameJSONArray = jsonObject.getJSONArray("damageTypeName");
			for (int i = 0 ; i < damageTypeNameJSONArray.length() ; i++) {
				JSONObject damageTypeNameObjectInArray = damageTypeNameJSONArray.getJSONObject(i);
				int languageId = damageTypeNameObjectInArray.getInt("languageId");
				String damageTypeText = damageTypeNameObjectInArray.getString("text");
				if(languageId == 0) {
					damageType.setHebName(damageTypeText);
				} else if (languageId == 1) {
					damageType.setEngName(damageTypeText);
				}
			}
		}
		// The key numbers do not follow the setter order: imageUrl3 is the small picture, 4 the
		// small alternate, 1 the big gray and 2 the big selected. These reads have no presence
		// check, so a missing or null key writes "".
		damageType.setTypePicUrlSmall(safeParseString(jsonObject, "imageUrl3"));
		damageType.setTypePicUrlSmallAltername(safeParseString(jsonObject, "imageUrl4"));
		damageType.setTypePicUrlBigGray(safeParseString(jsonObject, "imageUrl1"));
		damageType.setTypePicUrlBigSelected(safeParseString(jsonObject, "imageUrl2"));		
		
		return damageType;
	}
	
	@Override
	protected Class getType() {
		return DamageType.class;
	}
}
