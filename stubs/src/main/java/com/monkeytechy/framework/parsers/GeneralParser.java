// Stand-in for the maker's base library JSON parser: single objects and lists, cached one instance per id.
package com.monkeytechy.framework.parsers;

import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeneralParser<T extends BaseModel>
{
    public abstract T parseToSingle(JSONObject jsonObject) throws JSONException;

    /**
     * Null when the text is not a JSON object.
     */
    public T parseToSingle(String json)
    {
        try
        {
            return parseToSingle(new JSONObject(json));
        } catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always an ArrayList; text that is not a JSON array gives the items parsed before the fault.
     */
    public List<T> parseToList(String json)
    {
        ArrayList<T> result = new ArrayList<>();
        try
        {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                result.add(parseToSingle(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public List<T> parseToList(JSONArray jsonArray) throws JSONException
    {
        ArrayList<T> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            result.add(parseToSingle(jsonArray.getJSONObject(i)));
        }
        return result;
    }

    protected T getObjectFromCache(JSONObject jsonObject) throws JSONException
    {
        return getObjectFromCache(jsonObject, safeParseLong(jsonObject, "id"));
    }

    /**
     * The cached instance for the id, else a new one put in the cache. A null id or a model
     * without a cache gives a new, uncached instance.
     */
    @SuppressWarnings("unchecked")
    protected T getObjectFromCache(JSONObject jsonObject, Long id)
    {
        T object = newInstance();
        BaseCache cache = object.getInstanceOfCache();
        object.setId(id);
        if (id == null || cache == null)
        {
            return object;
        }
        synchronized (cache)
        {
            T cached = (T) cache.getObjectById(id);
            if (cached != null)
            {
                return cached;
            }
            cache.putObject(object);
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private T newInstance()
    {
        try
        {
            return (T) getType().newInstance();
        } catch (InstantiationException | IllegalAccessException e)
        {
            throw new IllegalStateException("Cannot create " + getType(), e);
        }
    }

    public Date safeParseDate(JSONObject jsonObject, String key) throws JSONException
    {
        if (jsonObject.isNull(key))
        {
            return null;
        }
        try
        {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(jsonObject.getString(key));
        } catch (ParseException e)
        {
            return null;
        }
    }

    public String safeParseString(JSONObject jsonObject, String key) throws JSONException
    {
        return jsonObject.isNull(key) ? null : jsonObject.getString(key);
    }

    /**
     * The safeParse number readers give null for a missing, JSON null or non-numeric value.
     */
    public Integer safeParseInt(JSONObject jsonObject, String key)
    {
        Number number = jsonObject.isNull(key) ? null : toNumber(jsonObject.opt(key));
        return number == null ? null : number.intValue();
    }

    public Long safeParseLong(JSONObject jsonObject, String key)
    {
        Number number = jsonObject.isNull(key) ? null : toNumber(jsonObject.opt(key));
        return number == null ? null : number.longValue();
    }

    public Double safeParseDouble(JSONObject jsonObject, String key)
    {
        Number number = jsonObject.isNull(key) ? null : toNumber(jsonObject.opt(key));
        return number == null ? null : number.doubleValue();
    }

    private static Number toNumber(Object value)
    {
        if (value instanceof Number)
        {
            return (Number) value;
        }
        try
        {
            return Double.valueOf(String.valueOf(value));
        } catch (NumberFormatException e)
        {
            return null;
        }
    }

    protected Class getType()
    {
        return BaseModel.class;
    }
}
