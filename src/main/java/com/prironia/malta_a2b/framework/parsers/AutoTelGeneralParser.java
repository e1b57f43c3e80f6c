package com.prironia.malta_a2b.framework.parsers;

import com.monkeytechy.framework.models.BaseModel;
import com.monkeytechy.framework.parsers.GeneralParser;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the app's JSON parsers. Every helper here checks that a key is present and not JSON
 * null before reading it.
 */
abstract public class AutoTelGeneralParser<T extends BaseModel> extends GeneralParser<T>
{

    /**
     * Returns null when the key is missing or JSON null. Otherwise the text goes through
     * safeParseAnyTime.
     */
    @Override
    public Date safeParseDate(JSONObject jsonObject, String key) throws JSONException
    {
        Date result = null;
        if (jsonObject.has(key) && !jsonObject.isNull(key))
        {

            result = safeParseAnyTime(jsonObject.getString(key));
        }
        return result;
    }

    /**
     * Input must not be null, because input.length() is read first. Unparseable text gives the
     * epoch (new Date(0)) rather than null. Parsing uses the device's default time zone and
     * locale.
     */
    public static Date safeParseAnyTime(String input)
    {
        Date result = null;

        // A 10-character input such as "2015-03-07" is read as a plain date. Anything else is
        // tried as "yyyy-MM-dd'T'HH:mm:ss". Longer text that starts with that pattern goes on to
        // the second pattern, so a zone offset in it is read.
        SimpleDateFormat sdf1 = (input.length() == 10) ? new SimpleDateFormat("yyyy-MM-dd") : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try
        {
            ParsePosition position = new ParsePosition(0);
            result = sdf1.parse(input, position);
            if (result == null || position.getIndex() != input.length())
                throw new ParseException(input, position.getIndex());
        } catch (ParseException e)
        {
            e.printStackTrace();

            // Fallback for text the first pattern rejects: timestamps with milliseconds and a zone
            // offset, read at the instant their offset gives.
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
            try
            {
                result = sdf2.parse(input);
            } catch (ParseException e1)
            {
                e1.printStackTrace();
                // Both patterns failed. Text whose start the first pattern read keeps that date;
                // otherwise callers get 1970-01-01T00:00Z instead of null, so a null check will not
                // catch bad input.
                if (result == null)
                    result = new Date(0);
            }
        }

        return result;
    }

    /**
     * Never throws and never returns null. A missing key, JSON null, the literal text "null" or
     * any exception all give "".
     */
    @Override
    public String safeParseString(JSONObject jsonObject, String key) throws JSONException
    {
        try
        {
            String result = "";
            if (jsonObject.has(key) && !jsonObject.isNull(key))
            {
                result = jsonObject.getString(key);
                if (result.equals("null"))
                {
                    result = "";
                }
            }
            return result;
        } catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Subclasses override this with their own model class.
     */
    @Override
    protected Class getType()
    {
        return BaseModel.class;
    }

    public boolean hasAndNotNull(JSONObject jsonObject, String key)
    {
        return (jsonObject.has(key) && !jsonObject.isNull(key));
    }

    /**
     * Always returns a map, possibly empty. An array of {languageId, text} entries is keyed by
     * languageId, and a later duplicate id overwrites an earlier one. A plain string is stored
     * under key 0. Any other JSON type gives an empty map.
     */
    public HashMap<Integer, String> safeParseAddress(JSONObject jsonObject, String key)
    {
        HashMap<Integer, String> addresses = new HashMap<Integer, String>();
        if (jsonObject.has(key) && !jsonObject.isNull(key))
        {
            try
            {
                Object object = jsonObject.get(key);
                if (object instanceof JSONArray)
                {
                    JSONArray jsonArray = (JSONArray) object;
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject objectInJsonAddressesJSONArray = jsonArray.getJSONObject(i);
                        // Entries missing either field are skipped instead of failing the whole
                        // list.
                        if (objectInJsonAddressesJSONArray.has("languageId") && !objectInJsonAddressesJSONArray.isNull("languageId"))
                        {
                            if (objectInJsonAddressesJSONArray.has("text") && !objectInJsonAddressesJSONArray.isNull("text"))
                            {
                                int languageId = objectInJsonAddressesJSONArray.getInt("languageId");
                                String text = objectInJsonAddressesJSONArray.getString("text");

                                addresses.put(languageId, text);
                            }
                        }
                    }
                }
                else if (object instanceof String)
                {
                    String address = (String) object;
                    addresses.put(0, address);
                }
            } catch (JSONException e)
            {
                // A JSONException stops the loop but keeps the entries already added.
                e.printStackTrace();
            }
        }
        return addresses;
    }
}
