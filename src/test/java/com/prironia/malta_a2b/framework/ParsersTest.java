/*
 * Checks the JSON parsers under Robolectric, with the app language pinned to English. The tests
 * show that objects with an id are kept in a per-type cache, so a later parse of the same id
 * updates and returns the same instance. They show that a damage report resolves sides, zones and
 * damage types parsed earlier. They also show how the shared safeParse helpers treat missing, null
 * and malformed values.
 */
package com.prironia.malta_a2b.framework;

import com.prironia.malta_a2b.framework.caches.CarCache;
import com.prironia.malta_a2b.framework.caches.MemberCache;
import com.prironia.malta_a2b.framework.caches.ReservationCache;
import com.prironia.malta_a2b.framework.models.Car;
import com.prironia.malta_a2b.framework.models.Member;
import com.prironia.malta_a2b.framework.models.RegistrationData;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.damage_report.DamageRecord;
import com.prironia.malta_a2b.framework.models.damage_report.DamageReport;
import com.prironia.malta_a2b.framework.models.damage_report.SideRecord;
import com.prironia.malta_a2b.framework.parsers.AutoTelGeneralParser;
import com.prironia.malta_a2b.framework.parsers.CarParser;
import com.prironia.malta_a2b.framework.parsers.DamageReportParser;
import com.prironia.malta_a2b.framework.parsers.DamageTypeParser;
import com.prironia.malta_a2b.framework.parsers.MemberParser;
import com.prironia.malta_a2b.framework.parsers.RegistrationDataParser;
import com.prironia.malta_a2b.framework.parsers.ReservationParser;
import com.prironia.malta_a2b.framework.parsers.SideTypeParser;
import com.pixplicity.easyprefs.library.Prefs;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest
{
    /**
     * This format uses the default time zone, so the date asserts read each parsed Date as local
     * wall-clock time.
     */
    private static final SimpleDateFormat LOCAL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Before
    public void english()
    {
        // The expected localized texts are the languageId 1 entries ("Valletta", not
        // "Valletta-he"), so the language is set to "en" before each test.
        Prefs.putString("app_lang", "en");
    }

    @Test
    public void carReadsAlternativeKeysAndIsCachedByCarId() throws Exception
    {
        // The JSON holds both nickname and nickName; the assert expects the nickName value. The
        // address is a list of per-language texts.
        Car car = new CarParser().parseToSingle("{\"carId\":9101,\"lastReportedLatitude\":35.9,\"lastReportedLongitude\":14.51,"
                + "\"nickname\":\"old\",\"nickName\":\"Red Polo\",\"licencePlate\":\"ABC 123\",\"lastFuelPercentage\":80,"
                + "\"address\":[{\"languageId\":0,\"text\":\"Valletta-he\"},{\"languageId\":1,\"text\":\"Valletta\"}]}");
        assertEquals(35.9, car.getLat(), 1e-9);
        assertEquals(14.51, car.getLng(), 1e-9);
        assertEquals("Red Polo", car.getNickname());
        assertEquals("Valletta", car.getAddress());
        assertSame(car, CarCache.getInstance().getObjectById(9101L));

        // The same carId returns the cached instance. Here latitude wins over lastReportedLatitude
        // (36.0, not 1), and licencePlate, which is absent from this JSON, keeps its earlier
        // value.
        Car moved = new CarParser().parseToSingle("{\"carId\":9101,\"latitude\":36.0,\"lastReportedLatitude\":1}");
        assertSame(car, moved);
        assertEquals(36.0, car.getLat(), 1e-9);
        assertEquals("ABC 123", car.getLicencePlate());

        // Without an id nothing is cached, so each parse yields a new Car with a null id.
        Car noId = new CarParser().parseToSingle("{\"latitude\":1}");
        assertNull(noId.getId());
        assertNotSame(noId, new CarParser().parseToSingle("{\"latitude\":1}"));
    }

    @Test
    public void oneInstancePerIdThroughTheCache() throws Exception
    {
        // parseToList caches each element by its id.
        List<Member> members = new MemberParser().parseToList("[{\"id\":9201,\"memberFirstName\":\"Ana\"},{\"id\":9202}]");
        assertEquals(2, members.size());
        // A JSONObject is accepted as well as a string. This parse adds memberLastName to the
        // instance from the list, which gives the full name "Ana Borg".
        Member again = new MemberParser().parseToSingle(new JSONObject("{\"id\":9201,\"memberLastName\":\"Borg\"}"));
        assertSame(members.get(0), again);
        assertSame(again, MemberCache.getInstance().getObjectById(9201L));
        assertEquals("Ana Borg", again.getFullName());
        assertTrue(MemberCache.getInstance().getAllObjects().contains(members.get(1)));
        // An id that was never parsed gives null.
        assertNull(MemberCache.getInstance().getObjectById(9299L));
        // Malformed input gives an empty list, or null for a single object, rather than an
        // exception.
        assertTrue(new MemberParser().parseToList("not json").isEmpty());
        assertNull(new MemberParser().parseToSingle("not json"));
    }

    @Test
    public void reservationWithTripsAndBothAddressForms() throws Exception
    {
        Reservation reservation = new ReservationParser().parseToSingle("{\"id\":9301,\"startDate\":\"2017-03-05T10:00:00\","
                + "\"actualStartDate\":\"2017-03-05T10:05:00\",\"endDate\":\"2017-03-05\",\"carId\":9101,\"memberId\":9201,"
                + "\"reservationStatusId\":3,\"stopOverElapsedTime\":125,\"cost\":12.5,"
                + "\"tripsList\":[{\"id\":9311,\"tripTypeId\":2},{\"id\":9312,\"tripTypeId\":3}],"
                + "\"startAddress\":[{\"languageId\":0,\"text\":\"Sliema-he\"},{\"languageId\":1,\"text\":\"Sliema\"},{\"languageId\":2}],"
                + "\"endAddress\":\"Valletta\"}");
        assertSame(reservation, ReservationCache.getInstance().getObjectById(9301L));
        // getStartDate returns actualStartDate (10:05), although startDate (10:00) is also
        // present. The date-only endDate reads as local midnight.
        assertEquals("2017-03-05 10:05:00", LOCAL.format(reservation.getStartDate()));
        assertEquals("2017-03-05 00:00:00", LOCAL.format(reservation.getEndDate()));
        assertEquals(2, reservation.getTrips().size());
        // For this input the active trip is the second entry, the one with tripTypeId 3.
        assertEquals(3, reservation.getActiveTrip().getTripTypeId());
        // There are three start-address entries, but the one without a text is dropped, which
        // leaves two. The end address, given as a plain string, is still read into entry 0.
        assertEquals(2, reservation.getStartAddresses().size());
        assertEquals("Sliema", reservation.getStartAddress());
        assertEquals("Valletta", reservation.getEndAddresses().get(0));
        assertEquals("Valletta", reservation.getEndAddress());
        assertEquals(9201, reservation.getMemberId());
        assertEquals(12.5, reservation.getTotalCost(), 1e-9);
    }

    @Test
    public void nestedDamageReport() throws Exception
    {
        // The side and damage-type definitions are parsed first so the report can refer to them by
        // id. The report's ids 9401, 9411 and 9421 resolve to these objects and their names.
        JSONObject enums = new JSONObject("{\"carSides\":[{\"id\":9401,\"carSideName\":[{\"languageId\":0,\"text\":\"Front-he\"},"
                + "{\"languageId\":1,\"text\":\"Front\"}],\"imageUrl\":\"front.png\",\"carSideZoneList\":[{\"id\":9411,"
                + "\"carSideZoneName\":[{\"languageId\":1,\"text\":\"Bumper\"}]}]},{\"id\":9402,\"carSideName\":[]}],"
                + "\"damageTypes\":[{\"id\":9421,\"damageTypeName\":[{\"languageId\":1,\"text\":\"Scratch\"}],\"imageUrl1\":\"g.png\"}]}");
        new SideTypeParser().parseToList(enums.getJSONArray("carSides"));
        new DamageTypeParser().parseToList(enums.getJSONArray("damageTypes"));
        JSONObject report = new JSONObject("{\"carSides\":[{\"id\":9401,\"carSideZoneList\":[{\"carZoneId\":9411,\"damageReportList\":"
                + "[{\"id\":9431,\"carSide\":9401,\"carSideZone\":9411,\"damageType\":9421,\"description\":[{\"languageId\":1,"
                + "\"text\":\"Long scratch\"}],\"imageUrl\":[\"a.jpg\",\"b.jpg\"]}]}]}]}");
        // The report's id is added to the JSON here and read back through getId below.
        report.put("id", 9101L);

        DamageReport damageReport = new DamageReportParser().parseToSingle(report);
        SideRecord front = null;
        SideRecord back = null;
        // Sides are found by type id rather than by position. Side 9402 has no entry in the
        // report, yet it appears with an empty zone list.
        for (SideRecord side : damageReport.getSides())
        {
            if (side.getType().getId() == 9401L) front = side;
            if (side.getType().getId() == 9402L) back = side;
        }
        assertEquals("Front", front.getType().getName());
        assertEquals("Bumper", front.getZones().get(0).getDamages().get(0).getCarSideZone().getName());
        DamageRecord damage = front.getDamages().get(0);
        // The damage refers to the same side object as the side record, not a copy of it.
        assertSame(front.getType(), damage.getCarSide());
        assertEquals("Scratch", damage.getDamageType().getName());
        // The description's languageId 1 text is returned by getDamageDescriptionEng.
        assertEquals("Long scratch", damage.getDamageDescriptionEng());
        assertEquals(2, damage.getPicsUrls().size());
        assertTrue(back.getZones().isEmpty());
        assertEquals(9101L, (long) damageReport.getId());
    }

    @Test
    public void autoTelDatesAndAddresses() throws Exception
    {
        // The safe helpers live on the shared AutoTelGeneralParser base, so any parser can
        // exercise them; CarParser is used here.
        AutoTelGeneralParser<Car> parser = new CarParser();
        JSONObject json = new JSONObject("{\"day\":\"2017-03-05\",\"zoned\":\"2017-03-05T10:00:00.000+0500\",\"bad\":\"5/3/2017\","
                + "\"none\":null,\"text\":\"null\",\"number\":7}");
        // A date-only value such as "2017-03-05" reads as local midnight.
        assertEquals("2017-03-05 00:00:00", LOCAL.format(parser.safeParseDate(json, "day")));
        // the zoned text keeps its offset: 10:00 at +05:00 is 05:00 UTC
        assertEquals(1488690000000L, parser.safeParseDate(json, "zoned").getTime());
        // Unparseable text gives the epoch (time 0), while JSON null or a missing key gives null.
        assertEquals(0L, parser.safeParseDate(json, "bad").getTime());
        assertNull(parser.safeParseDate(json, "none"));
        assertNull(parser.safeParseDate(json, "missing"));
        // Both the text "null" and a JSON null come back as an empty string.
        assertEquals("", parser.safeParseString(json, "text"));
        assertEquals("", parser.safeParseString(json, "none"));

        // A plain string address is stored under key 0, even the text "null", unlike
        // safeParseString. A number or a missing key gives an empty map.
        HashMap<Integer, String> plain = parser.safeParseAddress(json, "text");
        assertEquals("null", plain.get(0));
        assertTrue(parser.safeParseAddress(json, "number").isEmpty());
        assertTrue(parser.safeParseAddress(json, "missing").isEmpty());
    }

    @Test
    public void registrationDataKeepsCredentialAndUserType() throws Exception
    {
        // credentialId and userTypeId are read alongside the id.
        RegistrationData data = new RegistrationDataParser().parseToSingle(new JSONObject("{\"id\":9501,\"credentialId\":7,\"userTypeId\":2}"));
        assertEquals(7, data.getCredentialId());
        assertEquals(2, data.getUserTypeId());
    }
}
