// Day (0), twilight (1) and night (2) for each map pixel, with column 0 on the noon meridian.
final class ScanlineTable {
    private static final double TWILIGHT = -Math.sin(Math.toRadians(6));
    private ScanlineRuns[] rows = new ScanlineRuns[0];

    /**
     * The sun's altitude a follows from sin a = sin(lat) sin(decl) + cos(lat) cos(decl) cos(h),
     * which needs only sin and cos: CLDC has no acos.
     */
    void compute(int dayOfYear, int width, int height) {
        double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (dayOfYear + 10) / 365));
        double[] hourCos = new double[width];
        for (int x = 0; x < width; x++) {
            hourCos[x] = Math.cos(2 * Math.PI * x / width);
        }
        ScanlineRuns[] rows = new ScanlineRuns[height];
        for (int y = 0; y < height; y++) {
            double latitude = Math.toRadians(90 - (y + 0.5) * 180 / height);
            double sinPart = Math.sin(latitude) * Math.sin(declination);
            double cosPart = Math.cos(latitude) * Math.cos(declination);
            rows[y] = new ScanlineRuns(width);
            for (int x = 0; x < width; x++) {
                double sinAltitude = sinPart + cosPart * hourCos[x];
                rows[y].add(sinAltitude > 0 ? 0 : sinAltitude > TWILIGHT ? 1 : 2);
            }
        }
        this.rows = rows;
    }

    ScanlineRuns getRow(int y) {
        return this.rows[y];
    }
}
