/*
 * An empty Canvas that startApp uses only to read the display width. It paints nothing and passes
 * key events to the MultiME host.
 */
package NorveVo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;
import multime.misc.PublicKeys;

public final class WidthProbeCanvas extends Canvas implements PublicKeys {
    // Class-loading hooks used by the MultiME runtime.
    static {
        MultiME.classLoaded("c");
    }

    public WidthProbeCanvas(NorveVo_2 owner) {
    }

    public final void paint(Graphics g) {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("c");
    }

    /**
     * Key events go to the host's global handlers; the __key methods do nothing.
     */
    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int k) {
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int k) {
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k) {
    }

    public static void staticSuperCleaningRoutine() {
    }
}
