/*
 * Tests drive the news MIDlet through the Phone harness and also call the cache, file, string, SMS
 * and feedback helpers directly. Each test starts a fresh phone and then presses menus, commands
 * and game actions, waiting for a screen by class and text. waitForLog reads what reached the stub
 * server through Phone.serverLog, and Phone.stopServer makes the requests that follow fail.
 * Several checks read static state that persists across screens: CNewsViewApp.cache, SettingsStore
 * values, FileAccess.fileSize and the SmsSendForm arrays.
 */
package suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import PrileVex.CNewsViewApp;
import unnamed.BaseCache;
import unnamed.FeedbackScreen;
import unnamed.FileAccess;
import unnamed.MemoryCache;
import unnamed.NewsBrowserCanvas;
import unnamed.NewsTextCanvas;
import unnamed.RecordStoreCache;
import unnamed.SmsSendForm;
import unnamed.StringUtil;

/** The news MIDlet's account, SMS, feedback, ping, caches and file helper. */
public class NewsAccountTest extends PhoneTest {

    @Before
    public void start() throws Exception {
        // A new phone is started for every test, so each test begins from whatever headlines(null)
        // leaves on screen.
        phone = Phone.start("PrileVex.CNewsViewApp");
        phone.headlines(null);
    }

    private void waitForLog(final String line) throws Exception {
        // Polls until Phone.serverLog contains the line, passing the same line as the first
        // argument the way openArticle passes a description.
        Phone.waitUntil(line, new Phone.Check() {
            public boolean ok() {
                return Phone.serverLog.indexOf(line) >= 0;
            }
        });
    }

    @Test
    public void accountRegistersStoresTheKeysAndShowsTheUserInfoNextTime() throws Exception {
        phone.menu(5);
        // On a first run there is no account, so menu 5 opens the empty profile form.
        Form profile = (Form) phone.waitFor(Form.class, "Fill in your details");
        ((TextField) profile.get(1)).setString("Zoe");
        ((TextField) profile.get(2)).setString("Park");
        ((TextField) profile.get(3)).setString("+15557777");
        phone.command("OK");
        phone.waitFor(Form.class, "Done. Your account is saved on this phone.");
        // The stub server hands out login 1002; a missing regid key falls back to "0", which fails
        // the check that it is above 0.
        assertEquals("1002", unnamed.SettingsStore.getValue("reglogin", null));
        assertTrue(Long.parseLong(unnamed.SettingsStore.getValue("regid1", "0")) > 0);
        assertTrue(Long.parseLong(unnamed.SettingsStore.getValue("regid2", "0")) > 0);
        assertEquals(1002, CNewsViewApp.getUserId());
        phone.command("OK");
        phone.menu(4);
        // The TV settings request carries uid=1002, so the saved id is sent with later requests.
        waitForLog("/tv.aspx?op=2&uid=1002");
        phone.waitFor(Form.class, "TV settings");
        phone.command("Back");
        phone.command("Back");
        // With an account saved, menu 5 now shows the stored details instead of the form.
        phone.menu(5);
        String info = Phone.text(phone.waitFor(Form.class, "Name: Zoe Park"));
        assertTrue(info, info.indexOf("Phone: +15557777") > 0);
    }

    @Test
    public void accountBackLeavesTheProfileFormAndAFailedLoadShowsItsError() throws Exception {
        // The Back label is read by reflection from RegistrationScreen, so the test follows
        // whatever label that command has.
        String back = ((javax.microedition.lcdui.Command) Phone.field(
                unnamed.RegistrationScreen.class, "backCommand")).getLabel();
        phone.menu(5);
        phone.waitFor(Form.class, "Fill in your details");
        phone.command(back);
        phone.headlines(null);
        // With the server down, the next menu 5 cannot load and shows its error form instead of
        // the profile form.
        Phone.stopServer();
        phone.menu(5);
        phone.waitFor(Form.class, "Could not load the data");
        phone.command(back);
        phone.headlines(null);
    }

    @Test
    public void pingReachesTheServerOnceStarted() throws Exception {
        // No key is pressed here; the ping reaches the server on its own after start.
        waitForLog("stub server: ping ");
    }

