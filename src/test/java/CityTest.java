/*
 * Checks City at fixed UTC instants built by utc(): the switch points of summer-time rules 1 and
 * 2, read as UTC and as the city's own clock, the label formats, and the map position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class CityTest {
    /**
     * Shared by every test; update changes their summer state, so offset() sets it before each
     * reading.
     */
    private static final City BERLIN = new City("Берлин;DE;Германия;52.52;13.405;60;1");
    private static final City NEW_YORK = new City("Нью-Йорк;US;США;40.7128;-74.006;-300;2");

    @Test
    public void europeanSummerTimeChangesOnTheLastSundaysOfMarchAndOctoberAt0100Utc() {
        // The last Sunday of March 2026 is the 29th; the switch at 01:00 UTC leaves 00:59 on
        // standard time.
        assertEquals(60, offset(BERLIN, 2026, 3, 29, 0, 59, false));
        assertEquals(120, offset(BERLIN, 2026, 3, 29, 1, 0, false));
        assertEquals(120, offset(BERLIN, 2026, 10, 25, 0, 59, false));
        assertEquals(60, offset(BERLIN, 2026, 10, 25, 1, 0, false));
        // On Berlin's own clock, which jumps from 02:00 to 03:00 and falls back at 03:00.
        assertEquals(60, offset(BERLIN, 2026, 3, 29, 1, 59, true));
        assertEquals(120, offset(BERLIN, 2026, 3, 29, 2, 0, true));
        // With local set, the end moves by offset + 60 = 120 minutes to 03:00, so 02:30 local is
        // still summer, while the same reading taken as UTC is after 01:00 and so is not.
        assertEquals(120, offset(BERLIN, 2026, 10, 25, 2, 30, true));
        assertEquals(60, offset(BERLIN, 2026, 10, 25, 2, 30, false));
    }

    @Test
    public void northAmericanSummerTimeChangesAt0200LocalOnTheSecondSundayOfMarchAndFirstOfNovember() {
        // Rule 2 starts at 120 - (-300) = 420 minutes, 07:00 UTC on 14 March 2027, and ends at 60
        // + 300 = 360 minutes, 06:00 UTC on 7 November.
        assertEquals(-300, offset(NEW_YORK, 2027, 3, 14, 6, 59, false));
        assertEquals(-240, offset(NEW_YORK, 2027, 3, 14, 7, 0, false));
        assertEquals(-240, offset(NEW_YORK, 2027, 11, 7, 5, 59, false));
        assertEquals(-300, offset(NEW_YORK, 2027, 11, 7, 6, 0, false));
        // On the local clock the start moves by -300 minutes and the end by -240, giving 02:00
        // local for both changes.
        assertEquals(-300, offset(NEW_YORK, 2026, 3, 8, 1, 59, true));
        assertEquals(-240, offset(NEW_YORK, 2026, 3, 8, 2, 0, true));
        assertEquals(-240, offset(NEW_YORK, 2026, 11, 1, 1, 59, true));
        assertEquals(-300, offset(NEW_YORK, 2026, 11, 1, 2, 0, true));
    }

    @Test
    public void labelsPutTheTimeAtTheScreenEdgeAndAddSecondsWhenAsked() {
        // In July, 02:05 UTC is 04:05 for Berlin (60 + 60 minutes) and 22:05 of the day before for
        // New York (-300 + 60).
        Date time = utc(2026, 7, 1, 2, 5);
        assertEquals("04:05", BERLIN.formatShortTime(time));
        assertEquals("Берлин 04:05", BERLIN.formatLabel(time, true));
        assertEquals("22:05 Нью-Йорк", NEW_YORK.formatLabel(time, false));
        // A static shared with the other tests, so finally restores it.
        Sunclock.showSeconds = true;
        try {
            assertEquals("Берлин 04:05:00", BERLIN.formatLabel(time, true));
        } finally {
            Sunclock.showSeconds = false;
        }
    }

    @Test
    public void theDataLineGivesTheSettingsAndAPositionInsideTheMap() {
        City edge = new City("Край;XX;Нигде;-90;180;0;0");
        assertEquals("Край;XX;Нигде;-90;180;0;0", edge.toString());
        // Longitude 180 gives 360 * 160 / 360 = 160 and latitude -90 gives 80, each clamped to the
        // last pixel; Berlin gives 85.96 and 16.66, truncated to 85 and 16.
        assertEquals(159, edge.mapX(160));
        assertEquals(79, edge.mapY(80));
        assertEquals(85, BERLIN.mapX(160));
        assertEquals(16, BERLIN.mapY(80));
        assertFalse(new City("").isEnabled());
    }

    private static int offset(City city, int year, int month, int day, int hour, int minute, boolean local) {
        // getOffset only reads the summer flag, so update must run first.
        city.update(utc(year, month, day, hour, minute), local);
        return city.getOffset();
    }

    private static Date utc(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear() zeroes the seconds and milliseconds; Calendar counts months from 0, hence month
        // - 1.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }
}
