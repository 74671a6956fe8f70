/*
 * Drives the news MIDlet in MicroEmulator through its list screens and checks what each shows and
 * stores. The screens covered are the source list, the topic and region filters, the paged posts
 * list with writing and sending a post, and the TV guide. A canned server then feeds the MIDlet
 * malformed replies, and the tests check the error text that appears. Every test starts a fresh
 * MIDlet and waits for its top stories. Keys and commands go through the shared phone helper, and
 * the tests poll the screen until the expected state appears. Some tests hold the stub server with
 * an idle socket so that two requests overlap, or so that a reply comes only after the first
 * paint.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import PrileVex.CNewsViewApp;
import PrileVex.Section;
import unnamed.ListCanvas;
import unnamed.NewsBrowserCanvas;
import unnamed.NewsTextCanvas;
import unnamed.SettingsStore;
import unnamed.TwoLineListCanvas;

/** The news MIDlet's list screens: sources, filters, posts and the TV guide. */
public class NewsListsTest extends PhoneTest {

    /**
     * Starting waits for the top stories section, so every test begins on the browser with its
     * headlines loaded.
     */
    @Before
    public void start() throws Exception {
        phone = Phone.start("PrileVex.CNewsViewApp");
        phone.headlines("Top stories");
    }

    /** Waits for the ListCanvas rows, then selects the one with this text. */
    private void pick(final String row) throws Exception {
        // Polls until a ListCanvas is current and its items hold the row, because the screen can
        // be current before its rows are in.
        Phone.waitUntil("the row " + row, new Phone.Check() {
            public boolean ok() {
                return phone.current() instanceof ListCanvas
                        && ((ListCanvas) phone.current()).items.contains(row);
            }
        });
        ListCanvas list = (ListCanvas) phone.current();
        // Relies on DOWN reaching the row from the current selection; each action settles the
        // display before the selection is read again.
        while (!row.equals(list.getSelectedItem())) {
            phone.action(Canvas.DOWN);
        }
        phone.action(Canvas.FIRE);
    }

    /**
     * Joins a section's title and its entry titles into one line, for example "Top stories: A B",
     * so a whole section can be compared with one assertEquals.
     */
    private static String titles(Section section) {
        StringBuffer b = new StringBuffer(section.title + ":");
        for (int i = 0; i < section.entries.length; i++) {
            b.append(' ').append(section.entries[i].title);
        }
        return b.toString();
    }

    /**
     * Menu item 1 opens the source list; picking a source must switch the server host, send a
     * report of the switch to the server, and survive a restart.
     */
    @Test
    public void pickedSourceServesTheHeadlinesIsReportedAndStays() throws Exception {
        phone.menu(1);
        // a repaint of a part of the list leaves it as a whole paint draws it
        ListCanvas list = (ListCanvas) phone.waitFor(ListCanvas.class, null);
        // Repaints only the top-left quarter; showsCanvas then compares a fresh full paint with
        // what the emulator's display image holds.
        list.repaint(0, 0, list.getWidth() / 2, list.getHeight() / 2);
        assertTrue(phone.showsCanvas());
        pick("Metro evening paper");
        phone.headlines("Metro today");
        // The picked row's host is now the MIDlet's static serverHost, before any restart.
        assertEquals("news2.example", CNewsViewApp.serverHost);
        // The report reaches the server asynchronously, so it is awaited in the server log that
        // Tee captures; it names the old host, the new host and op=1.
        Phone.waitUntil("the report", new Phone.Check() {
            public boolean ok() {
                return Phone.serverLog.indexOf("ufunc.aspx {afrom=data.news.example, "
                        + "ato=news2.example, op=1}") >= 0;
            }
        });
        // Exit and a fresh start must show the picked source's headlines, so the choice is kept in
        // storage and not only in memory.
        phone.command("Exit");
        phone = Phone.start("PrileVex.CNewsViewApp");
        phone.headlines("Metro today");
    }

