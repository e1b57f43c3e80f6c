/*
 * Builds a DamageReport whose side list holds one SideRecord for each entry of "carSides". The
 * list is then padded with an empty SideRecord for every SideType in SideTypeCache that the
 * payload did not cover, so the report lists every cached side. When the cache is empty, no
 * padding is added.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.caches.SideTypeCache;
import com.prironia.malta_a2b.framework.models.damage_report.DamageReport;
import com.prironia.malta_a2b.framework.models.damage_report.SideRecord;
import com.prironia.malta_a2b.framework.models.damage_report.SideType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DamageReportParser extends AutoTelGeneralParser<DamageReport> {

	@Override
	public DamageReport parseToSingle(JSONObject jsonObject)
			throws JSONException {
		DamageReport damageReport = getObjectFromCache (jsonObject);
		
		// The side list is replaced on each parse, so a reused report does not pile up sides from
		// earlier payloads.
		damageReport.setSides(new ArrayList<SideRecord>());
		if (jsonObject.has("carSides") && !jsonObject.isNull("carSides")) {
			JSONArray carSidesJO = jsonObject.getJSONArray("carSides");
			for (int i = 0 ; i < carSidesJO.length() ; i++) {
				damageReport.getSides().add(new SideRecord(carSidesJO.getJSONObject(i)));
			}
		}
		// The cached side types are copied into a new list, so the removals below leave the
		// cache's own collection untouched.
		ArrayList<SideType> allSidesInCache = new ArrayList(SideTypeCache.getInstance().getAllObjects());
		for (SideRecord side : damageReport.getSides()) {
			// Matching uses SideType.equals. A type already present in "carSides" is dropped here,
			// so it is not added a second time as an empty side.
			if (allSidesInCache.contains(side.getType())) {
				allSidesInCache.remove(side.getType());
			}
		}
		for (SideType missingSide : allSidesInCache) {
			damageReport.getSides().add(new SideRecord(missingSide));
		}
		return damageReport;
	}

	@Override
	protected Class getType() {
		return DamageReport.class;
	}

}
