/*
 * Each test starts a new emulator with an empty memory record store through Phone, so the
 * first-start defaults apply, and restart() then shows what was written back. Frames are checked
 * as pixels: mapStart finds the map by its first day or night colour, and dawn finds the first day
 * column of the equator row. After each test the MIDlet is destroyed, which stops its timer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

// The jobs, driven through the MIDlet as it runs in the emulator.
public class SunclockTest {
    /**
     * The colours mapStart looks for; pixels are masked with 0xffffff because getRGB also returns
     * alpha.
     */
    private static final int DAY = 0x90c8f0;
    private static final int NIGHT = 0x102040;
    /**
     * The map is taken to be 160 by 80, the sizes given to mapX, mapY and dawn.
     */
    private static final int MAP_WIDTH = 160;
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void startsOnTheTickingClockWithTheDateAndTheDayNightMap() throws Exception {
        phone = Phone.start();
        ClockCanvas canvas = (ClockCanvas) phone.current();
        // The defaults fill slots 0..2 and leave 3 and 4 empty.
        assertEquals("Нью-Йорк", city(2).getName());
        assertFalse(city(3).isEnabled() || city(4).isEnabled());
        // Minutes into the UTC day, read before the frame; a minute passing in between moves dawn
        // by under a column, within the tolerance of 2.
        long minutes = System.currentTimeMillis() / 60000 % 1440;
        int[] frame = phone.frame();
        int map = mapStart(frame);
        for (int slot = 0; slot < 3; slot++) {
            // Each set city shows as a white pixel at its map position.
            assertEquals(0xffffff, frame[map + city(slot).mapY(80) * canvas.getWidth() + city(slot).mapX(MAP_WIDTH)] & 0xffffff);
        }
        // On the equator day begins about 90 degrees west of the noon meridian, which stands at 180
        // degrees east at 00:00 UTC and moves west a quarter degree a minute.
        int dawn = (int) ((720 - minutes / 4.0 - 90) * MAP_WIDTH / 360) % MAP_WIDTH;
        assertTrue(Math.abs(dawn(frame, canvas.getWidth()) - dawn) <= 2);
        assertTrue("twilight", contains(frame, 0x486478));
        assertTrue("date line", contains(frame, 0xdce6dc));

        canvas.invalidate();
        // Waits up to 3 seconds while the width is below zero after invalidate, until the timer's
        // repaint makes it the map width.
        for (int i = 0; i < 30 && canvas.getImageWidth() < 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("repainted by the timer", MAP_WIDTH, canvas.getImageWidth());
    }

    @Test
    public void key7CyclesTheFontSizeAndKeepsIt() throws Exception {
        phone = Phone.start();
        // From the default index 1 one press gives 2 after restart, and the next wraps to 0.
        phone.key('7');
        phone = phone.restart();
        assertEquals(2, Sunclock.fontSizeIndex);
        phone.key('7');
        assertEquals(0, Sunclock.fontSizeIndex);
    }

    @Test
    public void key5TogglesSecondsAndKeepsThem() throws Exception {
        phone = Phone.start();
        phone.key('5');
        phone = phone.restart();
        assertTrue(Sunclock.showSeconds);
    }

    @Test
    public void keyStarTogglesFullScreenAndKeepsIt() throws Exception {
        phone = Phone.start();
        // The height before the toggle; full screen makes the canvas taller.
        int height = phone.current().getHeight();
        phone.key('*');
        phone = phone.restart();
        assertTrue(phone.current().getHeight() > height);
    }

    @Test
    public void aPickedCityTakesItsSlotAndIsKept() throws Exception {
        phone = Phone.start();
        phone.key('2');
        List results = (List) search("Сан");
        // The third match for the text, as in CitySearchTest's file order.
        assertEquals("Сан-Франциско [US] США", results.getString(2));
        results.setSelectedIndex(2, true);
        phone.key(Phone.FIRE);
        assertTrue(phone.current() instanceof ClockCanvas);
        phone = phone.restart();
        assertEquals("Сан-Франциско", city(2).getName());
    }

    @Test
    public void aNameThatMatchesNothingShowsNotFoundAndBackReturnsToTheSearch() throws Exception {
        phone = Phone.start();
        // The search form is kept to check that Back returns to this same screen.
        phone.key('1');
        Displayable search = phone.current();
        Form result = (Form) search("Атлантида");
        assertEquals("Не могу найти город", ((StringItem) result.get(0)).getText());
        phone.command("Назад");
        assertSame(search, phone.current());
    }

    @Test
    public void cancelReturnsToTheClockAndALateSearchShowsNothing() throws Exception {
        phone = Phone.start();
        phone.key('#');
        phone.command("Отмена");
        // Run directly on the test thread after cancel; the clock stays because searchCancelled is
        // set.
        new CityResultsTask(phone.midlet, "Сан", phone.midlet).run();
        assertTrue(phone.current() instanceof ClockCanvas);
    }

    @Test
    public void keys6And8OpenNoSearch() throws Exception {
        phone = Phone.start();
        phone.key('6');
        phone.key('8');
        assertTrue(phone.current() instanceof ClockCanvas);
    }

    @Test
    public void thePhoneClockModeShiftsTheClocksByTheHomeOffsetAndIsKept() throws Exception {
        phone = Phone.start();
        int width = phone.current().getWidth();
        // Measured in the default mode, index 1; index 0 then takes the phone clock as home-city
        // time.
        int utcDawn = dawn(phone.frame(), width);
        phone.command("Время");
        List modes = (List) phone.current();
        assertEquals("Местное время", modes.getString(0));
        modes.setSelectedIndex(0, true);
        phone.key(Phone.FIRE);
        // Taking the phone's clock for Moscow time moves all back three hours: 45 degrees east.
        int shift = (dawn(phone.frame(), width) - utcDawn + MAP_WIDTH) % MAP_WIDTH;
        assertTrue("shift " + shift, Math.abs(shift - 20) <= 1);
        phone = phone.restart();
        assertEquals(0, Sunclock.getTimeMode());
    }

    // Types the name into the search form and waits for the screen that the search shows.
    private Displayable search(String name) throws Exception {
        Form search = (Form) phone.current();
        ((TextField) search.get(0)).setString(name);
        phone.command("Найти");
        // The search shows its screen from its own thread, so this waits until the form is no
        // longer current.
        return phone.await(search);
    }

    private static City city(int slot) {
        return (City) Sunclock.cities.elementAt(slot);
    }

    // The map's top left pixel: the frame's first in a map colour.
    private static int mapStart(int[] frame) {
        int i = 0;
        while ((frame[i] & 0xffffff) != DAY && (frame[i] & 0xffffff) != NIGHT) {
            i++;
        }
        return i;
    }

    // The map column where day begins on the equator row (row 40 of 80).
    private static int dawn(int[] frame, int width) {
        // Skips 40 rows of the whole canvas width from the map's top left pixel.
        int row = mapStart(frame) + 40 * width;
        int x = 0;
        // Stops at a day pixel whose left neighbour is not day; column 0 wraps to check column
        // 159, and the loop has no bound, so the row must contain a dawn.
        while ((frame[row + x] & 0xffffff) != DAY || (frame[row + (x + MAP_WIDTH - 1) % MAP_WIDTH] & 0xffffff) == DAY) {
            x++;
        }
        return x;
    }

    private static boolean contains(int[] pixels, int colour) {
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }
}