    /**
     * Menu item 2 is the topic filter and item 3 the region filter; each pick stores its value
     * under FLT or ADFLT and reloads the headlines. Picking All stores an empty FLT, and all four
     * top stories come back.
     */
    @Test
    public void topicAndRegionFiltersReloadTheHeadlinesAndAllClearsThem() throws Exception {
        phone.menu(2);
        pick("Economy");
        NewsBrowserCanvas browser = phone.headlines("Top stories");
        assertEquals("2", SettingsStore.getValue("FLT", null));
        assertEquals("Top stories: Markets rise for a third day Fuel prices fall ahead of the"
                + " holidays", titles(browser.sections[0]));
        phone.menu(2);
        pick("All");
        browser = phone.headlines("Top stories");
        assertEquals("", SettingsStore.getValue("FLT", null));
        assertEquals(4, browser.sections[0].entries.length);
        phone.menu(3);
        pick("Europe");
        browser = phone.headlines("Top stories");
        assertEquals("11", SettingsStore.getValue("ADFLT", null));
        assertEquals("Top stories: Parliament passes the new budget", titles(browser.sections[0]));
    }

    /** Waits for this many items (any number when count is -1), the first with this caption. */
    private TwoLineListCanvas posts(final int count, final String firstCaption) throws Exception {
        // A count of -1 accepts any non-empty list; the first caption is checked with startsWith,
        // so a test can give just its start.
        Phone.waitUntil(count + " posts", new Phone.Check() {
            public boolean ok() throws Exception {
                if (!(phone.current() instanceof TwoLineListCanvas)) {
                    return false;
                }
                // captions is private, so it is read by reflection through Phone.field.
                Vector captions = (Vector) Phone.field(phone.current(), "captions");
                return (count < 0 ? captions.size() > 0 : captions.size() == count)
                        && ((String) captions.elementAt(0)).startsWith(firstCaption);
            }
        });
        return (TwoLineListCanvas) phone.current();
    }

    /**
     * Opens the Write form, enters the name in its first field and confirms; the text box for the
     * post follows.
     */
    private void write(String name) throws Exception {
        phone.command("Write");
        ((TextField) ((Form) phone.waitFor(Form.class, null)).get(0)).setString(name);
        phone.command("OK");
    }

    /** An idle connection: the stub server, which serves one at a time, waits until it closes. */
    private static Socket hold() throws Exception {
        // Writing three bytes with no line end leaves the server reading this request; the caller
        // closes the socket to let queued requests through.
        Socket held = new Socket(InetAddress.getLoopbackAddress(), Phone.PORT);
        held.getOutputStream().write("GET".getBytes());
        return held;
    }

    /**
     * Waits until a NewsTextCanvas has this title and the screen matches a fresh paint, so the
     * status was drawn and not just set.
     */
    private String statusTitle(final String text) throws Exception {
        Phone.waitUntil("the status " + text, new Phone.Check() {
            public boolean ok() throws Exception {
                Object title = phone.current() instanceof NewsTextCanvas
                        ? Phone.field(phone.current(), "titleChars") : null;
                return title != null && new String((char[]) title).equals(text)
                        && phone.showsCanvas();
            }
        });
        return text;
    }

    /**
     * LEFT twice from the first section, then FIRE, opens the posts list. The test then checks
     * paging and overlapping refreshes. It also checks an empty post, translit and sending, and
     * the error when the server is gone.
     */
    @Test
    public void postsPageWriteSendAndTextTool() throws Exception {
        phone.action(Canvas.LEFT);
        phone.action(Canvas.LEFT);
        phone.action(Canvas.FIRE);
        TwoLineListCanvas list = posts(10, "Anna 2024-05-02 08:00");
        // two loads at once still list one page
        Socket held = hold();
        // Both refreshes queue behind the held connection, so their replies arrive together once
        // it closes; the list must still hold ten posts, not twenty.
        phone.command("Refresh");
        phone.command("Refresh");
        held.close();
        // Gives both late replies time to land before the count is checked.
        Thread.sleep(1000);
        posts(10, "Anna 2024-05-02 08:00");
        // After one RIGHT, pageNumber is 2 on a short page of two posts; a further RIGHT leaves it
        // there, and LEFT goes back to 0.
        phone.action(Canvas.RIGHT);
        posts(2, "Boris 2024-04-28 09:40");
        assertEquals(2, list.pageNumber);
        phone.action(Canvas.RIGHT);
        assertEquals(2, list.pageNumber);
        phone.action(Canvas.LEFT);
        posts(10, "Anna 2024-05-02 08:00");
        assertEquals(0, list.pageNumber);

        // An empty name with an empty text is not sent: the status asks for one, and OK returns to
        // the list.
        write("");
        phone.waitFor(TextBox.class, null);
        phone.command("OK");
        statusTitle("Nothing to send: enter your name or a text.");
        phone.command("OK");
        posts(10, "Anna");

        write("Zoe");
        TextBox box = (TextBox) phone.waitFor(TextBox.class, null);
        box.setString("Privet, Shchuka");
        // Translit is done by a server request (with the server stopped it ends in an alert, as
        // the last step shows), hence the wait for the box to change.
        phone.command("Translit");
        Phone.waitUntil("the translit", new Phone.Check() {
            public boolean ok() {
                return phone.current() instanceof TextBox
                        && "Привет, Щука".equals(((TextBox) phone.current()).getString());
            }
        });
        // an idle connection holds the stub server, so that the reply comes after the first paint
        Socket hold = hold();
        // With the server held, OK shows Sending... first; closing the hold lets the reply through
        // and the status turns to Done.
        phone.command("OK");
        statusTitle("Sending...");
        hold.close();
        statusTitle("Done");
        // A sent post keeps its name under blogUser.
        assertEquals("Zoe", SettingsStore.getValue("blogUser", null));
        phone.command("OK");
        // The reloaded first page begins with the new post, and its text is the transliterated
        // one.
        posts(10, "Zoe ");
        assertEquals("Привет, Щука", ((Vector) Phone.field(list, "texts")).elementAt(0));

        write("Zoe");
        phone.waitFor(TextBox.class, null);
        // The server is stopped only after the box is up, so only Translit's request fails.
        Phone.stopServer();
        phone.command("Translit");
        assertTrue(Phone.text(phone.waitFor(Alert.class, "Could not load the data")),
                phone.current() instanceof Alert);
    }

