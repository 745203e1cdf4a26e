import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: runs the MIDlet in the headless MicroEmulator and drives it as a user would.
final class Phone {
    static final int FIRE = -5;
    final Sunclock midlet;
    final DisplayAccess display;

    private Phone(Sunclock midlet) throws InterruptedException {
        this.midlet = midlet;
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        settle();
    }

    // A new emulator with an empty record store.
    static Phone start() throws InterruptedException {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Sunclock" });
        return new Phone((Sunclock) MIDletBridge.getCurrentMIDlet());
    }

    // A new MIDlet on the same record store, its statics cleared as a fresh class load leaves them.
    Phone restart() throws Exception {
        stop();
        Sunclock.cities = new Vector();
        Sunclock.fontSizeIndex = 0;
        Sunclock.showSeconds = false;
        Sunclock.fullScreen = 0;
        Field mode = Sunclock.class.getDeclaredField("timeMode");
        mode.setAccessible(true);
        mode.setInt(null, -1);
        Sunclock again = new Sunclock();
        MIDletBridge.getMIDletAccess(again).startApp();
        return new Phone(again);
    }

    void stop() throws Exception {
        settle();
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    Displayable current() {
        return display.getCurrent();
    }

    // Waits for the screen that a search shows from its own thread in place of this one.
    Displayable await(Displayable shown) throws InterruptedException {
        for (int i = 0; i < 50 && current() == shown; i++) {
            Thread.sleep(100);
        }
        settle();
        return current();
    }

    void key(int keyCode) throws InterruptedException {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle();
    }

    void command(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(current())) {
            if (((Command) command).getLabel().equals(label)) {
                display.commandAction((Command) command, current());
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    // The clock screen's pixels, painted on the event thread as every frame is.
    int[] frame() throws InterruptedException {
        final ClockCanvas canvas = (ClockCanvas) current();
        final int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        onEventThread(new Runnable() {
            public void run() {
                Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
                canvas.paint(image.getGraphics());
                image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
            }
        });
        return pixels;
    }

    // Waits for the events queued so far and for those they queue, such as showing a new screen.
    void settle() throws InterruptedException {
        onEventThread(null);
        onEventThread(null);
    }

    private void onEventThread(final Runnable work) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                if (work != null) {
                    work.run();
                }
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not answer");
        }
    }
}
