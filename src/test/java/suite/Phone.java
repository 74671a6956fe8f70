package suite;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;
import unnamed.NewsBrowserCanvas;

/**
 * Test helper: runs a MIDlet of the suite in MicroEmulator (headless, in this JVM, file record
 * stores below user.home) and works its screens as a user would, through the emulator's display.
 */
public final class Phone {

    public static final int PORT = Integer.getInteger("stub.port", 8099).intValue();
    public static final File DATA = new File(System.getProperty("stub.data", "stubs/data"));

    private static StubServer server;

    public MIDlet midlet;

    /** The stub server's data as the tests left it: a fresh copy of DATA for each start. */
    public static final File SERVED = new File("target/stub-data");

    /** What the stub servers and the stand-in phone of this JVM have printed. */
    public static final StringBuffer serverLog = new StringBuffer();

    /** Starts the stub server on the port the phone uses as its proxy. */
    public static void startServer() throws Exception {
        if (!(System.out instanceof Tee)) {
            System.setOut(new Tee(System.out));
        }
        if (server == null) {
            delete(SERVED);
            copy(DATA, SERVED);
            server = new StubServer(SERVED);
            server.start(PORT);
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            for (int i = 0; i < names.length; i++) {
                copy(new File(from, names[i]), new File(to, names[i]));
            }
        } else {
            java.nio.file.Files.copy(from.toPath(), to.toPath());
        }
    }

    /** Ends the MIDlet, as the phone does when it is switched off. */
    public void exit() throws Exception {
        if (running()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            midlet.notifyDestroyed();
        }
        // a download still under way may yet write the settings: let it end before the next wipe
        Thread.sleep(300);
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (canned != null) {
            canned.stop(0);
            canned = null;
        }
    }

    private static HttpServer canned;
    private static byte[] cannedReply;

