/*
 * Loads the settings from a record store when first started, writing defaults if the store is
 * empty, then shows the clock canvas and repaints it every second from a timer. The settings live
 * in static fields read elsewhere, such as City reading showSeconds; each change is written back
 * as one record by saveSettings, with record() turning the current static values into the bytes of
 * record n. commandAction routes every command: the phone-clock list, the search form, a find that
 * starts a CityResultsTask thread, cancel, and picking a result into the chosen slot. The static
 * owner accessors give code holding a Sunclock reference its private screen fields.
 */
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

// The MIDlet: keeps the settings, shows the clock and runs the city and phone-clock screens.
public class Sunclock extends MIDlet implements CommandListener {
    /**
     * The settings. Records 1..5 of the store hold the cities of slots 0..4 (slot 0 is home), record
     * 6 the font size index, seconds, full screen and time mode as four bytes.
     */
    private static final String STORE = "Sunclock";
    /**
     * The five slot cities in slot order; an empty slot holds a City built from an empty line,
     * which is disabled.
     */
    static Vector cities = new Vector();
    /**
     * fontSizeIndex picks one of these three sizes, so it stays in 0..2; like fullScreen, it is
     * stored as one byte of record 6.
     */
    static int[] fontSizes = new int[] { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    static int fontSizeIndex;
    static boolean showSeconds;
    static int fullScreen;
    /**
     * Index into the phone-clock list, in its label order; a first start sets 1, the "UTC" entry.
     */
    private static int timeMode;
    /**
     * Set by cancel and cleared by find, and read through isSearchCancelled, so a search that ends
     * after cancel can tell that it was cancelled.
     */
    private static boolean searchCancelled;

    /**
     * The result list at 448 is indexed into this search's results, so no other search may run
     * between showing the list and picking from it.
     */
    private CitySearch citySearch;
    private Display display;
    private ClockCanvas clockCanvas;
    private Timer timer;
    private final Command exitCommand = new Command("Выход", Command.EXIT, 1);
    private final Command timeCommand = new Command("Время", Command.SCREEN, 1);
    private final Command findCommand = new Command("Найти", Command.OK, 1);
    private final Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);
    /**
     * Both are set from outside through the setters, and commandAction compares them by identity.
     */
    private Command backCommand;
    private Command selectCommand;
    private Form searchForm;
    private TextField nameField;
    private List resultsList;
    private Form resultForm;
    private List timeList;
    /**
     * The screen shown: 0 clock, 1 search form, 2 phone-clock list; CityResultsTask sets 7 for the
     * results list and 9 for the not-found form.
     */
    private int screenState;
    /**
     * The slot chosen in selectCity; a picked city is written there.
     */
    private int slot;

