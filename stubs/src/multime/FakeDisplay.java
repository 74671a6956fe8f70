/*
 * Stand-in for MultiME's display wrapper: each call goes to the host's Display of the MIDlet.
 */
package multime;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class FakeDisplay {

    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(MIDlet midlet) {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    public void setCurrent(Displayable next) {
        display.setCurrent(next);
    }

    /**
     * The host shows an Alert at once but queues every other screen, so an Alert shown right
     * after a screen would be covered by it. Queued too, it keeps the order of the calls.
     */
    public void setCurrent(Alert alert, Displayable next) {
        display.callSerially(new ShowAlert(alert, next));
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public boolean isColor() {
        return display.isColor();
    }

    public int numColors() {
        return display.numColors();
    }

    public void callSerially(Runnable runnable) {
        display.callSerially(runnable);
    }

    private final class ShowAlert implements Runnable {

        private final Alert alert;
        private final Displayable next;

        ShowAlert(Alert alert, Displayable next) {
            this.alert = alert;
            this.next = next;
        }

        public void run() {
            display.setCurrent(alert, next);
        }
    }
}
