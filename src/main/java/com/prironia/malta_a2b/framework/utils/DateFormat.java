package com.prironia.malta_a2b.framework.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates shown in lists, e.g. "05.03.2017 14:30"; null gives "".
 */
public class DateFormat
{
    public static String format(Date date)
    {
        return date == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
    }
}
