/*
 * Drives the news MIDlet's start and main screens in MicroEmulator against the stub server. It
 * covers the settings and configuration applied at start, and the browser's keys for sections,
 * entries, menu, key lock and full screen. It also covers articles, pictures, sub-section entries
 * and the settings form. Each test calls start(), which launches the MIDlet and waits for the
 * first section. The open helper then steps the browser with game keys, and the phone helper
 * settles the display after each key.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import PrileVex.CNewsViewApp;
import PrileVex.Section;
import PrileVex.SectionEntry;
import unnamed.FeedbackScreen;
import unnamed.ImageCanvas;
import unnamed.ListCanvas;
import unnamed.MemoryCache;
import unnamed.NewsBrowserCanvas;
import unnamed.NewsTextCanvas;
import unnamed.RecordStoreCache;
import unnamed.SettingsStore;
import unnamed.SmsSendForm;
import unnamed.ThemeManager;

/** The news MIDlet's start and main screens, driven in MicroEmulator against the stub server. */
public class NewsTest extends PhoneTest {

    /** Starts the MIDlet and waits for the browser's first section. */
    private NewsBrowserCanvas start() throws Exception {
        phone = Phone.start("PrileVex.CNewsViewApp");
        return phone.headlines("Top stories");
    }

    /** Holds a key past the 900 ms that make a long press: the phone repeats it, then lets go. */
    private void hold(int keyCode) throws Exception {
        // settle afterwards waits until the screen the long press leads to is current.
        phone.access().keyPressed(keyCode);
        Thread.sleep(1000);
        phone.access().keyRepeated(keyCode);
        phone.access().keyReleased(keyCode);
        phone.settle();
    }

    /** Steps RIGHT to the section with this title and selects the entry with this title. */
    private void open(String section, String entry) throws Exception {
        // The section must be in the browser, since RIGHT cycles through the sections and the menu
        // without end.
        NewsBrowserCanvas browser = (NewsBrowserCanvas) phone.current();
        while (!browser.sections[browser.sectionIndex].title.equals(section)) {
            phone.action(Canvas.RIGHT);
        }
        while (!browser.getCurrentEntry().title.equals(entry)) {
            phone.action(Canvas.DOWN);
        }
        phone.action(Canvas.FIRE);
    }

    /**
     * With withLevel, each entry title carries /level, for example "Spring festival/0", so entry
     * levels can be compared.
     */
    private static String titles(Section section, boolean withLevel) {
        StringBuffer b = new StringBuffer(section.title + ":");
        for (int i = 0; i < section.entries.length; i++) {
            SectionEntry e = section.entries[i];
            b.append(' ').append(e.title).append(withLevel ? "/" + e.level : "");
        }
        return b.toString();
    }

    /**
     * The first start must apply the host, theme 1, font size 1, a record-store cache, eight menu
     * items with Call me back last, the text tool, SMS and feedback. A second start with the
     * server stopped must show the error text in place of headlines.
     */
    @Test
    public void startAppliesSettingsAndConfigurationAndShowsHeadlines() throws Exception {
        NewsBrowserCanvas browser = start();
        assertEquals(4, browser.sections.length);
        assertEquals("Top stories: Parliament passes the new budget/1 Markets rise for a third"
                + " day/1 City museum opens a new wing/1 Fuel prices fall ahead of the holidays/1",
                titles(browser.sections[0], true));
        assertEquals("data.news.example", CNewsViewApp.serverHost);
        assertEquals(1, ThemeManager.getTheme());
        assertEquals(1, CNewsViewApp.fontSize);
        assertTrue(CNewsViewApp.cache instanceof RecordStoreCache);
        // the configuration: menu mask 0x1FE, the text tool, SMS and feedback
        assertEquals(8, ((Vector) Phone.field(NewsBrowserCanvas.class, "menuCodes")).size());
        assertEquals("Call me back", ((String[]) Phone.field(NewsBrowserCanvas.class,
                "menuLabels"))[7]);
        assertTrue(CNewsViewApp.textToolEnabled);
        assertTrue(SmsSendForm.loaded);
        assertEquals("Call me back", FeedbackScreen.getTitle());
        assertEquals("Back", CNewsViewApp.backCommand.getLabel());
        phone.command("Exit");

        Phone.stopServer();
        phone = Phone.start("PrileVex.CNewsViewApp");
        // With the server stopped there are no headlines to wait for, so the wait is on the
        // browser's private status text.
        Phone.waitUntil("the error text", new Phone.Check() {
            public boolean ok() throws Exception {
                return "Could not load the data. Error".equals(
                        Phone.field(phone.current(), "statusMessage"));
            }
        });
    }

