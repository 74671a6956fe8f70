/*
 * Checks single rules the news MIDlet rests on, each test calling one piece directly. The rules
 * are the request encoding against the stub server's decoder, the browser's reading of a headline
 * stream, and the menu masks. They also cover gzip decompression, deferred settings saves and the
 * message table. A running MIDlet with its headlines in is the background for each test, since
 * several of these pieces keep static state.
 */
package suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;

import PrileVex.CNewsViewApp;
import stubserver.NewsService;
import unnamed.BaseCache;
import unnamed.Messages;
import unnamed.NewsBrowserCanvas;
import unnamed.SettingsStore;

/** The rules the news MIDlet's start and main screens rest on. */
public class NewsRulesTest extends PhoneTest {

    @Before
    public void start() throws Exception {
        phone = Phone.start("PrileVex.CNewsViewApp");
        // the start's own settings writes are over once the headlines are in
        phone.headlines(null);
    }

    /**
     * With false the query passes unchanged; with true it becomes q= and a URL-encoded string that
     * decodeRequest, given the same page name, turns back into its fields, non-ASCII text
     * included.
     */
    @Test
    public void encodeRequestIsDecodedByTheServerWithTheSameKey() throws Exception {
        String query = "op=2&flt=Sport ü Ж";
        assertEquals(query, CNewsViewApp.encodeRequest(query, "G87Data02.aspx", false));
        String q = CNewsViewApp.encodeRequest(query, "G87Data02.aspx", true);
        assertTrue(q, q.startsWith("q="));
        Hashtable decoded = NewsService.decodeRequest(
                URLDecoder.decode(q.substring(2), "UTF-8"), "G87Data02.aspx");
        assertEquals("Sport ü Ж", decoded.get("flt"));
        assertEquals("2", decoded.get("op"));
    }

    /**
     * Loads a stream into a fresh browser and returns its status text; statusMessage is private,
     * so it is read by reflection.
     */
    private static String loadStatus(byte[] stream) throws Exception {
        NewsBrowserCanvas browser = new NewsBrowserCanvas();
        browser.load(new ByteArrayInputStream(stream));
        // nothing of a stream that fails is kept
        assertNull(browser.sections);
        return (String) Phone.field(browser, "statusMessage");
    }

    /**
     * The first stream gives a negative count, and the second gives a count of 2 followed by too
     * few bytes. Both must end in the error text, the second with the retry line.
     */
    @Test
    public void browserLoadOfAShortOrNegativeCountStreamShowsTheError() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(5L);
        out.writeInt(-1);
        assertTrue(loadStatus(bytes.toByteArray()).startsWith("Could not load the data. Error: "));
        // reset empties the buffer, so the second stream does not carry the first one's bytes.
        bytes.reset();
        out.writeLong(5L);
        out.writeInt(2);
        out.writeInt(1);
        out.writeByte(0);
        String status = loadStatus(bytes.toByteArray());
        assertTrue(status, status.startsWith("Could not load the data. Error: ")
                && status.endsWith("Please try again later. \r"));
    }

    /**
     * A stream with one section of no entries; DOWN and the 3 key must leave no current entry
     * rather than index into the empty entries array.
     */
    @Test
    public void browserKeysOnAnEmptySectionSelectNoEntry() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(5L);
        out.writeInt(1);
        out.writeInt(1);
        out.writeByte(0);
        out.writeInt(0);
        out.writeUTF("Empty");
        out.writeInt(0);
        NewsBrowserCanvas browser = new NewsBrowserCanvas();
        browser.load(new ByteArrayInputStream(bytes.toByteArray()));
        browser.__keyPressed(browser.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        assertNull(browser.getCurrentEntry());
        browser.__keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM3);
        assertNull(browser.getCurrentEntry());
    }

    /**
     * Sets the mask and returns the chosen menu codes as a list string, for example [1, 2].
     */
    private static String menu(int mask) throws Exception {
        NewsBrowserCanvas.setMenuItems(mask);
        return Phone.field(NewsBrowserCanvas.class, "menuCodes").toString();
    }

    @Test
    public void menuMasksPickTheMenuItems() throws Exception {
        assertEquals("[0, 1, 2, 3, 4, 5, 6]", menu(0));
        assertEquals("[1, 2]", menu(0x0C));
        assertEquals("[7]", menu(0x101));
        assertEquals("Call me back",
                ((String[]) Phone.field(NewsBrowserCanvas.class, "menuLabels"))[0]);
    }

    /**
     * Bytes that are not gzip and a gzip stream cut by its last four bytes, the trailer's size
     * field, both give null; a whole stream gives its data back.
     */
    @Test
    public void decompressGivesNullForBadDataAndTheBytesForGzip() throws Exception {
        assertNull(BaseCache.decompress(new byte[] {1, 2, 3, 4}));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(new byte[] {9, 8, 7});
        gzip.close();
        byte[] data = bytes.toByteArray();
        assertArrayEquals(new byte[] {9, 8, 7}, BaseCache.decompress(data));
        byte[] cut = new byte[data.length - 4];
        System.arraycopy(data, 0, cut, 0, cut.length);
        assertNull(BaseCache.decompress(cut));
    }

    /**
     * A value set before setDeferSave(true) is saved, as a new store of the same name reloads it.
     * While saving is deferred, a value stays in memory and the reload drops it. Turning deferral
     * off writes the latest value.
     */
    @Test
    public void settingsSurviveAReloadOnlyOnceSaved() throws Exception {
        SettingsStore store = new SettingsStore("NewsSet");
        store.setValue("FLT", "Sport");
        store.setDeferSave(true);
        store.setValue("ADFLT", "North");
        new SettingsStore("NewsSet");
        assertEquals("Sport", SettingsStore.getValue("FLT", ""));
        assertEquals("", SettingsStore.getValue("ADFLT", ""));
        store.setValue("ADFLT", "South");
        store.setDeferSave(false);
        new SettingsStore("NewsSet");
        assertEquals("South", SettingsStore.getValue("ADFLT", ""));
    }

    /**
     * An id within the table gives its text, an id past it gives "msg id: n", and langVersion is 0
     * here.
     */
    @Test
    public void messagesPastTheTableAreNamedByTheirId() {
        assertEquals("Exit", Messages.getMessage(1));
        assertEquals("msg id: 5000", Messages.getMessage(5000));
        assertEquals(0, Messages.langVersion);
    }
}
