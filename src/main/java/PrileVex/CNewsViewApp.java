/*
 * Runs a news reader whose state is all static, so the screens and worker runnables call its
 * static methods without holding the instance. startApp builds the app once: it loads the message
 * table, the settings and the cache, then shows the browser and starts a one-minute ping timer.
 * Downloads run on new threads through the runnables: the configuration and the root headlines
 * first, then a node, article or picture for each selection. Every request goes to GData.aspx
 * through gdataUrl, which sends the query XOR-scrambled and base64-encoded as q. commandAction
 * sends each command to a reload, a screen change, a settings save, a worker thread or a menu
 * screen.
 */
package PrileVex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.BaseCache;
import unnamed.FeedbackScreen;
import unnamed.ImageCanvas;
import unnamed.ItemListScreen;
import unnamed.MemoryCache;
import unnamed.Messages;
import unnamed.NewsBrowserCanvas;
import unnamed.NewsListScreen;
import unnamed.NewsTextCanvas;
import unnamed.PingTask;
import unnamed.PostsScreen;
import unnamed.RecordStoreCache;
import unnamed.RegistrationScreen;
import unnamed.SettingsStore;
import unnamed.SmsSendForm;
import unnamed.StringUtil;
import unnamed.ThemeManager;
import unnamed.TvGuideScreen;
import unnamed.UrlEncoder;

/**
 * The news MIDlet. Its main screen is a NewsBrowserCanvas of sections loaded from GData.aspx;
 * the menu after the last section opens the other screens. All state is static, as the screens
 * and worker runnables reach it through the class.
 */
public class CNewsViewApp extends FakeMIDlet implements CommandListener {

    /** Settings store "NewsSet"; SettingsStore.getValue reads the same table. */
    public static SettingsStore settings;
    /** Kind from setting "cache": "0" none, "1" memory, "2" record store. */
    public static BaseCache cache;
    /** Host of the news server, setting "host". */
    public static String serverHost;
    /**
     * Shared Back command, added to the article and picture canvases of openNews and to the
     * settings form; commandAction returns each of them to the browser.
     */
    public static Command backCommand;
    /** From the configuration reply (op=1). */
    public static boolean textToolEnabled;
    /**
     * Also shown in the settings form as the news-per-page value when none is stored.
     */
    public static int defaultNewsPerPage = 10;
    /** 0 small, 1 medium, 2 large. */
    public static int fontSize;
    public static boolean fullScreen;
    public static boolean keysLocked;
    /** Entries of a lower level are drawn as already read. */
    public static int minLevel = 1;
    public static byte defaultItemType = 1;

    /**
     * The running instance, set by startApp. openNews is static and runs on worker threads, so it
     * passes this field as the command listener of the canvases it creates.
     */
    private static CNewsViewApp midlet;
    private static FakeDisplay display;
    private static NewsBrowserCanvas browser;
    private static Timer timer;
    private static Command exitCommand;
    private static Command refreshCommand;
    private static Command okCommand;
    /**
     * Kept in fields so that saveSettings can read the selections after showSettingsForm returns.
     */
    private static ChoiceGroup themeChoice;
    private static ChoiceGroup fontChoice;
    private static ChoiceGroup cacheChoice;
    private static TextField newsPerPageField;

    public CNewsViewApp() {
    }

    /**
     * Only the first call builds the app; a resume after pauseApp finds it in place.
     */
    public void startApp() {
        // The check goes by identity, so a second instance would run the whole setup again.
        if (midlet == this) {
            return;
        }
        midlet = this;
        display = FakeDisplay.getDisplay(this);
        Messages.loadMessages();
        // The store is opened before the getValue calls below, which read its table.
        settings = new SettingsStore("NewsSet");
        serverHost = SettingsStore.getValue("host", "data.news.example");
        // parseInt throws NumberFormatException if a non-numeric font value is stored.
        fontSize = Integer.parseInt(SettingsStore.getValue("font", "1"));
        ThemeManager.setTheme(Integer.parseInt(SettingsStore.getValue("theme", "1")));
        ThemeManager.applyFontSize(fontSize);
        // Any value other than "0" or "1", the default "2" included, gives a record store cache.
        cache = createCache(SettingsStore.getValue("cache", "2"));
        cache.removeExpired();

        // Labels exist only now that the message table is loaded.
        backCommand = new Command(Messages.getMessage(61), Command.BACK, 1);
        exitCommand = new Command(Messages.getMessage(1), Command.EXIT, 1);
        refreshCommand = new Command(Messages.getMessage(80), Command.SCREEN, 2);
        okCommand = new Command(Messages.getMessage(3), Command.OK, 1);

        // The browser must exist before loadNews(), which clears it and sets its status.
        browser = new NewsBrowserCanvas();
        browser.addCommand(exitCommand);
        browser.addCommand(refreshCommand);
        browser.addCommand(NewsBrowserCanvas.selectCommand);
        browser.setCommandListener(this);
        display.setCurrent(browser);
        loadNews();

        timer = new Timer();
        // The first ping runs at once (delay 0), then one runs every 60000 ms, one minute.
        timer.schedule(new PingTask(), 0L, 60000L);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        timer.cancel();
        cache.closeStore();
    }

