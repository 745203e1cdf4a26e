/*
 * Checks CitySearch against the bundled city list: matches keep file order, the text is trimmed
 * and compared ignoring case, and blank or unmatched text clears earlier results.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CitySearchTest {
    private final CitySearch search = new CitySearch();

    @Test
    public void findsByTheStartOfTheNameInFileOrderIgnoringCaseAndSpaces() {
        search.find("  сАН ");
        assertEquals(6, search.getCount());
        assertEquals("Санкт-Петербург", search.getCity(0).getName());
        assertEquals("Сана", search.getCity(1).getName());
        assertEquals("Сан-Франциско", search.getCity(2).getName());
        search.find("нью-й");
        assertEquals(1, search.getCount());
        // The whole stored data line comes back from toString.
        assertEquals("Нью-Йорк;US;США;40.7128;-74.0060;-300;2", search.getCity(0).toString());
    }

    @Test
    public void blankOrUnknownNamesFindNothing() {
        search.find("Москва");
        assertEquals(1, search.getCount());
        search.find("   ");
        assertEquals(0, search.getCount());
        search.find("Атлантида");
        assertEquals(0, search.getCount());
    }
}
