/*
 * Checks ScanlineTable on a 160 by 80 grid at an equinox and at both solstices, turning each row's
 * runs back into one shade per column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScanlineTableTest {
    private static final int WIDTH = 160;
    private static final int HEIGHT = 80;
    private final ScanlineTable table = new ScanlineTable();

    @Test
    public void atTheEquinoxTheEquatorSeesTheSunWithinAQuarterTurnOfNoon() {
        // Day 80 gives a declination of about -0.5 degrees, so on the middle row the sun sets near
        // column 40, a quarter of the width.
        table.compute(80, WIDTH, HEIGHT);
        for (int y = 0; y < HEIGHT; y++) {
            // Only for its checks that every row's runs fill the width.
            shades(table.getRow(y));
        }
        int[] equator = shades(table.getRow(HEIGHT / 2));
        assertEquals(0, equator[0]);
        assertEquals(0, equator[WIDTH / 4 - 4]);
        // Twilight reaches down to 6 degrees below the horizon, about 2.7 columns past column 40
        // here, so column 41 is twilight and column 44 is night.
        assertEquals(1, equator[WIDTH / 4 + 1]);
        assertEquals(2, equator[WIDTH / 4 + 4]);
        assertEquals(2, equator[WIDTH / 2]);
        assertEquals(0, equator[WIDTH * 3 / 4 + 4]);
    }

    @Test
    public void theSolsticesBringPolarDayAndPolarNight() {
        // Day 172 gives about +23.4 degrees of declination, so the top row, near 89 degrees north,
        // sees the sun in every column; day 355 gives -23.44 and the reverse.
        table.compute(172, WIDTH, HEIGHT);
        assertOneRun(0, table.getRow(0));
        assertOneRun(2, table.getRow(HEIGHT - 1));
        table.compute(355, WIDTH, HEIGHT);
        assertOneRun(2, table.getRow(0));
        assertOneRun(0, table.getRow(HEIGHT - 1));
    }

    private static void assertOneRun(int shade, ScanlineRuns runs) {
        assertEquals(1, runs.getRunCount());
        assertEquals(shade, runs.getShade(0));
    }

    // The row's shade for each column, checking that its runs fill the width and differ in turn.
    private static int[] shades(ScanlineRuns runs) {
        int[] shades = new int[WIDTH];
        int x = 0;
        for (int i = 0; i < runs.getRunCount(); i++) {
            assertTrue(i == 0 || runs.getShade(i) != runs.getShade(i - 1));
            for (int j = 0; j < runs.getRunLength(i); j++) {
                shades[x++] = runs.getShade(i);
            }
        }
        // Runs that overrun the width fail at the array write; runs that fall short fail here.
        assertEquals(WIDTH, x);
        return shades;
    }
}