    protected void startApp() throws MIDletStateChangeException {
        // A display already exists once the MIDlet has started, so a resume after pauseApp returns
        // here and does not create a second canvas or timer.
        if (this.display != null) {
            return;
        }
        this.citySearch = new CitySearch();
        try {
            this.loadSettings();
        } catch (Exception e) {
            // Any failure to read the settings stops the start.
            throw new MIDletStateChangeException(e.toString());
        }
        this.display = Display.getDisplay(this);
        // Created after loading: its constructor applies the stored full-screen mode.
        this.clockCanvas = new ClockCanvas(this.display, this);
        this.clockCanvas.addCommand(this.exitCommand);
        this.clockCanvas.addCommand(this.timeCommand);
        this.clockCanvas.setCommandListener(this);
        this.showClock();
        this.timer = new Timer();
        // The first repaint comes one second after start, then one every second until destroyApp
        // cancels the timer.
        this.timer.schedule(new TimerTask() {
            public void run() {
                clockCanvas.repaint();
            }
        }, 1000, 1000);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The timer is null if startApp failed before creating it.
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    private void loadSettings() throws Exception {
        // The true flag creates the store when it is absent, and a new store has no records, which
        // marks the first start.
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        cities.removeAllElements();
        if (store.getNumRecords() == 0) {
            // First start: the defaults, written in record order.
            String[] names = new String[] { "Москва", "Лондон", "Нью-Йорк" };
            // Five city records: slots 0..2 take the first match in file order for each name, and
            // slots 3 and 4 get an empty line.
            for (int i = 0; i < 5; i++) {
                String line = "";
                if (i < names.length) {
                    this.citySearch.find(names[i]);
                    line = this.citySearch.getCity(0).toString();
                }
                cities.addElement(new City(line));
            }
            fontSizeIndex = 1;
            showSeconds = false;
            fullScreen = 0;
            timeMode = 1;
            // Record IDs start at 1 and rise by one per addRecord, so adding 1..6 in order gives
            // each record the ID that record(n) and saveSettings expect.
            for (int n = 1; n <= 6; n++) {
                byte[] data = record(n);
                store.addRecord(data, 0, data.length);
            }
        } else {
            for (int n = 1; n <= 5; n++) {
                // An empty record reads back as null.
                byte[] data = store.getRecord(n);
                // Decoded as UTF-8, matching record(), because the names are not ASCII.
                cities.addElement(new City(data == null ? "" : new String(data, "UTF-8")));
            }
            byte[] options = store.getRecord(6);
            // The four bytes are read back in the order record() writes them.
            fontSizeIndex = options[0];
            showSeconds = options[1] != 0;
            fullScreen = options[2];
            timeMode = options[3];
        }
        store.closeRecordStore();
    }

    private static byte[] record(int n) throws UnsupportedEncodingException {
        if (n <= 5) {
            // City.toString returns the stored data line, so a disabled slot writes an empty
            // record, which loadSettings reads back as an empty line.
            return cities.elementAt(n - 1).toString().getBytes("UTF-8");
        }
        return new byte[] { (byte) fontSizeIndex, (byte) (showSeconds ? 1 : 0), (byte) fullScreen, (byte) timeMode };
    }

    /**
     * Overwrites one record that loadSettings has already created, e.g. 6 after an option change,
     * or slot + 1 after a pick.
     */
    void saveSettings(int n) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] data = record(n);
            store.setRecord(n, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // The change still holds until the MIDlet ends.
        }
    }

    // Slots 0..4 open the city search; other numbers do nothing.
    void selectCity(int slot) {
        if (slot < 0 || slot > 4) {
            return;
        }
        this.slot = slot;
        // A new form each time starts with an empty field; it is kept so that Back at 452 can
        // return to it with the typed text.
        this.searchForm = new Form("Поиск города");
        this.nameField = new TextField("Город", "", 40, TextField.ANY);
        this.searchForm.append(this.nameField);
        this.searchForm.addCommand(this.findCommand);
        this.searchForm.addCommand(this.cancelCommand);
        this.searchForm.setCommandListener(this);
        this.show(this.searchForm, 1);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == this.exitCommand) {
            this.destroyApp(true);
            this.notifyDestroyed();
        } else if (c == this.timeCommand) {
            this.timeList = new List("Часы телефона", List.IMPLICIT, new String[] { "Местное время", "UTC", "Зимнее время" }, null);
            this.timeList.setSelectedIndex(timeMode, true);
            this.timeList.setCommandListener(this);
            this.show(this.timeList, 2);
        } else if (d == this.timeList) {
            timeMode = this.timeList.getSelectedIndex();
            this.saveSettings(6);
            this.showClock();
        } else if (c == this.findCommand) {
            // The form stays until the task shows its screen.
            searchCancelled = false;
            // Runs the search on its own thread, so the event thread stays free while the file is
            // read.
            new CityResultsTask(this, this.nameField.getString(), this).start();
        } else if (c == this.cancelCommand) {
            searchCancelled = true;
            this.showClock();
        } else if (c == this.selectCommand && this.screenState == 7) {
            cities.setElementAt(this.citySearch.getCity(this.resultsList.getSelectedIndex()), this.slot);
            // Slot 0 is record 1, so slot n is saved as record n + 1.
            this.saveSettings(this.slot + 1);
            this.showClock();
        } else if (c == this.backCommand && (this.screenState == 7 || this.screenState == 9)) {
            this.show(this.searchForm, 1);
        }
    }

    private void showClock() {
        this.show(this.clockCanvas, 0);
    }

    private void show(Displayable screen, int state) {
        // The state is set before the screen changes, so commandAction sees the state of the
        // screen now shown.
        this.screenState = state;
        this.display.setCurrent(screen);
    }

    static int getTimeMode() {
        return timeMode;
    }

    static boolean isSearchCancelled() {
        return searchCancelled;
    }

    /**
     * These static accessors take the owning MIDlet and reach its private fields for code outside
     * this instance.
     */
    static CitySearch getCitySearch(Sunclock owner) {
        return owner.citySearch;
    }

    static Display getDisplay(Sunclock owner) {
        return owner.display;
    }

    static Command getBackCommand(Sunclock owner) {
        return owner.backCommand;
    }

    static void setBackCommand(Sunclock owner, Command command) {
        owner.backCommand = command;
    }

    static Command getSelectCommand(Sunclock owner) {
        return owner.selectCommand;
    }

    static void setSelectCommand(Sunclock owner, Command command) {
        owner.selectCommand = command;
    }

    static List getResultsList(Sunclock owner) {
        return owner.resultsList;
    }

    static void setResultsList(Sunclock owner, List list) {
        owner.resultsList = list;
    }

    static Form getResultForm(Sunclock owner) {
        return owner.resultForm;
    }

    static void setResultForm(Sunclock owner, Form form) {
        owner.resultForm = form;
    }

    static void setScreenState(Sunclock owner, int state) {
        owner.screenState = state;
    }
}