    /** In place of the stub server, answers every request with these bytes. */
    public static void serve(byte[] reply) throws Exception {
        cannedReply = reply;
        if (canned == null) {
            stopServer();
            canned = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 5);
            canned.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    exchange.sendResponseHeaders(200, cannedReply.length);
                    exchange.getResponseBody().write(cannedReply);
                    exchange.close();
                }
            });
            canned.start();
        }
    }

    /** An int count and UTF strings, as the weather pages come. */
    public static byte[] strings(int count, String[] strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        for (int i = 0; i < strings.length; i++) {
            out.writeUTF(strings[i]);
        }
        return bytes.toByteArray();
    }

    /** Forgets every record store, as on a phone that never ran the suite. */
    public static void wipeRecordStores() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    public static void wipe(File f) {
        delete(f);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** Starts the MIDlet as MicroEmulator's command line does, and waits until it runs. */
    public static Phone start(final String midletClass) throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread main = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                        midletClass});
            }
        });
        main.setDaemon(true);
        main.start();
        final Phone phone = new Phone();
        waitUntil("the MIDlet starts", new Check() {
            public boolean ok() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                // and its Display made: one asked for earlier would be a second one
                return m != null && m != before && m.getClass().getName().equals(midletClass)
                        && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null;
            }
        });
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        return phone;
    }

    public Display display() {
        return access().getDisplay();
    }

    public DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** Whether this MIDlet is still the emulator's running one. */
    public boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Waits until the current screen is of the given class and has the given text in it. */
    public Displayable waitFor(final Class type, final String text) throws Exception {
        try {
            waitUntil(type.getSimpleName() + " with \"" + text + "\"", new Check() {
                public boolean ok() {
                    Displayable d = current();
                    return type.isInstance(d) && (text == null || text(d).indexOf(text) >= 0);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", on screen: "
                    + (current() == null ? null : text(current())));
        }
        return current();
    }

    /** Presses the soft key of the current screen that carries this label. */
    public void command(String label) throws Exception {
        Displayable d = current();
        Vector commands = (Vector) call(d, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Object c = commands.elementAt(i);
            Command command = c instanceof Command ? (Command) c
                    : (Command) call(c, c.getClass(), "getCommand");
            if (command.getLabel().equals(label)) {
                access().commandAction(command, d);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + text(d));
    }

    /** Dismisses the Alert on screen, as its soft key does. */
    public void dismiss() throws Exception {
        access().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, current());
        settle();
    }

    /**
     * Waits until the display has handled what is queued now and what that queued in turn, so
     * that the screen a command or key leads to is current.
     */
    public void settle() throws Exception {
        for (int i = 0; i < 2 && running(); i++) {
            final boolean[] done = new boolean[1];
            display().callSerially(new Runnable() {
                public void run() {
                    done[0] = true;
                }
            });
            waitUntil("the display's queue", new Check() {
                public boolean ok() {
                    return done[0] || !running();
                }
            });
        }
    }

    /** Picks the row of the current List that shows this text. */
    public void select(String row) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                access().commandAction(List.SELECT_COMMAND, list);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + text(list));
    }

    /** Ticks these rows of a multiple-choice List and no others. */
    public void tick(String[] rows) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            boolean ticked = false;
            for (int j = 0; j < rows.length; j++) {
                ticked |= list.getString(i).equals(rows[j]);
            }
            list.setSelectedIndex(i, ticked);
        }
    }

    /** The key of a game action (UP, FIRE ...) on the canvas on screen, pressed. */
    public void action(int gameAction) throws Exception {
        key(((javax.microedition.lcdui.Canvas) current()).getKeyCode(gameAction));
    }

    /**
     * Waits until the news browser is on screen with sections, the first with this title (any
     * title when null).
     */
    public NewsBrowserCanvas headlines(final String firstSection) throws Exception {
        waitUntil("the headlines", new Check() {
            public boolean ok() {
                return current() instanceof NewsBrowserCanvas
                        && ((NewsBrowserCanvas) current()).sections != null
                        && (firstSection == null || ((NewsBrowserCanvas) current())
                                .sections[0].title.equals(firstSection));
            }
        });
        return (NewsBrowserCanvas) current();
    }

    /** Into the news browser's menu (LEFT from a section), DOWN to the item of this code, FIRE. */
    public void menu(int code) throws Exception {
        NewsBrowserCanvas browser = (NewsBrowserCanvas) current();
        if (!browser.inMenu) {
            action(javax.microedition.lcdui.Canvas.LEFT);
        }
        while (browser.getCurrentMenuCode() != code) {
            action(javax.microedition.lcdui.Canvas.DOWN);
        }
        action(javax.microedition.lcdui.Canvas.FIRE);
    }

    public void key(int keyCode) throws Exception {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
        settle();
    }

    /** The title and every text shown on a screen, one per line. */
    public static String text(Displayable d) {
        StringBuffer b = new StringBuffer(String.valueOf(d.getTitle()));
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                b.append('\n').append(((List) d).getString(i));
            }
        } else if (d instanceof javax.microedition.lcdui.Alert) {
            b.append('\n').append(((javax.microedition.lcdui.Alert) d).getString());
        } else if (d instanceof javax.microedition.lcdui.Form) {
            javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) d;
            for (int i = 0; i < f.size(); i++) {
                javax.microedition.lcdui.Item item = f.get(i);
                b.append('\n').append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof javax.microedition.lcdui.StringItem) {
                    b.append(((javax.microedition.lcdui.StringItem) item).getText());
                }
            }
        }
        return b.toString();
    }

    /** Reads a field of an object, private ones too. */
    public static Object field(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object call(Object o, Class c, String name) throws Exception {
        return call(o, c, name, new Class[0], new Object[0]);
    }

    /** Calls a method of an object, private ones too. */
    public static Object call(Object o, Class c, String name, Class[] types, Object[] args)
            throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(o, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Standard output that also keeps what the stub server prints. */
    private static final class Tee extends java.io.PrintStream {
        Tee(java.io.PrintStream out) {
            super(out, true);
        }

        public void println(String line) {
            super.println(line);
            if (line != null && (line.startsWith("stub server:") || line.startsWith("SMS to"))) {
                serverLog.append(line).append('\n');
            }
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Whether the screen shows what the canvas on it paints now. MicroEmulator paints each
     * repaint into its display image; the canvas paints a copy here, in the display's thread.
     */
    public boolean showsCanvas() throws Exception {
        final Canvas canvas = (Canvas) current();
        final int w = canvas.getWidth(), h = canvas.getHeight();
        final Image now = Image.createImage(w, h);
        display().callSerially(new Runnable() {
            public void run() {
                try {
                    call(canvas, canvas.getClass(), "paint", new Class[] {Graphics.class},
                            new Object[] {now.getGraphics()});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        settle();
        J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle area = device.getDisplayPaintable();
        int[] painted = new int[w * h], shown = new int[w * h];
        now.getRGB(painted, 0, w, 0, 0, w, h);
        device.getDisplayImage().getRGB(shown, 0, w, area.x, area.y, w, h);
        return java.util.Arrays.equals(painted, shown);
    }

    public static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
