/*
 * Draws a world-clock screen: up to five city time labels at the bottom centre and the four
 * corners, and a map in the middle. The map is shaded by runs from a ScanlineTable for the current
 * day and shifted sideways by time of day, with dots for enabled cities. Images, pixel arrays and
 * slot positions load lazily on the first paint after imageWidth is reset to -1, so font or
 * screen-mode changes call invalidate before repaint. Key presses change shared settings in
 * Sunclock, save them through the owner and redraw.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main display that renders the world clock and day-night map overlay.
final class ClockCanvas extends Canvas {
    /**
     * When null, keyReleased ignores every key.
     */
    private Display display;
    
    /**
     * Days elapsed before each zero-based month in a non-leap year, with 365 as the thirteenth
     * entry; for example March, index 2, starts after 59 days.
     */
    private static int[] monthDayOffsets = new int[] { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };
    
    private ScanlineTable scanlineTable;
    private Image backImage;
    private Image overlayImage;
    /**
     * A value of -1 marks the images and slot layout as not loaded; paint reloads both while it is
     * negative.
     */
    private int imageWidth = -1;
    private int canvasHeight;
    private int imageHeight;
    /**
     * ARGB pixels of the two images, read once at load time and copied from by setPixel on every
     * frame.
     */
    private int[] backPixels;
    private int[] overlayPixels;
    
    /**
     * Extra downward pixel shift for the bottom-corner slots, indexed by Sunclock.fontSizeIndex
     * 0..2.
     */
    private static int[] bottomRowShifts = new int[] { 0, 1, 2 };
    /**
     * Per-slot data for slots 0..4: x and y are the anchor point, baseY is the top of the text
     * line used for clipping, and yOffset moves the name line away from the short time line in the
     * vertical layout, down for top slots and up for bottom slots.
     */
    private int[] xPositions = new int[] { 0, 0, 0, 0, 0 };
    private int[] yPositions = new int[] { 0, 0, 0, 0, 0 };
    private int[] baseYPositions = new int[] { 0, 0, 0, 0, 0 };
    private int[] yOffsets = new int[] { 0, 0, 0, 0, 0 };
    
    /**
     * Indexed by the zero-based Calendar.MONTH value when the date line is drawn.
     */
    private String[] monthNames = new String[] { 
        "Янв", "Фев", "Мар", "Апр", "Май", "Июн", "Июл", "Авг", "Сен", "Окт", "Ноя", "Дек"
    };
    
    private Sunclock owner;
    /**
     * Graphics anchor flags: bottom centre for slot 0, then top-left, top-right, bottom-left and
     * bottom-right corners.
     */
    private int[] anchors;
    private int canvasWidth;

    public ClockCanvas(Display display, Sunclock owner) {
        // Anchors for slots 0..4.
        this.anchors = new int[] { Graphics.BOTTOM | Graphics.HCENTER, Graphics.TOP | Graphics.LEFT,
            Graphics.TOP | Graphics.RIGHT, Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.RIGHT };
        this.owner = owner;
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        this.display = display;
        this.imageWidth = -1;
        this.scanlineTable = new ScanlineTable();
        // Passing false applies the saved full-screen setting without flipping or saving it.
        this.toggleFullScreen(false);
    }

    public final void invalidate() {
        // The next paint then reloads the images and recomputes slot positions using the current
        // canvas size and fonts.
        this.imageWidth = -1;
    }

    public final void paint(Graphics g) {
        int[] textWidths = new int[] { 0, 0, 0, 0, 0 };
        int[] labelWidths = new int[] { 0, 0, 0, 0, 0 };
        String[] texts = new String[] { null, null, null, null, null };
        Date currentTime = new Date();
        
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        
        int offsetMinutes = 0;
        ((City)Sunclock.cities.elementAt(0)).update(currentTime, (Sunclock.getTimeMode() == 0));
        calendar.setTime(currentTime);
        
        if (Sunclock.getTimeMode() == 0) {
            offsetMinutes = ((City)Sunclock.cities.elementAt(0)).getOffset();
        } else if (Sunclock.getTimeMode() == 2) {
            offsetMinutes = ((City)Sunclock.cities.elementAt(0)).getSecondaryOffset();
        }
        
        // Moves the time earlier by the chosen offset, so all later labels and the map use this
        // shifted instant; an offset of 180 subtracts 10,800,000 ms, and time modes other than 0
        // and 2 leave the offset at 0.
        currentTime.setTime(currentTime.getTime() - offsetMinutes * 60000);
        ((City)Sunclock.cities.elementAt(0)).update(currentTime, false);
        calendar.setTime(currentTime);
        
        Font majorFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Sunclock.fontSizes[Sunclock.fontSizeIndex]);
        g.setFont(majorFont);
        Font dateFont = null;
        
        // The date font uses the next fontSizes entry, except at the largest index 2, which keeps
        // the index within 0..2.
        if (Sunclock.fontSizeIndex == 2) {
            dateFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Sunclock.fontSizes[Sunclock.fontSizeIndex]);
        } else {
            dateFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Sunclock.fontSizes[Sunclock.fontSizeIndex + 1]);
        }
        
        int dateFontHeight = dateFont.getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        
        int majorFontHeight = g.getFont().getHeight();
        
        // Layout is computed only here; if loading throws before imageWidth is assigned, it stays
        // -1 and the next paint retries, while the exception itself is dropped.
        if (this.imageWidth < 0) {
            try {
                this.backImage = Image.createImage("/b.png");
                this.imageWidth = this.backImage.getWidth();
                this.imageHeight = this.backImage.getHeight();
                this.overlayImage = Image.createImage("/n.png");
                this.backPixels = new int[this.imageWidth * this.imageHeight];
                this.overlayPixels = new int[this.imageWidth * this.imageHeight];
                this.backImage.getRGB(this.backPixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
                this.overlayImage.getRGB(this.overlayPixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
                
                this.xPositions[0] = this.canvasWidth / 2;
                this.yPositions[0] = this.canvasHeight - 1;
                // Slot 0 is anchored at its bottom edge, so the top of its text is one major-font
                // height above.
                this.baseYPositions[0] = this.yPositions[0] - majorFontHeight;
                this.yOffsets[0] = 0;
                this.xPositions[1] = 1;
                this.yPositions[1] = 1;
                this.baseYPositions[1] = this.yPositions[1];
                this.yOffsets[1] = dateFontHeight;
                this.xPositions[2] = this.canvasWidth - 2;
                this.yPositions[2] = 1;
                this.baseYPositions[2] = this.yPositions[2];
                this.yOffsets[2] = dateFontHeight;
                this.xPositions[3] = 1;
                // Bottom-corner slots sit one line above slot 0, pushed down by bottomRowShifts;
                // height 320, major font 20 and index 1 give 320 - 20 - 2 + 1 = 299.
                this.yPositions[3] = this.canvasHeight - majorFontHeight - 2 + bottomRowShifts[Sunclock.fontSizeIndex];
                this.baseYPositions[3] = this.yPositions[3] - majorFontHeight;
                this.yOffsets[3] = -dateFontHeight;
                this.xPositions[4] = this.canvasWidth - 2;
                this.yPositions[4] = this.canvasHeight - majorFontHeight - 2 + bottomRowShifts[Sunclock.fontSizeIndex];
                this.baseYPositions[4] = this.yPositions[4] - majorFontHeight;
                this.yOffsets[4] = -dateFontHeight;
            } catch (Exception e) {
                // Image loading error handled silently
            }
        }
        
        int excludeMask = 0;
        
        // Slot 0 is always formatted; a disabled slot keeps a null text and sets bit i of
        // excludeMask. The second formatLabel argument is true for slots 0, 2 and 4.
        for (int i = 0; i < 5; i++) {
            if (i == 0 || ((City)Sunclock.cities.elementAt(i)).isEnabled()) {
                texts[i] = ((City)Sunclock.cities.elementAt(i)).formatLabel(currentTime, (i == 0 || i % 2 == 0));
                textWidths[i] = g.getFont().stringWidth(texts[i]);
                labelWidths[i] = g.getFont().stringWidth(((City)Sunclock.cities.elementAt(i)).getName());
            } else {
                excludeMask |= 1 << i;
            }
        }
        
        g.setColor(250, 250, 250);
        g.drawString(texts[0], xPositions[0], yPositions[0], anchors[0]);
        g.setColor(217, 217, 217);
        
        boolean verticalLayout = false;
        // The vertical layout is chosen when three major-font lines, two date-font lines and the
        // map all fit; heights 20, 16 and 200 need 60 + 32 + 200 = 292, which fits a 320-pixel
        // canvas.
        if (majorFontHeight * 3 + (dateFontHeight << 1) + this.imageHeight < this.canvasHeight) {
            verticalLayout = true;
        }
        
        // Handles the top pair, slots 1 and 2, and then the bottom pair, slots 3 and 4.
        for (int i = 1; i < 4; i += 2) {
            int width1;
            int width2;
            String text1;
            String text2;
            int yOffset1;
            int yOffset2;
            
            if (!verticalLayout) {
                width1 = textWidths[i];
                width2 = textWidths[i + 1];
                text1 = texts[i];
                text2 = texts[i + 1];
                yOffset1 = 0;
                yOffset2 = 0;
            } else {
                width1 = labelWidths[i];
                width2 = labelWidths[i + 1];
                text1 = ((City)Sunclock.cities.elementAt(i)).getName();
                text2 = ((City)Sunclock.cities.elementAt(i + 1)).getName();
                yOffset2 = this.yOffsets[i + 1];
                yOffset1 = this.yOffsets[i];
                
                g.setFont(dateFont);
                
                if (((City)Sunclock.cities.elementAt(i)).isEnabled()) {
                    String timeStr = ((City)Sunclock.cities.elementAt(i)).formatShortTime(currentTime);
                    g.drawString(timeStr, xPositions[i], yPositions[i], anchors[i]);
                }
                
                if (((City)Sunclock.cities.elementAt(i + 1)).isEnabled()) {
                    String timeStr = ((City)Sunclock.cities.elementAt(i + 1)).formatShortTime(currentTime);
                    g.drawString(timeStr, xPositions[i + 1], yPositions[i + 1], anchors[i + 1]);
                }
                
                g.setFont(majorFont);
            }
            
            // When a pair nearly fills the width, clipping keeps the two apart. If both exceed
            // half the width, each is clipped to its own half. Otherwise the narrower is drawn
            // whole and the wider is clipped to the width left after it and a 3-pixel gap. For
            // example, width 240 with texts of 60 and 200 clips the right text to 240 - 60 - 3 =
            // 177 pixels.
            if (width1 + width2 >= this.canvasWidth - 3) {
                boolean isOverlapping = false;
                
                if (width1 > this.canvasWidth / 2 && width2 > this.canvasWidth / 2) {
                    isOverlapping = true;
                }
                
                int clipWidth;
                if (width1 < width2) {
                    clipWidth = isOverlapping ? this.canvasWidth / 2 : this.canvasWidth - width1 - 3;
                    if (isOverlapping) {
                        g.setClip(0, this.baseYPositions[i] + yOffset1, this.canvasWidth / 2, majorFontHeight);
                    }
                    if (((City)Sunclock.cities.elementAt(i)).isEnabled()) {
                        g.drawString(text1, xPositions[i], yPositions[i] + yOffset1, anchors[i]);
                    }
                    g.setClip(this.canvasWidth - clipWidth, this.baseYPositions[i + 1] + yOffset2, clipWidth, majorFontHeight);
                    if (((City)Sunclock.cities.elementAt(i + 1)).isEnabled()) {
                        g.drawString(text2, xPositions[i + 1], yPositions[i + 1] + yOffset2, anchors[i + 1]);
                    }
                    // The clip is reset so the next pair and the map are not cut off.
                    g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                } else {
                    clipWidth = isOverlapping ? this.canvasWidth / 2 : this.canvasWidth - width2 - 3;
                    if (isOverlapping) {
                        g.setClip(this.canvasWidth / 2, this.baseYPositions[i + 1] + yOffset2, this.canvasWidth / 2, majorFontHeight);
                    }
                    if (((City)Sunclock.cities.elementAt(i + 1)).isEnabled()) {
                        g.drawString(text2, xPositions[i + 1], yPositions[i + 1] + yOffset2, anchors[i + 1]);
                    }
                    g.setClip(0, this.baseYPositions[i] + yOffset1, clipWidth, majorFontHeight);
                    if (((City)Sunclock.cities.elementAt(i)).isEnabled()) {
                        g.drawString(text1, xPositions[i], yPositions[i] + yOffset1, anchors[i]);
                    }
                    g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                }
            } else {
                if (((City)Sunclock.cities.elementAt(i)).isEnabled()) {
                    g.drawString(text1, xPositions[i], yPositions[i] + yOffset1, anchors[i]);
                }
                if (((City)Sunclock.cities.elementAt(i + 1)).isEnabled()) {
                    g.drawString(text2, xPositions[i + 1], yPositions[i + 1] + yOffset2, anchors[i + 1]);
                }
            }
        }
        
        // The date line fills the bottom row only when slots 3 and 4 are both disabled: bits 8 and
        // 16 are set, so the mask shifted right by 3 and masked with 3 equals 3.
        if ((excludeMask >> 3 & 3) == 3) {
            g.setColor(220, 230, 220);
            calendar.setTime(currentTime);
            String dateStr = monthNames[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DAY_OF_MONTH) + ". " + calendar.get(Calendar.YEAR) + ".";
            g.drawString(dateStr, xPositions[0], yPositions[3], Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        // A fresh buffer is filled every frame. The map is centred horizontally and vertically in
        // the height above the last major-font line, and drawn without alpha processing.
        int[] rgb = new int[this.imageHeight * this.imageWidth];
        this.renderDayNightShading(rgb, currentTime);
        int xStart = (this.canvasWidth - this.imageWidth) / 2;
        int yStart = (this.canvasHeight - majorFontHeight - this.imageHeight) / 2;
        g.drawRGB(rgb, 0, this.imageWidth, xStart, yStart, this.imageWidth, this.imageHeight, false);
    }

    private void toggleFullScreen(boolean keyPressed) {
        if (keyPressed) {
            // XOR with 1 flips the stored flag between 0 and 1.
            Sunclock.fullScreen ^= 1;
            this.owner.saveSettings(6);
        }
        
        this.setFullScreenMode(0 != Sunclock.fullScreen);
        this.invalidate();
        this.repaint();
    }

    /**
     * Writes one buffer pixel by shade type: 0 copies the back image, 1 halves each colour channel
     * of it, 2 copies the overlay image, 3 writes white and 4 light grey; any other type leaves
     * the pixel unchanged.
     */
    private void setPixel(int[] rgb, int x, int y, int shadeType) {
        int pixelIndex = y * this.imageWidth + x;
        
        if (shadeType == 0) {
            rgb[pixelIndex] = this.backPixels[pixelIndex];
        } else if (shadeType == 1) {
            int value = this.backPixels[pixelIndex];
            // Each channel is shifted right one bit and masked so bits cannot spill between
            // channels and alpha is dropped; 0xC86432 becomes 0x643219.
            rgb[pixelIndex] = (value >> 1) & 0x7f0000 | (value >> 1) & 0x7f00 | (value >> 1) & 0x7f;
        } else if (shadeType == 2) {
            rgb[pixelIndex] = this.overlayPixels[pixelIndex];
        } else if (shadeType == 3) {
            rgb[pixelIndex] = 0xffffff;
        } else if (shadeType == 4) {
            rgb[pixelIndex] = 0xe0e0e0;
        }
    }

    public final int getCanvasWidth() {
        return this.canvasWidth;
    }

    public final int getImageWidth() {
        return this.imageWidth;
    }

    /**
     * Keys 5 and 7 are tested before the 1..8 range so they keep their own actions; MIDP digit key
     * codes are consecutive, so key 1 selects city 1 and key 8 selects city 8.
     */
    protected final void keyReleased(int keyCode) {
        if (this.display == null) {
            return;
        }
        
        if (keyCode == KEY_NUM7) {
            // Cycles the font size 0, 1, 2, 0; saving and invalidating make the layout follow the
            // new font heights.
            Sunclock.fontSizeIndex++;
            if (Sunclock.fontSizeIndex > 2) {
                Sunclock.fontSizeIndex = 0;
            }
            this.owner.saveSettings(6);
            this.invalidate();
            this.repaint();
        } else if (keyCode == KEY_NUM5) {
            Sunclock.showSeconds = !Sunclock.showSeconds;
            this.owner.saveSettings(6);
            this.invalidate();
            this.repaint();
        } else if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM8) {
            this.owner.selectCity(1 + (keyCode - KEY_NUM1));
        } else if (keyCode == KEY_POUND) {
            this.owner.selectCity(0);
        } else if (keyCode == KEY_STAR || keyCode == KEY_NUM0) {
            this.toggleFullScreen(true);
        }
    }

    private void renderDayNightShading(int[] rgb, Date currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        
        // One-based day of year; 5 March gives 59 + 5 = 64, or 65 in a leap year.
        int dayOfYear = monthDayOffsets[month] + day;
        boolean isLeapYear = false;
        
        // Gregorian rule: divisible by 4 but not by 100, or divisible by 400.
        if (year % 4 == 0) {
            if (year % 100 != 0) {
                isLeapYear = true;
            } else if (year % 400 == 0) {
                isLeapYear = true;
            }
        }
        
        // Calendar months are zero-based, so any month after February gets the leap day
        if (isLeapYear && month > 1) {
            dayOfYear++;
        }
        
        int timeInMinutes = hour * 60 + minute;
        // Shifts the shading by one full width per 1440 minutes; a 240-pixel map at 18:00 gives
        // 240 - 1080 * 240 / 1440 = 60, and midnight gives the whole width, which wraps back to 0.
        int xOffset = this.imageWidth - timeInMinutes * this.imageWidth / 1440;
        
        // Runs must be computed for this day and size before any row is read.
        this.scanlineTable.compute(dayOfYear, this.imageWidth, this.imageHeight);
        
        for (int y = 0; y < this.imageHeight; y++) {
            ScanlineRuns runs = this.scanlineTable.getRow(y);
            int numRuns = runs.getRunCount();
            int currentX = 0;
            
            // Runs in a row are laid end to end from currentX, then moved right by xOffset with
            // wrap-around; one subtraction is enough as long as a row's runs total no more than
            // imageWidth.
            for (int i = 0; i < numRuns; i++) {
                int runLength = runs.getRunLength(i);
                int shadeType = runs.getShade(i);
                
                for (int j = 0; j < runLength; j++) {
                    int x = currentX + xOffset + j;
                    if (x >= this.imageWidth) {
                        x -= this.imageWidth;
                    }
                    this.setPixel(rgb, x, y, shadeType);
                }
                
                currentX += runLength;
            }
        }
        
        // Each enabled city gets a white dot with light grey neighbours. It is marked only when
        // both map coordinates are above 0, and a neighbour past the right or bottom edge is
        // skipped.
        for (int i = 0; i < 5; i++) {
            if (((City)Sunclock.cities.elementAt(i)).isEnabled()) {
                int x = ((City)Sunclock.cities.elementAt(i)).mapX(this.imageWidth);
                int y = ((City)Sunclock.cities.elementAt(i)).mapY(this.imageHeight);
                
                if (x > 0 && y > 0) {
                    this.setPixel(rgb, x, y, 3);
                    
                    if (x > 0) {
                        this.setPixel(rgb, x - 1, y, 4);
                    }
                    if (x + 1 < this.imageWidth) {
                        this.setPixel(rgb, x + 1, y, 4);
                    }
                    if (y > 0) {
                        this.setPixel(rgb, x, y - 1, 4);
                    }
                    if (y + 1 < this.imageHeight) {
                        this.setPixel(rgb, x, y + 1, 4);
                    }
                }
            }
        }
    }
}