    /**
     * Menu item 4 opens the TV settings form, whose channel list comes from the server, hence the
     * wait for its second item. Ticking the first two channels and pressing OK stores 1:2, and the
     * listings follow.
     */
    @Test
    public void tvGuideChannelsAndDayAreStoredAndListed() throws Exception {
        phone.menu(4);
        Form settings = (Form) phone.waitFor(Form.class, "TV settings");
        Phone.waitUntil("the channels", new Phone.Check() {
            public boolean ok() {
                return ((Form) phone.current()).size() == 2;
            }
        });
        ChoiceGroup channels = (ChoiceGroup) settings.get(1);
        assertEquals("Channel One", channels.getString(0));
        channels.setSelectedIndex(0, true);
        channels.setSelectedIndex(1, true);
        ((TextField) settings.get(0)).setString("30");
        phone.command("OK");
        assertEquals("1:2", SettingsStore.getValue("TVCNLS", null));
        assertEquals("0", SettingsStore.getValue("TVTD", null));
        // TVTD 0 is three hours west of the listings' zone: 06:00 shows as 03:00
        posts(-1, "03:00 Channel One");
        // Builds tomorrow's date as month/day/year, each part unpadded, adding one to MONTH
        // because Calendar counts months from zero.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        final String tomorrow = "d=" + (day.get(Calendar.MONTH) + 1) + "/"
                + day.get(Calendar.DAY_OF_MONTH) + "/" + day.get(Calendar.YEAR);
        phone.action(Canvas.RIGHT);
        Phone.waitUntil("tomorrow's listings", new Phone.Check() {
            public boolean ok() {
                return Phone.serverLog.indexOf(tomorrow) >= 0;
            }
        });
        // Keeps one day's row count so that later steps can be checked against it.
        int rows = ((Vector) Phone.field(phone.current(), "captions")).size();
        // two days stepped at once still list one day (with no cache, each is fetched)
        CNewsViewApp.cache = new unnamed.BaseCache();
        phone.action(Canvas.RIGHT);
        Thread.sleep(1000);
        // Still one day's rows after the extra RIGHT, so the new listing replaced the old one
        // rather than adding to it.
        posts(rows, "03:00 Channel One");
        // Two LEFTs queued behind the held server must again leave one day's rows, not two.
        Socket held = hold();
        phone.action(Canvas.LEFT);
        phone.action(Canvas.LEFT);
        held.close();
        Thread.sleep(1000);
        posts(rows, "03:00 Channel One");
    }

