/*
 * Checks the weather MIDlet's inner rules directly rather than through its screens. Each test
 * starts the MIDlet and dismisses the start notice, so the options list is showing. Some tests
 * then feed hand-built replies through the stub server to a RemoteListLoader. Others set the
 * MIDlet's recordStore field by reflection and call its private setting and city-record methods on
 * the "weda" store. Together the tests require the loader to accept a reply only when its count is
 * even, not negative, and backed by that many ints of pairs.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import multime.MultiME;
import unnamed.RemoteListLoader;

/** The rules the weather jobs rest on: the loaders' reply checks and the record tags. */
public class WeatherRulesTest extends PhoneTest {

    @Before
    public void start() throws Exception {
        phone = Phone.start("NorveVo.NorveVo_2");
        phone.waitFor(Alert.class, null);
        phone.dismiss();
        phone.waitFor(List.class, "Cities");
    }

    /** Runs a RemoteListLoader without a wait form against this reply. */
    private RemoteListLoader load(int count, int[] keys, String[] values) throws Exception {
        // The reply is a count int followed by int key / UTF value pairs; the count is given
        // separately so that it can disagree with the pairs written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        for (int i = 0; i < keys.length; i++) {
            out.writeInt(keys[i]);
            out.writeUTF(values[i]);
        }
        Phone.serve(bytes.toByteArray());
        final RemoteListLoader loader = new RemoteListLoader(
                "http://service.example/GetAtt.aspx?App=Weather&F=EN", null, null);
        loader.fetch(false, null, null, null, null);
        // The test treats the loader's worker field turning null as the sign that the fetch has
        // ended, so the assertions read a finished result.
        Phone.waitUntil("the loader", new Phone.Check() {
            public boolean ok() {
                return loader.worker == null;
            }
        });
        return loader;
    }

    @Test
    public void remoteListLoaderRejectsOddNegativeAndShortCounts() throws Exception {
        // There are three rejected cases: count 3 is odd (one pair); -2 is negative (no pairs); 6
        // asks for three pairs but only two follow.
        int[][] keys = {{1201}, {}, {1201, 1202}};
        int[] counts = {3, -2, 6};
        for (int i = 0; i < counts.length; i++) {
            String[] values = new String[keys[i].length];
            java.util.Arrays.fill(values, "text");
            RemoteListLoader loader = load(counts[i], keys[i], values);
            // A rejected reply must leave nothing behind: the count is zero, lookups give null,
            // and getValueOr falls back to its default.
            assertFalse("count " + counts[i], loader.loaded);
            assertEquals(0, loader.count);
            assertNull(loader.getValue(1201));
            assertEquals("none", loader.getValueOr(1201, "none"));
        }
    }

    @Test
    public void getValueOrTakesTheFirstOfDuplicateKeysAndDefaultsForMissingOnes()
            throws Exception {
        // Count 6 matches the three pairs sent, so this reply loads, with key 5 appearing twice.
        RemoteListLoader loader = load(6, new int[] {5, 5, 7}, new String[] {"a", "b", "c"});
        assertTrue(loader.loaded);
        // With duplicate keys the first value wins: "a", not the later "b".
        assertEquals("a", loader.getValueOr(5, "x"));
        assertEquals("c", loader.getValue(7));
        assertEquals("x", loader.getValueOr(6, "x"));
    }

    /**
     * Calls the private method named by method through reflection, passing the tag as a byte, as
     * that method's signature requires.
     */
    private Object setting(String method, int tag, String value) throws Exception {
        return Phone.call(phone.midlet, phone.midlet.getClass(), method,
                new Class[] {byte.class, String.class}, new Object[] {Byte.valueOf((byte) tag), value});
    }

    @Test
    public void settingsAreTaggedRecordsWithStoredDefaults() throws Exception {
        RecordStore store = MultiME.openRecordStore("weda", true, "NorveVo.NorveVo");
        java.lang.reflect.Field field = phone.midlet.getClass().getDeclaredField("recordStore");
        field.setAccessible(true);
        // The private methods now read and write the store the test holds, so its record count can
        // be checked below.
        field.set(phone.midlet, store);
        // the first run stored the defaults, which the next load returns
        assertEquals("EN", setting("loadSetting", 21, "DE"));
        setting("saveSetting", 21, "DE");
        // Saving null after "DE" does not replace it: the load below still gives "DE", not its
        // "EN" fallback.
        setting("saveSetting", 21, null);
        assertEquals("DE", setting("loadSetting", 21, "EN"));
        // Tag 40 gives "-" whatever default is passed, null included, because a value for it is
        // already stored.
        assertEquals("-", setting("loadSetting", 40, null));
        assertEquals("-", setting("loadSetting", 40, "other"));
        int records = store.getNumRecords();
        setting("saveSetting", 22, "F");
        // Saving tag 22 again does not add a record.
        assertEquals(records, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void cityRecordsSplitIntoEightCharacterIdAndNameAndAShortOneLoadsNothing()
            throws Exception {
        // A 14-character record splits into an 8-character id and the rest as the name; "Rome", at
        // 4 characters, is shorter than an id and loads no city.
        Object[][] cases = {{"10000001Berlin", "10000001", "Berlin"}, {"Rome", null, null}};
        for (int i = 0; i < cases.length; i++) {
            RecordStore store = MultiME.openRecordStore("weda", true, "NorveVo.NorveVo");
            java.lang.reflect.Field field =
                    phone.midlet.getClass().getDeclaredField("recordStore");
            field.setAccessible(true);
            field.set(phone.midlet, store);
            // Clearing the type-30 records first means loadCities sees only the record this case
            // adds.
            Phone.call(phone.midlet, phone.midlet.getClass(), "deleteRecordsOfType",
                    new Class[] {byte.class}, new Object[] {Byte.valueOf((byte) 30)});
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A city record is one tag byte, 30, followed by the text in writeUTF form.
            bytes.write(30);
            new DataOutputStream(bytes).writeUTF((String) cases[i][0]);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            Phone.call(phone.midlet, phone.midlet.getClass(), "loadCities", new Class[0],
                    new Object[0]);
            store.closeRecordStore();
            Vector ids = (Vector) Phone.field(phone.midlet, "cityIds");
            Vector names = (Vector) Phone.field(phone.midlet, "cityNames");
            if (cases[i][1] == null) {
                assertEquals(0, ids.size());
            } else {
                assertEquals(cases[i][1], ids.elementAt(0));
                assertEquals(cases[i][2], names.elementAt(0));
            }
        }
    }

    @Test
    public void forecastLoaderRejectsOddPagesOneItemForecastsAndShortReplies()
            throws Exception {
        phone.select("Cities");
        phone.waitFor(List.class, "Europe");
        phone.select("Europe");
        phone.waitFor(List.class, "Germany");
        phone.select("Germany");
        phone.waitFor(List.class, "Berlin");
        phone.tick(new String[] {"Berlin"});
        phone.command("Done");
        phone.waitFor(List.class, "Berlin");

        phone.command("Opt");
        phone.waitFor(List.class, "Cities");
        // This region page has count 3, an odd number, so it must end on the connection failure
        // form, not on a list.
        Phone.serve(Phone.strings(3, new String[] {"EU", "Europe", "AM"}));
        phone.select("Cities");
        phone.waitFor(Form.class, "Error: Connection failure!");
        // Back from the error form returns to options (with "Units"); a second Back returns to the
        // city list.
        phone.command("Back");
        phone.waitFor(List.class, "Units");
        phone.command("Back");

        // The first reply is a one-item forecast (count 1). The second announces 4 items but
        // carries two lines. Each must give the failure form.
        byte[][] replies = {Phone.strings(1, new String[] {"Today: +12C"}),
            Phone.strings(4, new String[] {"Today: +12C", "Tomorrow: +9C"})};
        for (int i = 0; i < replies.length; i++) {
            phone.waitFor(List.class, "Berlin");
            Phone.serve(replies[i]);
            phone.select("Berlin");
            phone.waitFor(Form.class, "Error: Connection failure!");
            phone.command("Back");
        }
    }
}