    @Test
    public void smsGoesToThePickedRecipientWithPrefixAndText() throws Exception {
        phone.menu(6);
        Form form = (Form) phone.waitFor(Form.class, "Send a news tip");
        assertEquals("News desk", ((ChoiceGroup) form.get(1)).getString(0));
        phone.command("Send SMS");
        Form edit = (Form) phone.waitFor(Form.class, "Your tip");
        ((TextField) edit.get(0)).setString("fire on Main Street");
        phone.command("Send SMS");
        phone.waitFor(Form.class, "Sent. ");
        // The server log shows the recipient of the first choice and the prefix "TIP " put before
        // the typed text.
        waitForLog("SMS to +15550100: TIP fire on Main Street");
    }

    @Test
    public void linkRequestSendsThePhoneNumber() throws Exception {
        phone.menu(7);
        Form form = (Form) phone.waitFor(Form.class, "Your phone number");
        assertEquals("Call me back", form.getTitle());
        ((TextField) form.get(0)).setString("+15551234");
        phone.command("Send");
        phone.waitFor(Form.class, "Sent. ");
        waitForLog("op=2, to=+15551234}");
        // with no server, the form shows no success
        phone.command("Back");
        phone.menu(7);
        phone.waitFor(Form.class, "Your phone number");
        Phone.stopServer();
        phone.command("Send");
        // A fixed one-second wait, then the screen must not contain "Sent", because the send
        // failed.
        Thread.sleep(1000);
        assertTrue(Phone.text(phone.current()).indexOf("Sent") < 0);
    }

