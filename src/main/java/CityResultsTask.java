/*
 * Runs a city search on its own thread and then swaps the current screen for its outcome, unless
 * the search was cancelled. If matches exist, it fills an implicit List with one line per match
 * and adds select and back commands (screen state 7). Otherwise it shows a Form with one message
 * and a back command (screen state 9). The screens and commands are kept in the owner through
 * Sunclock's static accessors, and the listener receives their command events.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

// Background worker that runs the city lookup and shows the results screen.
final class CityResultsTask extends Thread {
    private final Sunclock owner;
    private final String cityName;
    /**
     * Receives command events from whichever screen this task puts on the display.
     */
    private final Sunclock listener;

    CityResultsTask(Sunclock owner, String cityName, Sunclock listener) {
        this.owner = owner;
        this.cityName = cityName;
        this.listener = listener;
    }

    public final void run() {
        // find runs on this thread, not the UI thread; the cancel check must come after it so that
        // a search cancelled while running leaves the current screen untouched.
        Sunclock.getCitySearch(this.owner).find(this.cityName);
        if (Sunclock.isSearchCancelled()) {
            return;
        }
        // One back command is built here and added to whichever screen the branch below creates.
        Sunclock.setBackCommand(this.owner, new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 2));
        if (null != Sunclock.getCitySearch(this.owner) && Sunclock.getCitySearch(this.owner).getCount() > 0) {
            Sunclock.setScreenState(this.owner, 7);
            Sunclock.setSelectCommand(this.owner, new Command("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", Command.OK, 1));
            Sunclock.setResultsList(this.owner, new List("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u044b", List.IMPLICIT));
            // On an IMPLICIT list this makes choosing an item fire the select command to the
            // listener.
            Sunclock.getResultsList(this.owner).setSelectCommand(Sunclock.getSelectCommand(this.owner));
            for (int i = 0; i < Sunclock.getCitySearch(this.owner).getCount(); i++) {
                City row = Sunclock.getCitySearch(this.owner).getCity(i);
                // Each row reads name, code in brackets, then description, for example "Oslo [NO]
                // Norway".
                Sunclock.getResultsList(this.owner).append(row.getName() + " [" + row.getCode() + "] " + row.getDescription(), null);
            }
            Sunclock.getResultsList(this.owner).addCommand(Sunclock.getBackCommand(this.owner));
            Sunclock.getResultsList(this.owner).addCommand(Sunclock.getSelectCommand(this.owner));
            Sunclock.getResultsList(this.owner).setCommandListener(this.listener);
            Sunclock.getDisplay(this.owner).setCurrent(Sunclock.getResultsList(this.owner));
        } else {
            Sunclock.setScreenState(this.owner, 9);
            Sunclock.setResultForm(this.owner, new Form("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442"));
            Sunclock.getResultForm(this.owner).append("\u041d\u0435 \u043c\u043e\u0433\u0443 \u043d\u0430\u0439\u0442\u0438 \u0433\u043e\u0440\u043e\u0434");
            Sunclock.getResultForm(this.owner).addCommand(Sunclock.getBackCommand(this.owner));
            Sunclock.getResultForm(this.owner).setCommandListener(this.listener);
            Sunclock.getDisplay(this.owner).setCurrent(Sunclock.getResultForm(this.owner));
        }
    }
}