    private static BaseCache createCache(String kind) {
        if (kind.equals("0")) {
            return new BaseCache();
        }
        if (kind.equals("1")) {
            return new MemoryCache();
        }
        return new RecordStoreCache();
    }

    /**
     * Empties the browser and loads the configuration and the root headlines on a new thread.
     */
    public final void loadNews() {
        browser.clearSections();
        browser.setStatus(Messages.getMessage(33) + "...");
        // The downloads run on a new thread, so the caller, often commandAction, returns at once
        // while the status text is shown.
        new Thread(new BackgroundWorkRunnable(this)).start();
    }

    /**
     * Runs on the thread of BackgroundWorkRunnable: the configuration (op=1), then the root node.
     * Without a configuration the menu keeps its default items.
     */
    public static void runBackgroundWork() {
        // Any failure is caught, whether a download error, a null from decompress or a reply cut
        // short, and the root headlines load anyway. A first byte other than 0 skips the rest of
        // the configuration.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    BaseCache.decompress(cache.download(gdataUrl("op=1")))));
            if (in.readByte() == 0) {
                NewsBrowserCanvas.setMenuItems(in.readInt());
                textToolEnabled = in.readBoolean();
                SmsSendForm.parseConfig(in.readUTF());
                FeedbackScreen.parseHeader(in.readUTF());
            }
        } catch (Throwable e) {
        }
        // Runs after the configuration, on the same worker thread.
        loadNews(0);
    }

    /**
     * Headlines of a node (0 the root), downloaded each time rather than cached, so that a
     * refresh sees new entries. The reply's timestamp comes back through setTimestamp.
     */
    public static void loadNews(long nodeId) {
        // For node 5 the query ends "&nid=5&op=2&ts=" followed by the stored timestamp, or "0"
        // when none is stored.
        StringBuffer query = new StringBuffer();
        query.append("adflt=").append(UrlEncoder.encode(SettingsStore.getValue("ADFLT", "")));
        query.append("&flt=").append(UrlEncoder.encode(SettingsStore.getValue("FLT", "")));
        query.append("&nid=").append(nodeId);
        query.append("&op=2");
        query.append("&ts=").append(SettingsStore.getValue("ts", "0"));
        byte[] data = BaseCache.decompress(cache.download(gdataUrl(query.toString())));
        // A null from decompress means no usable reply; the browser keeps its sections only on a
        // successful load.
        if (data != null) {
            browser.load(new ByteArrayInputStream(data));
        } else {
            // The status is drawn only while there are no sections.
            browser.clearSections();
            browser.setStatus(Messages.getMessage(39) + ". " + Messages.getMessage(88));
        }
        // Also brings the browser back when the node was opened from another screen.
        display.setCurrent(browser);
    }

    public static void setTimestamp(long timestamp) {
        // The stored value is sent as ts by the next loadNews(long).
        settings.setValue("ts", Long.toString(timestamp));
    }

    /** A news source picked on NewsListScreen; its caller then runs loadNews(). */
    public final void setFeed(String address) {
        // Changes the host used by every later gdataUrl call.
        serverHost = address;
        settings.setValue("host", address);
    }

    public final void onFilterChanged() {
        loadNews();
    }

    private static String gdataUrl(String query) {
        // Every request is encoded, so the query always goes out as q= rather than as plain
        // parameters.
        return "http://" + serverHost + "/GData.aspx?" + encodeRequest(query, "G87Data02.aspx", true);
    }

    /**
     * Runs on a worker thread: an article as text (op=3, err, title, n items of type and text),
     * or a picture (op=4, the image bytes). Back returns to the browser.
     */
    public static void openNews(long id, boolean text) {
        String url = gdataUrl("nid=" + id + (text ? "&op=3" : "&op=4"));
        String failed = Messages.getMessage(39) + ". " + Messages.getMessage(88);
        if (text) {
            NewsTextCanvas canvas = new NewsTextCanvas();
            canvas.addCommand(backCommand);
            canvas.setCommandListener(midlet);
            canvas.showMessage(Messages.getMessage(33));
            display.setCurrent(canvas);
            try {
                // A null from cache.load makes the ByteArrayInputStream throw, which the catch
                // turns into the failure message.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(cache.load(url, true)));
                byte err = in.readByte();
                if (err == 0) {
                    canvas.setText(in.readUTF());
                    canvas.clearItems();
                    // The item count n comes first; a count of 0 or less adds no items after
                    // clearItems.
                    for (int n = in.readInt(); n > 0; n--) {
                        // The stream gives the type byte before the text, but addItem takes the
                        // text first, so the type is read into a local.
                        byte type = in.readByte();
                        canvas.addItem(in.readUTF(), type);
                    }
                } else {
                    // A non-zero first byte is a server error code, whose text TvGuideScreen
                    // gives.
                    canvas.showMessage(TvGuideScreen.describeErrorCode(err));
                }
            } catch (Throwable e) {
                canvas.showMessage(failed);
            }
            canvas.repaint();
        } else {
            ImageCanvas canvas = new ImageCanvas();
            canvas.addCommand(backCommand);
            canvas.setCommandListener(midlet);
            canvas.setText(Messages.getMessage(33));
            display.setCurrent(canvas);
            try {
                byte[] data = cache.load(url, false);
                // createImage throws on bytes that are not a picture, and the catch shows the
                // failure text in place of an image.
                canvas.setImage(Image.createImage(data, 0, data.length));
            } catch (Throwable e) {
                canvas.setText(failed);
            }
        }
    }

    /**
     * The protocol's encoding: the UTF-8 bytes of query XORed with the characters of key in
     * turn, then base64 and URL-encoded as the value of q.
     */
    public static String encodeRequest(String query, String key, boolean encode) {
        // Without encoding, the query goes back unchanged and without the "q=" prefix.
        if (!encode) {
            return query;
        }
        byte[] b = StringUtil.encodeUtf8(query);
        int keyLength = key.length();
        for (int i = 0; i < b.length; i++) {
            // The key repeats: with the 14-character key of gdataUrl, byte 14 uses key character 0
            // again. The compound XOR keeps only the low 8 bits of each character.
            b[i] ^= key.charAt(i % keyLength);
        }
        return "q=" + UrlEncoder.encode(StringUtil.base64Encode(b));
    }

    public static int getUserId() {
        return RegistrationScreen.userId;
    }

    public static void onOutOfMemory() {
        // The cache store is deleted before System.gc so that its memory can be collected.
        cache.deleteStore();
        System.gc();
        // The alert returns to the screen that was showing when it closes.
        display.setCurrent(new Alert(null, Messages.getMessage(66), null, AlertType.ERROR),
                display.getCurrent());
    }

    /** A short press of 0 on any canvas. */
    public static void keyZeroPressed(Canvas c) {
        // The flag is shared, and ImageCanvas.showNotify applies it, so later canvases open in the
        // same mode.
        fullScreen = !fullScreen;
        c.setFullScreenMode(fullScreen);
    }

    /** 0 held: back to the browser. */
    public static void keyZeroHeld() {
        display.setCurrent(browser);
    }

    public void commandAction(Command c, Displayable d) {
        // When the MultiME runtime reports the command as handled, the app does nothing more with
        // it.
        if (MultiME.previewCommandAction(this, c, d)) {
            return;
        }
        if (c == exitCommand) {
            // destroyApp runs first, so the timer stops and the cache store closes before the
            // MIDlet ends.
            destroyApp(true);
            notifyDestroyed();
        } else if (c == refreshCommand) {
            loadNews();
        } else if (c == backCommand) {
            // From the article, the picture and the settings form.
            display.setCurrent(browser);
        } else if (c == okCommand) {
            saveSettings();
        } else if (c == NewsBrowserCanvas.selectCommand) {
            // The same select command serves both the menu after the last section and the section
            // entries.
            if (browser.inMenu) {
                openMenuItem(browser.getCurrentMenuCode());
            } else {
                SectionEntry entry = browser.getCurrentEntry();
                // Types 0 to 2 load on a new thread, type 3 opens PostsScreen on this thread, and
                // any other type is ignored.
                switch (browser.getCurrentSectionType()) {
                    case 0:
                        new Thread(new OpenArticleRunnable(this, entry)).start();
                        break;
                    case 1:
                        new Thread(new OpenPictureRunnable(this, entry.id)).start();
                        break;
                    case 2:
                        new Thread(new LoadNodeRunnable(this, entry.id)).start();
                        break;
                    case 3:
                        new PostsScreen(display, entry.id).show();
                        break;
                }
            }
        }
    }

    /**
     * Codes other than 0 to 7 are ignored.
     */
    private void openMenuItem(int code) {
        switch (code) {
            case 0:
                showSettingsForm();
                break;
            case 1:
                new NewsListScreen(this);
                NewsListScreen.showScreen(browser);
                break;
            case 2:
                // Topics: filter "FLT".
                new ItemListScreen(this, 1);
                ItemListScreen.show(browser);
                break;
            case 3:
                // Regions: filter "ADFLT".
                new ItemListScreen(this, 0);
                ItemListScreen.show(browser);
                break;
            case 4:
                new TvGuideScreen(this);
                break;
            case 5:
                new RegistrationScreen(display, browser);
                break;
            case 6:
                // Without the SMS configuration the item does nothing.
                if (SmsSendForm.loaded) {
                    new SmsSendForm(this, browser).show();
                }
                break;
            case 7:
                new FeedbackScreen(this, browser).show();
                break;
        }
    }

    /**
     * Choice indexes are the stored values: theme 0 to 4, font 0 to 2, cache kind 0 to 2.
     */
    private void showSettingsForm() {
        Form form = new Form(Messages.getMessage(22));
        themeChoice = new ChoiceGroup(Messages.getMessage(7), Choice.EXCLUSIVE,
                ThemeManager.getThemeNames(), null);
        themeChoice.setSelectedIndex(ThemeManager.getTheme(), true);
        fontChoice = new ChoiceGroup(Messages.getMessage(8), Choice.EXCLUSIVE, new String[] {
                Messages.getMessage(9), Messages.getMessage(10), Messages.getMessage(11)}, null);
        fontChoice.setSelectedIndex(fontSize, true);
        cacheChoice = new ChoiceGroup(Messages.getMessage(12), Choice.EXCLUSIVE, new String[] {
                Messages.getMessage(13), Messages.getMessage(14), Messages.getMessage(15)}, null);
        // The stored cache kind is parsed as the index, so it must be 0 to 2.
        cacheChoice.setSelectedIndex(Integer.parseInt(SettingsStore.getValue("cache", "2")), true);
        newsPerPageField = new TextField(Messages.getMessage(16),
                SettingsStore.getValue("newsperpage", Integer.toString(defaultNewsPerPage)), 3,
                TextField.NUMERIC);
        form.append(themeChoice);
        form.append(fontChoice);
        form.append(cacheChoice);
        form.append(newsPerPageField);
        // Shows the stored "totalBytes" setting, "0" when none is stored.
        form.append(new StringItem(Messages.getMessage(17), SettingsStore.getValue("totalBytes", "0")));
        form.addCommand(backCommand);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    private void saveSettings() {
        // Read before the new value is set, to tell below whether the cache kind changed.
        String oldCache = SettingsStore.getValue("cache", "2");
        String newCache = Integer.toString(cacheChoice.getSelectedIndex());
        int theme = themeChoice.getSelectedIndex();
        // fontSize changes at once, before the store is written.
        fontSize = fontChoice.getSelectedIndex();
        // The four setValue calls are bracketed by setDeferSave, so the store is told to hold off
        // saving until all of them are set.
        settings.setDeferSave(true);
        settings.setValue("theme", Integer.toString(theme));
        settings.setValue("font", Integer.toString(fontSize));
        settings.setValue("cache", newCache);
        settings.setValue("newsperpage", newsPerPageField.getString());
        settings.setDeferSave(false);
        ThemeManager.setTheme(theme);
        ThemeManager.applyFontSize(fontSize);
        // The cache is replaced only when its kind changes. The old store is closed first, and
        // nothing in it moves to the new cache.
        if (!newCache.equals(oldCache)) {
            cache.closeStore();
            cache = createCache(newCache);
        }
        display.setCurrent(browser);
    }

    // Class-loading hooks used by the MultiME runtime.
    static {
        MultiME.classLoaded("PrileVex.CNewsViewApp");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("PrileVex.CNewsViewApp");
        // Restores the field initialisers, which staticSuperCleaningRoutine sets to 0; run this
        // before the class is used again after a cleaning.
        defaultNewsPerPage = 10;
        minLevel = 1;
        defaultItemType = 1;
    }

    public static void staticSuperCleaningRoutine() {
        // Every static field goes back to null, false or 0, including those that have
        // initialisers.
        settings = null;
        cache = null;
        serverHost = null;
        backCommand = null;
        textToolEnabled = false;
        defaultNewsPerPage = 0;
        fontSize = 0;
        fullScreen = false;
        keysLocked = false;
        minLevel = 0;
        defaultItemType = 0;
        midlet = null;
        display = null;
        browser = null;
        timer = null;
        exitCommand = null;
        refreshCommand = null;
        okCommand = null;
        themeChoice = null;
        fontChoice = null;
        cacheChoice = null;
        newsPerPageField = null;
    }
}
