/*
 * Checks three utilities against fixed values: the lowercase hex SHA-1 digest of "abc", the
 * clock-style text TimeUtil builds from a count of seconds, and the empty text DateFormat gives
 * for a null date.
 */
package com.prironia.malta_a2b.framework;

import com.prironia.malta_a2b.framework.utils.DateFormat;
import com.prironia.malta_a2b.framework.utils.SHA1Convert;
import com.prironia.malta_a2b.framework.utils.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
    @Test
    public void sha1OfAKnownValue() throws Exception
    {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1Convert.SHA1("abc"));
    }

    @Test
    public void timeDisplayForm()
    {
        assertEquals("00:00", TimeUtil.formatedTimeForDisplay(0));
        // 125 seconds splits into 2 minutes and 5 seconds; hours appear only once there are any,
        // as 3725 gives 1 h 2 min 5 s.
        assertEquals("02:05", TimeUtil.formatedTimeForDisplay(125));
        assertEquals("01:02:05", TimeUtil.formatedTimeForDisplay(3725));
        // 360000 seconds is 100 hours, so the hour field is not capped at two digits.
        assertEquals("100:00:00", TimeUtil.formatedTimeForDisplay(360000));
        // A negative count shows as its size: -30 gives the same text as +30.
        assertEquals("00:30", TimeUtil.formatedTimeForDisplay(-30));
    }

    @Test
    public void missingDateShowsEmpty()
    {
        assertEquals("", DateFormat.format(null));
    }
}
