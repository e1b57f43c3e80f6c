/*
 * Builds a Parking either through the cache or as a standalone instance, as the constructor flag
 * decides. It then copies the address, coordinates, capacity, available capacity and distance
 * whenever each key is present and non-null.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.Parking;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingParser extends AutoTelGeneralParser<Parking> {

	/**
	 * This is set once in the constructor and applies to every parseToSingle call on this parser.
	 */
	private boolean saveInCache;
	
	public ParkingParser(boolean saveInCache) {
		this.saveInCache = saveInCache;
	}
	@Override
	public Parking parseToSingle(JSONObject jsonObject) throws JSONException {
		Parking parking;
		if (this.saveInCache) {
			parking = getObjectFromCache(jsonObject);
		} else {
			// A standalone Parking gets an id only when "id" is present. Otherwise the id stays at
			// Parking's default.
			parking = new Parking();
			if (hasAndNotNull(jsonObject, "id")) {
				parking.setId(safeParseLong(jsonObject, "id"));
			}
		}
		if (hasAndNotNull(jsonObject, "address")) {
			// An address array becomes a map keyed by language id; a plain string becomes entry 0.
			parking.setAddresses(safeParseAddress(jsonObject, "address"));
		}
		if (hasAndNotNull(jsonObject, "latitude")) {
			parking.setLat(safeParseDouble(jsonObject, "latitude"));
		}
		if (hasAndNotNull(jsonObject, "longitude")) {
			parking.setLng(safeParseDouble(jsonObject, "longitude"));
		}
		if (hasAndNotNull(jsonObject, "capacity")) {
			parking.setCapacity(safeParseInt(jsonObject, "capacity"));
		}
		if (hasAndNotNull(jsonObject, "availableCapacity")) {
			parking.setAvailableCapacity(safeParseInt(jsonObject, "availableCapacity"));
		}
		if (hasAndNotNull(jsonObject, "distance")) {
			parking.setDistance(safeParseDouble(jsonObject, "distance"));
		}
		return parking;
	}

	@Override
	protected Class getType() {
		return Parking.class;
	}

}
