// One row of the day/night shading: runs of equal shade from left to right.
final class ScanlineRuns {
    private final int[] lengths;
    private final int[] shades;
    private int count;

    ScanlineRuns(int width) {
        this.lengths = new int[width];
        this.shades = new int[width];
    }

    // Adds one pixel, extending the last run when it has the same shade.
    void add(int shade) {
        if (this.count > 0 && this.shades[this.count - 1] == shade) {
            this.lengths[this.count - 1]++;
        } else {
            this.shades[this.count] = shade;
            this.lengths[this.count] = 1;
            this.count++;
        }
    }

    int getRunCount() {
        return this.count;
    }

    int getRunLength(int i) {
        return this.lengths[i];
    }

    int getShade(int i) {
        return this.shades[i];
    }
}
