import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// One city from a data line "name;code;description;latitude;longitude;offset;dst".
final class City {
    private final String line;
    private final boolean enabled;
    private String name = "";
    private String code;
    private String description;
    private double latitude;
    private double longitude;
    /**
     * Standard offset in minutes east of UTC, and the summer-time rule: 0 none, 1 European, 2
     * North American.
     */
    private int offset;
    private int dst;
    private boolean summer;

    City(String line) {
        this.line = line;
        this.enabled = line.length() > 0;
        if (!this.enabled) {
            return;
        }
        String[] fields = new String[7];
        int start = 0;
        for (int i = 0; i < 7; i++) {
            int end = line.indexOf(';', start);
            if (end < 0) {
                end = line.length();
            }
            fields[i] = line.substring(start, end).trim();
            start = end + 1;
        }
        this.name = fields[0];
        this.code = fields[1];
        this.description = fields[2];
        this.latitude = Double.parseDouble(fields[3]);
        this.longitude = Double.parseDouble(fields[4]);
        this.offset = Integer.parseInt(fields[5]);
        this.dst = Integer.parseInt(fields[6]);
    }

    public String toString() {
        return this.line;
    }

    boolean isEnabled() {
        return this.enabled;
    }

    String getName() {
        return this.name;
    }

    String getCode() {
        return this.code;
    }

    String getDescription() {
        return this.description;
    }

    /**
     * Decides whether summer time is in force at the given time. With local set, the time is the
     * city's own clock reading: standard time before the spring change, summer time before the
     * autumn one.
     */
    void update(Date time, boolean local) {
        long t = time.getTime();
        long start;
        long end;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(time);
        if (this.dst == 1) {
            // Last Sunday of March and of October, at 01:00 UTC.
            start = sunday(calendar, Calendar.MARCH, 25, 60);
            end = sunday(calendar, Calendar.OCTOBER, 25, 60);
        } else if (this.dst == 2) {
            // Second Sunday of March and first Sunday of November, at 02:00 on the local clock.
            start = sunday(calendar, Calendar.MARCH, 8, 120 - this.offset);
            end = sunday(calendar, Calendar.NOVEMBER, 1, 60 - this.offset);
        } else {
            this.summer = false;
            return;
        }
        if (local) {
            start += this.offset * 60000L;
            end += (this.offset + 60) * 60000L;
        }
        this.summer = t >= start && t < end;
    }

    // The first Sunday on or after the given day of the calendar's year, plus minutes past 00:00 UTC.
    private static long sunday(Calendar calendar, int month, int day, int minutes) {
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int daysAhead = (Calendar.SUNDAY + 7 - calendar.get(Calendar.DAY_OF_WEEK)) % 7;
        return calendar.getTime().getTime() + daysAhead * 86400000L + minutes * 60000L;
    }

    int getOffset() {
        return this.summer ? this.offset + 60 : this.offset;
    }

    int getSecondaryOffset() {
        return this.offset;
    }

    String formatShortTime(Date utc) {
        return this.format(utc, false);
    }

    /**
     * The left slots pass nameFirst false, so that their time stands at the screen edge.
     */
    String formatLabel(Date utc, boolean nameFirst) {
        String time = this.format(utc, Sunclock.showSeconds);
        return nameFirst ? this.name + " " + time : time + " " + this.name;
    }

    private String format(Date utc, boolean seconds) {
        this.update(utc, false);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(utc.getTime() + this.getOffset() * 60000L));
        String text = twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE));
        return seconds ? text + ":" + twoDigits(calendar.get(Calendar.SECOND)) : text;
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    int mapX(int width) {
        return Math.min((int) ((this.longitude + 180) * width / 360), width - 1);
    }

    int mapY(int height) {
        return Math.min((int) ((90 - this.latitude) * height / 180), height - 1);
    }
}
