/*
 * Holds an address with its coordinates, place id and type code, and converts it to and from a
 * JSON object with the same five keys. The type picks the drawable in getTypeIconRes and the label
 * in getTypeName, and saveToSP hands the address to UserManager's recent list. Equality and hash
 * code use only the address text, so two entries with the same text but different coordinates
 * count as one.
 */
package com.prironia.malta_a2b.framework.models;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An address with its coordinates and place id. Types: 0 a searched address, 1 another listed
 * address (neither shows a label), 2 home, 3 work, 4 another favourite.
 */
public class LatLngAddress
{
    private String address;
    private String addressId;
    private double lat;
    private double lng;
    private int type;

    public LatLngAddress()
    {
    }

    /**
     * Reads the form getJsonObject writes.
     */
    public LatLngAddress(JSONObject jsonObject) throws JSONException
    {
        // isNull is true both for a missing key and for an explicit null, so either case gives a
        // null address instead of throwing.
        address = jsonObject.isNull("address") ? null : jsonObject.getString("address");
        addressId = jsonObject.isNull("addressId") ? null : jsonObject.getString("addressId");
        // When lat is missing or can't be read as a number, optDouble gives 0, so a bad record
        // lands at 0 instead of failing.
        lat = jsonObject.optDouble("lat", 0);
        lng = jsonObject.optDouble("lng", 0);
        type = jsonObject.optInt("type", 0);
    }

    public JSONObject getJsonObject()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // In org.json, putting a null value removes the key, so a null address or id is
            // written as no key, which the constructor's isNull check reads back as null.
            jsonObject.put("address", address);
            jsonObject.put("addressId", addressId);
            jsonObject.put("lat", lat);
            jsonObject.put("lng", lng);
            jsonObject.put("type", type);
        } catch (JSONException e)
        {
            // only a NaN coordinate is refused; it is left out
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Keeps this address among the recent ones.
     */
    public void saveToSP()
    {
        UserManager.getInstance().addRecentAddress(this);
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getAddressId()
    {
        return addressId;
    }

    public void setAddressId(String addressId)
    {
        this.addressId = addressId;
    }

    public double getLat()
    {
        return lat;
    }

    public void setLat(double lat)
    {
        this.lat = lat;
    }

    public double getLng()
    {
        return lng;
    }

    public void setLng(double lng)
    {
        this.lng = lng;
    }

    public LatLng getLatLng()
    {
        return new LatLng(lat, lng);
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getTypeIconRes()
    {
        // Types 0 and 1, and any unknown value, fall through to the generic address icon.
        switch (type)
        {
            case 2:
                return R.drawable.location_type_home;
            case 3:
                return R.drawable.location_type_work;
            case 4:
                return R.drawable.location_type_favorite;
            default:
                return R.drawable.location_address;
        }
    }

    /**
     * The label of a favourite type; "" for types 0 and 1.
     */
    public String getTypeName()
    {
        switch (type)
        {
            case 2:
                return AutotelApplication.getContext().getString(R.string.location_type_home);
            case 3:
                return AutotelApplication.getContext().getString(R.string.location_type_work);
            case 4:
                return AutotelApplication.getContext().getString(R.string.location_type_favorite);
            default:
                return "";
        }
    }

    /**
     * Two addresses are the same when their texts are, so a list shows each address once.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof LatLngAddress))
        {
            return false;
        }
        LatLngAddress other = (LatLngAddress) o;
        return address == null ? other.address == null : address.equals(other.address);
    }

    @Override
    public int hashCode()
    {
        // Matches equals: equal texts give equal hashes, and a null address hashes to 0, just as
        // equals treats two null addresses as equal.
        return address == null ? 0 : address.hashCode();
    }
}
