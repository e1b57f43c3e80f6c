/*
 * Builds a DamageRecord from a cached instance. It reads the side, zone and damage-type ids, a
 * per-language description and a list of picture URLs.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.damage_report.DamageRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DamageRecordParser extends AutoTelGeneralParser<DamageRecord> {

	@Override
	public DamageRecord parseToSingle(JSONObject jsonObject)
			throws JSONException {
		DamageRecord damageRecord = getObjectFromCache(jsonObject);
		// These three ids are read with no presence check, unlike the optional blocks below.
		damageRecord.setCarSideId(safeParseLong(jsonObject, "carSide"));
		damageRecord.setCarSideZoneId(safeParseLong(jsonObject, "carSideZone"));
		damageRecord.setDamageTypeId(safeParseLong(jsonObject, "damageType"));

		if (hasAndNotNull(jsonObject, "description")) {
			// Each entry must carry "languageId" and "text", because getInt and getString throw
			// JSONException on a missing key. Language 0 fills the Hebrew text and 1 the English.
			// Other ids are skipped, and a repeated id overwrites the earlier text.
			JSONArray descriptionJSONArray = jsonObject.getJSONArray("description");
			for (int i = 0 ; i < descriptionJSONArray.length() ; i++) {
				JSONObject jo = descriptionJSONArray.getJSONObject(i);
				int languageId = jo.getInt("languageId");
				String description = jo.getString("text");

				if (languageId == 0) {
					damageRecord.setDamageDescriptionHeb(description);
				} else if (languageId == 1) {
					damageRecord.setDamageDescriptionEng(description);
				}
			}
		}	

		// The URL list is replaced on every parse, so a reused record never keeps URLs from an
		// earlier payload. With no "imageUrl" key the list stays empty.
		damageRecord.setPicsUrls(new ArrayList<String>());
		if (jsonObject.has("imageUrl") && !jsonObject.isNull("imageUrl")) {
			JSONArray imageURI = jsonObject.getJSONArray("imageUrl");
			for (int i = 0 ; i < imageURI.length() ; i++) {
				damageRecord.getPicsUrls().add(imageURI.getString(i));
			}	
		}	
		
		return damageRecord;
	}

	@Override
	protected Class getType() {
		return DamageRecord.class;
	}

}