    @Test
    public void keysStepSectionsAndEntriesLockAndToggleFullScreen() throws Exception {
        NewsBrowserCanvas browser = start();
        phone.action(Canvas.DOWN);
        assertEquals(1, browser.entryIndex);
        phone.action(Canvas.UP);
        phone.action(Canvas.UP);
        assertEquals(3, browser.entryIndex);
        phone.key(Canvas.KEY_NUM3);
        assertEquals(0, browser.entryIndex);
        phone.key(Canvas.KEY_NUM9);
        assertEquals(3, browser.entryIndex);
        for (int i = 1; i <= 3; i++) {
            phone.action(Canvas.RIGHT);
            assertEquals(i, browser.sectionIndex);
        }
        phone.action(Canvas.RIGHT);
        assertTrue(browser.inMenu);
        assertEquals(0, browser.getCurrentMenuCode());
        phone.action(Canvas.RIGHT);
        assertFalse(browser.inMenu);
        assertEquals(0, browser.sectionIndex);
        phone.action(Canvas.LEFT);
        assertTrue(browser.inMenu);
        phone.action(Canvas.LEFT);
        assertEquals(3, browser.sectionIndex);
        phone.action(Canvas.LEFT);
        assertEquals(2, browser.sectionIndex);

        // A long # locks the keys, so LEFT does nothing; another long # unlocks them.
        hold(Canvas.KEY_POUND);
        assertTrue(CNewsViewApp.keysLocked);
        phone.action(Canvas.LEFT);
        assertEquals(2, browser.sectionIndex);
        hold(Canvas.KEY_POUND);
        assertFalse(CNewsViewApp.keysLocked);

        // A short 0 toggles full screen on and off.
        phone.key(Canvas.KEY_NUM0);
        assertTrue(CNewsViewApp.fullScreen);
        phone.key(Canvas.KEY_NUM0);
        assertFalse(CNewsViewApp.fullScreen);
        // held, 0 shows the browser and is no short press
        hold(Canvas.KEY_NUM0);
        assertSame(browser, phone.current());
        assertFalse(CNewsViewApp.fullScreen);
        // and so on a list screen
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.RIGHT);
        phone.menu(1);
        phone.waitFor(ListCanvas.class, null);
        hold(Canvas.KEY_NUM0);
        assertSame(browser, phone.current());
        assertFalse(CNewsViewApp.fullScreen);
    }

    @Test
    public void articleOpensAsTextAndBackReturns() throws Exception {
        NewsBrowserCanvas browser = start();
        open("Top stories", "Markets rise for a third day");
        final NewsTextCanvas article = (NewsTextCanvas) phone.waitFor(NewsTextCanvas.class, null);
        // The article's text arrives after the screen is shown, so the wait is on its private
        // titleChars.
        Phone.waitUntil("the article", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.field(article, "titleChars") != null;
            }
        });
        assertEquals("Markets rise for a third day",
                new String((char[]) Phone.field(article, "titleChars")));
        assertTrue(((Vector) Phone.field(article, "items")).size() > 1);
        phone.command("Back");
        assertSame(browser, phone.current());
        // an empty title still lets the text be drawn
        assertFalse(java.util.Arrays.equals(shot("", "Text"), shot("", null)));
    }

    /**
     * Paints a NewsTextCanvas with this title and an optional item into a 100x60 image and returns
     * the pixels, so two paints can be compared.
     */
    private static int[] shot(String title, String item) {
        NewsTextCanvas canvas = new NewsTextCanvas();
        canvas.setText(title);
        if (item != null) {
            canvas.addItem(item, 1);
        }
        Image image = Image.createImage(100, 60);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[100 * 60];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 60);
        return pixels;
    }

    @Test
    public void pictureOpensInImageCanvasAndArrowsScrollALargeOne() throws Exception {
        start();
        open("Pictures", "Star map (large)");
        final ImageCanvas picture = (ImageCanvas) phone.waitFor(ImageCanvas.class, null);
        Phone.waitUntil("the picture", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.field(picture, "image") != null;
            }
        });
        assertEquals(400, ((Image) Phone.field(picture, "image")).getWidth());
        phone.settle();
        phone.action(Canvas.DOWN);
        phone.action(Canvas.RIGHT);
        assertTrue(((Integer) Phone.field(picture, "offsetY")).intValue() > 0);
        assertTrue(((Integer) Phone.field(picture, "offsetX")).intValue() > 0);
        phone.action(Canvas.LEFT);
        assertEquals(0, ((Integer) Phone.field(picture, "offsetX")).intValue());
        phone.command("Back");
        phone.waitFor(NewsBrowserCanvas.class, null);
    }

    @Test
    public void nodeEntryLoadsItsHeadlinesAndRefreshSendsTimestamp() throws Exception {
        start();
        open("More news", "Sport");
        NewsBrowserCanvas browser = phone.headlines("Sport");
        assertEquals("Sport: Home side wins the cup final Marathon record falls",
                titles(browser.sections[0], false));
        phone.command("Refresh");
        browser = phone.headlines("Top stories");
        assertEquals("Pictures: Spring festival/0 Star map (large)/0 Finish line/0",
                titles(browser.sections[1], true));
    }

    @Test
    public void settingsFormStoresAndAppliesAndARestartKeepsThem() throws Exception {
        NewsBrowserCanvas browser = start();
        phone.action(Canvas.LEFT);
        assertEquals(0, browser.getCurrentMenuCode());
        phone.action(Canvas.FIRE);
        Form form = (Form) phone.waitFor(Form.class, "Settings");
        // The traffic line ends with the stored totalBytes, so the expected text reads that value
        // rather than fixing a number.
        assertEquals("Settings\nTheme\nFont size\nCache\nNews per page\nTraffic, bytes"
                + SettingsStore.getValue("totalBytes", "0"), Phone.text(form));
        ((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        ((TextField) form.get(3)).setString("5");
        assertTrue(form.get(4) instanceof StringItem);
        phone.command("OK");
        assertSame(browser, phone.current());
        assertEquals(2, ThemeManager.getTheme());
        assertEquals(0, CNewsViewApp.fontSize);
        assertTrue(CNewsViewApp.cache instanceof MemoryCache);

        phone.command("Exit");
        start();
        assertEquals(2, ThemeManager.getTheme());
        assertEquals(0, CNewsViewApp.fontSize);
        assertTrue(CNewsViewApp.cache instanceof MemoryCache);
        assertEquals("5", SettingsStore.getValue("newsperpage", "10"));
        assertNotNull(CNewsViewApp.settings);
    }
}
