/*
 * Stand-in for the runtime of the MultiME tool, which bundled the suite's MIDlets into one and is
 * not to be had. It hands each call on to the MIDP platform of the host (MicroEmulator).
 */
package multime;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.misc.PublicKeys;

public final class MultiME {

    /** Where the classes print their diagnostics. */
    public static PrintStream out = System.out;

    private MultiME() {
    }

    /** Called from each class's static block; the stand-in keeps no per-class state. */
    public static void classLoaded(String key) {
    }

    public static RecordStore openRecordStore(String name, boolean create, String owner)
            throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    /** Resources are read from the suite's class path, whichever class is named. */
    public static InputStream getResourceAsStream(Class cls, String name, String owner) {
        return MultiME.class.getResourceAsStream(name);
    }

    public static Image createImage(String name, String owner) throws IOException {
        return Image.createImage(name);
    }

    /** No command is taken over by the runtime: the screen's own listener handles each. */
    public static boolean previewCommandAction(Object listener, Command command,
            Displayable displayable) {
        return false;
    }

    public static void globalKeyPressed(Canvas canvas, int key) {
        ((PublicKeys) canvas).__keyPressed(key);
    }

    public static void globalKeyRepeated(Canvas canvas, int key) {
        ((PublicKeys) canvas).__keyRepeated(key);
    }

    public static void globalKeyReleased(Canvas canvas, int key) {
        ((PublicKeys) canvas).__keyReleased(key);
    }
}