    /** From the browser or an article, opens the first article; true when it came from the cache. */
    private boolean openArticle() throws Exception {
        // From an article, Back returns to the browser first, so FIRE opens the first article
        // again.
        if (phone.current() instanceof NewsTextCanvas) {
            phone.command("Back");
        }
        phone.action(Canvas.FIRE);
        Phone.waitUntil("the article", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.current() instanceof NewsTextCanvas
                        && Phone.field(phone.current(), "titleChars") != null;
            }
        });
        // Reads the flag of whichever cache is current, so the result follows the kind picked in
        // the settings.
        return CNewsViewApp.cache.fromCache;
    }

    @Test
    public void cacheKindsKeepArticlesUntilTheyExpire() throws Exception {
        assertTrue(CNewsViewApp.cache instanceof RecordStoreCache);
        // The first open fetches, the second is served from the record store, and after a restart
        // the record store still holds it.
        assertFalse(openArticle());
        assertTrue(openArticle());
        phone.command("Back");
        phone.command("Exit");
        phone = Phone.start("PrileVex.CNewsViewApp");
        phone.headlines(null);
        assertTrue(openArticle());
        CNewsViewApp.cache.expiryMinutes = 0;
        // With expiryMinutes at 0 the stored article counts as expired and is fetched again.
        assertFalse(openArticle());

        // the settings form's cache kinds: 1 memory, 0 none
        for (int k = 0; k < 2; k++) {
            phone.command("Back");
            phone.menu(0);
            Form settings = (Form) phone.waitFor(Form.class, "Cache");
            ((ChoiceGroup) settings.get(2)).setSelectedIndex(1 - k, true);
            phone.command("OK");
            phone.action(Canvas.RIGHT);
            assertEquals(k == 0, CNewsViewApp.cache instanceof MemoryCache);
            assertFalse(openArticle());
            // The second open comes from the cache only with the memory cache; with none it never
            // does.
            assertEquals(k == 0, openArticle());
        }
    }

    @Test
    public void fileHelperListsRootsAndFilesAndOpensCreatesTruncates() throws Exception {
        File root = new File("target/phone-files");
        // Folders named "0:" and "1:" under the root become the two roots once phone.file.root
        // points there.
        Phone.wipe(root);
        new File(root, "0:/notes").mkdirs();
        new File(root, "1:").mkdirs();
        java.nio.file.Files.write(new File(root, "0:/a.txt").toPath(), new byte[] {1, 2, 3});
        System.setProperty("phone.file.root", root.getPath());
        // Roots and folders are listed with a trailing slash and files without one.
        assertEquals("[0:/, 1:/]", list(FileAccess.listRoots()));
        assertEquals("[a.txt, notes/]", list(FileAccess.listFiles("0:/")));

        StreamConnection file = FileAccess.openConnection("0:/a.txt", false, false);
        // Opening sets the static fileSize, here the three bytes written above.
        assertEquals(3, FileAccess.fileSize);
        InputStream in = file.openInputStream();
        assertEquals(1, in.read());
        in.close();
        // With the second flag true a file that does not exist is created empty; with the third
        // flag true an existing file is cut to zero bytes, as the next checks show.
        file = FileAccess.openConnection("0:/notes/new.txt", true, false);
        assertEquals(0, FileAccess.fileSize);
        OutputStream out = file.openOutputStream();
        out.write(new byte[] {7, 7});
        out.close();
        FileAccess.openConnection("0:/notes/new.txt", false, false);
        assertEquals(2, FileAccess.fileSize);
        FileAccess.openConnection("0:/a.txt", false, true);
        assertEquals(0, FileAccess.fileSize);
        assertEquals(0, new File(root, "0:/a.txt").length());
    }

    private static String list(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        return v.toString();
    }

    @Test
    public void cacheHeaderKeepsKeyAndTime() {
        byte[] record = new byte[20];
        long before = System.currentTimeMillis();
        // The 20-byte record holds both the key and the write time, so both can be read back from
        // it.
        BaseCache.writeHeader(record, "http://x/1");
        assertEquals("http://x/1", BaseCache.readKey(record));
        long time = BaseCache.readTimestamp(record, "http://x/1");
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void cachesDropExpiredEntriesAndRemoveLiveOnesOnRequest() throws Exception {
        BaseCache[] caches = {new RecordStoreCache(), new MemoryCache()};
        for (int i = 0; i < caches.length; i++) {
            BaseCache cache = caches[i];
            // The record store can outlive a run, so it is emptied first.
            cache.deleteStore();
            cache.putCached("k", new byte[] {4, 5});
            assertArrayEquals(new byte[] {4, 5}, cache.getCached("k", false));
            // Passing true returns null and drops the entry, so the next plain lookup also finds
            // nothing.
            assertNull(cache.getCached("k", true));
            assertNull(cache.getCached("k", false));
            cache.putCached("k", new byte[] {6});
            // A 0-minute limit plus a 5 ms sleep makes the entry old enough; the limit is set back
            // to 60 so the null below shows removeExpired deleted it, not that the lookup filtered
            // it.
            cache.expiryMinutes = 0;
            Thread.sleep(5);
            cache.removeExpired();
            cache.expiryMinutes = 60;
            assertNull(cache.getCached("k", false));
            cache.closeStore();
        }
    }

    @Test
    public void stringUtilSplitsGroupsEncodesAndUnescapes() {
        // Empty fields between separators and after the last one are kept, yet empty input gives
        // no fields at all.
        assertEquals("[a, , b, ]", StringUtil.split("a##b#", '#').toString());
        assertEquals(0, StringUtil.split("", '#').size());
        // Nine digits become two groups of four and a last group of one.
        assertEquals("1234 5678 9", StringUtil.groupBy4("123456789"));
        assertEquals("12", StringUtil.groupBy4("12"));
        // Two bytes are padded with one "=", while three bytes need no padding.
        assertEquals("YWI=", StringUtil.base64Encode("ab".getBytes()));
        assertEquals("YWJj", StringUtil.base64Encode("abc".getBytes()));
        String text = "Zoë Жук €";
        byte[] utf8 = StringUtil.encodeUtf8(text);
        assertArrayEquals(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), utf8);
        assertEquals(text, StringUtil.decodeUtf8(utf8, 0, utf8.length));
        // The escaped \n becomes CR LF, and b followed by a combining acute accent comes out as b
        // followed by an apostrophe.
        assertEquals("a\r\nb's", StringUtil.unescapeNewlines("a\\nb\u0301s"));
    }

    @Test
    public void smsConfigIgnoresAnIncompleteGroupAndFeedbackHeaderKeepsItsTitle() {
        // Seven fields make one full group of four, name to prefix, and the three left over are
        // ignored.
        SmsSendForm.parseConfig("Tips#Desk#+1555#TIP #Text#Sport#+1666");
        assertTrue(SmsSendForm.loaded);
        assertEquals(1, SmsSendForm.names.length);
        assertEquals("TIP ", SmsSendForm.messagePrefixes[0]);
        FeedbackScreen.parseHeader("Number#Ring me");
        // A header without "#" leaves the title that the earlier header set.
        FeedbackScreen.parseHeader("Only a label");
        assertEquals("Ring me", FeedbackScreen.getTitle());
    }
}