    /**
     * Compresses bytes into a gzip stream, the form some of the canned replies below take.
     */
    private static byte[] gzip(byte[] data) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    /** Waits until the ListCanvas on screen shows this message. */
    private void listMessage(final String text) throws Exception {
        // message is a private field of ListCanvas, read by reflection.
        Phone.waitUntil("the message " + text, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.current() instanceof ListCanvas
                        && text.equals(Phone.field(phone.current(), "message"));
            }
        });
    }

    /**
     * The source list is served as UTF-16LE with a byte order mark and CRLF lines of host#name,
     * and the blank line between the two sources must give no row. The same bytes plus one byte
     * have an odd length, which cannot be split into UTF-16 chars, and must give the list's error
     * message.
     */
    @Test
    public void sourceListSkipsEmptyLinesAndRefusesAnOddByteCount() throws Exception {
        byte[] text = "\uFEFFa.example#Alpha\r\n\r\nb.example#Beta\r\n".getBytes("UTF-16LE");
        Phone.serve(text);
        phone.menu(1);
        pick("Beta");
        Phone.waitUntil("the source", new Phone.Check() {
            public boolean ok() {
                return "b.example".equals(CNewsViewApp.serverHost);
            }
        });
        byte[] odd = new byte[text.length + 1];
        System.arraycopy(text, 0, odd, 0, text.length);
        Phone.serve(odd);
        // A new NewsListScreen is built and shown directly, so the list is loaded again, now from
        // the odd-length reply.
        new unnamed.NewsListScreen((CNewsViewApp) phone.midlet);
        unnamed.NewsListScreen.showScreen(null);
        listMessage("Could not load the list");
        // a select with no row keeps the list, and Back still leaves it
        phone.command(((javax.microedition.lcdui.Command) Phone.field(
                unnamed.NewsListScreen.class, "selectCommand")).getLabel());
        phone.command("Back");
        phone.waitFor(NewsBrowserCanvas.class, null);
    }

    /**
     * The gzipped reply declares more items than its bytes hold; the item list behind menu item 2
     * must show an error rather than a partial list.
     */
    @Test
    public void itemListRefusesACountPastItsBytes() throws Exception {
        Phone.serve(gzip(new byte[] {0, 0, 0, 0, 5, 0, 0, 0, 1, 0, 1, 65, 0, 0}));
        phone.menu(2);
        listMessage("Could not load the list");
    }

    /**
     * Serves the reply, builds a TvGuideScreen, and waits for a new NewsTextCanvas whose first
     * text is past its Loading state; it returns that text.
     */
    private String channelStatus(byte[] reply) throws Exception {
        Phone.serve(reply);
        // The screen on show before is remembered, so a status left by an earlier call is not
        // taken for the new one.
        final Object before = phone.current();
        new unnamed.TvGuideScreen((CNewsViewApp) phone.midlet);
        Phone.waitUntil("the status", new Phone.Check() {
            public boolean ok() {
                String text = phone.current() instanceof NewsTextCanvas
                        && phone.current() != before
                        ? ((NewsTextCanvas) phone.current()).getFirstText() : null;
                return text != null && text.indexOf("Loading") < 0;
            }
        });
        return ((NewsTextCanvas) phone.current()).getFirstText();
    }

    /**
     * Checks a channel list that claims more than it holds and a one-byte reply, which is read as
     * error code 4. It also checks the names describeErrorCode gives: known codes by name, 5 and
     * -8 as "Error code n".
     */
    @Test
    public void channelListRefusesACountPastItsBytesAndNamesErrorCodes() throws Exception {
        // the cache kind "None", so that each reply is fetched
        CNewsViewApp.cache = new unnamed.BaseCache();
        assertTrue(channelStatus(gzip(new byte[] {0, 0, 0, 20, 0, 0, 0, 1, 0, 1, 65}))
                .startsWith("Could not load the data. Error: "));
        assertEquals("Could not load the data. Error: Not registered",
                channelStatus(new byte[] {4}));
        String[] named = {"Done", "Not found", "No data", "Wrong user ID or password",
            "Not registered", "Error code 5", "Subscription not paid", "Error code -8"};
        byte[] codes = {0, 1, 2, 3, 4, 5, 6, -8};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(named[i], unnamed.TvGuideScreen.describeErrorCode(codes[i]));
        }
    }

    /**
     * Space becomes +, and the listed safe chars stay as they are. Other chars become their UTF-8
     * bytes in percent form, and the surrogate pair becomes the four bytes of one code point
     * rather than two separate chars.
     */
    @Test
    public void urlEncoderKeepsSafeCharsAndEncodesUtf8AndSurrogatePairs() {
        assertEquals("a+b-_.*", unnamed.UrlEncoder.encode("a b-_.*"));
        assertEquals("x%26y%3D%C3%BC%D0%96", unnamed.UrlEncoder.encode("x&y=üЖ"));
        assertEquals("%F0%9F%98%80+", unnamed.UrlEncoder.encode("\uD83D\uDE00 "));
    }
}
