import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

// Finds cities in /cities.txt by the start of their name.
final class CitySearch {
    private final Vector results = new Vector();

    /**
     * Keeps, in file order, the cities whose name starts with the trimmed text, case ignored.
     * Blank text finds nothing.
     */
    void find(String name) {
        this.results.removeAllElements();
        String prefix = name.trim().toLowerCase();
        if (prefix.length() == 0) {
            return;
        }
        StringBuffer line = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/cities.txt"), "UTF-8");
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c < 0) {
                    City city = new City(line.toString().trim());
                    if (city.getName().toLowerCase().startsWith(prefix)) {
                        this.results.addElement(city);
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            } while (c >= 0);
            reader.close();
        } catch (IOException e) {
            // A missing or unreadable list finds nothing.
        }
    }

    int getCount() {
        return this.results.size();
    }

    City getCity(int i) {
        return (City) this.results.elementAt(i);
    }
}
