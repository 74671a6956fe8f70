/*
 * Runs a TV listings screen: a two-line list of programmes for the chosen channels on a chosen
 * day, plus a settings form for the channel choice and an hour offset. Downloads run on new
 * threads through LoadListingsRunnable and LoadChannelsRunnable, which call loadListingsTask and
 * loadChannelsTask; both fetch through CNewsViewApp.cache and parse a decompressed
 * DataInputStream. All screen state lives in static fields shared by the UI and those threads, and
 * returnToListView and destroy null parts of it, so the loaders check for null before writing to
 * the screen. Saved choices are read from SettingsStore under the keys TVCNLS and TVTD.
 */
package unnamed;

import PrileVex.CNewsViewApp;
import PrileVex.PageListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

public final class TvGuideScreen implements PageListener, CommandListener {
    private static CNewsViewApp app;
    private static FakeDisplay display;
    private Displayable previousDisplayable;
    private static TwoLineListCanvas listView;
    /**
     * Number of programme entries in the last listing response, taken from its leading int divided
     * by 3.
     */
    private static int entryCount;
    private static NewsTextCanvas statusCanvas;
    private static Form optionsForm;
    private static TextField timeOffsetField;
    private static ChoiceGroup channelGroup;
    /**
     * Channel ids in the order of channelGroup's choices, so choice i belongs to channelIds[i];
     * set by loadChannelList and read by saveSettings.
     */
    private static int[] channelIds;
    /**
     * Days from today for the listings to fetch; reset to 0 by the constructor and moved only by
     * onPageAction.
     */
    private static int dayOffset;
    private static Command settingsCommand;
    private static Command saveCommand;

    static {
        MultiME.classLoaded("cf");
        // Both commands are built once when the class loads; staticClinitSuperClone builds them
        // again after staticSuperCleaningRoutine has nulled them.
        settingsCommand = new Command(Messages.getMessage(62), Command.SCREEN, 3);
        saveCommand = new Command(Messages.getMessage(3), Command.OK, 3);
    }

    public TvGuideScreen(CNewsViewApp app) {
        TvGuideScreen.app = app;
        display = FakeDisplay.getDisplay(TvGuideScreen.app);
        // Kept so destroy can put back whatever was on screen before this one.
        this.previousDisplayable = display.getCurrent();
        TvGuideScreen.listView = new TwoLineListCanvas();
        listView.setHeader(Messages.getMessage(119));
        TvGuideScreen.listView.showMessage(Messages.getMessage(18));
        ListCanvas.setFontSize(CNewsViewApp.fontSize);
        TvGuideScreen.listView.addCommand(CNewsViewApp.backCommand);
        TvGuideScreen.listView.addCommand(TvGuideScreen.settingsCommand);
        TvGuideScreen.listView.setCommandListener(this);
        TvGuideScreen.listView.pageListener = this;
        TvGuideScreen.dayOffset = 0;
        // TVCNLS holds the chosen channel ids joined by ':'; while it is empty, the settings form
        // opens instead of a fetch.
        String channels = SettingsStore.getValue("TVCNLS", "");
        if (channels.length() > 0) {
            this.startFetch();
        } else {
            this.openSettings();
        }
    }

    private void startFetch() {
        // Each call starts its own thread; loadListings is synchronized, so fetches started close
        // together run one after another and the list shows whichever ran last.
        new Thread(new LoadListingsRunnable(this)).start();
    }

    private static synchronized void loadListings() {
        StringBuffer buffer = new StringBuffer();
        DataInputStream stream = null;
        try {
            TvGuideScreen.listView.clear();
            TvGuideScreen.listView.showMessage(Messages.getMessage(33) + "...");
            TvGuideScreen.listView.repaint();
            String channels = SettingsStore.getValue("TVCNLS", "");
            if (channels.length() > 0) {
                // The op=3 request carries the user id, the URL-encoded channel list, the date
                // picked by dayOffset and the hour offset.
                buffer.append("http://");
                buffer.append(CNewsViewApp.serverHost);
                buffer.append("/tv.aspx?op=3&uid=");
                buffer.append(CNewsViewApp.getUserId());
                buffer.append("&chs=");
                buffer.append(UrlEncoder.encode(channels));
                Calendar calendar = Calendar.getInstance();
                Date time = calendar.getTime();
                // The final 1000L makes the product a long; for dayOffset 2 this adds 172,800,000
                // ms, and Calendar carries over month and year ends.
                time.setTime(time.getTime() + TvGuideScreen.dayOffset * 24 * 60 * 60 * 1000L);
                calendar.setTime(time);
                buffer.append("&d=");
                // MONTH is zero-based, hence +1; the date is sent as month/day/year.
                buffer.append(calendar.get(Calendar.MONTH) + 1);
                buffer.append('/');
                buffer.append(calendar.get(Calendar.DAY_OF_MONTH));
                buffer.append('/');
                buffer.append(calendar.get(Calendar.YEAR));
                buffer.append("&dt=");
                // dt is the saved TVTD value less 3, so the default "3" sends 0 and a saved 5
                // sends 2; a non-numeric value throws and is reported by the catch block.
                buffer.append(Integer.parseInt(SettingsStore.getValue("TVTD", "3")) - 3);
                byte[] response = CNewsViewApp.cache.load(buffer.toString(), false);
                // Anything shorter than two bytes counts as a failure; when it is not null, its
                // first byte is passed to describeErrorCode.
                if (response != null && response.length > 1) {
                    stream = new DataInputStream(new ByteArrayInputStream(BaseCache.decompress(response)));
                    // The leading int counts strings, three per entry: the first two, joined by a
                    // space, make the first line and the third the second, so a count of 12 gives
                    // 4 entries. A stream that ends early throws EOFException, which the catch
                    // block shows.
                    TvGuideScreen.entryCount = stream.readInt() / 3;
                    int remaining = TvGuideScreen.entryCount;
                    while (remaining > 0) {
                        buffer.setLength(0);
                        buffer.append(stream.readUTF());
                        buffer.append(' ');
                        buffer.append(stream.readUTF());
                        TvGuideScreen.listView.addItem(buffer.toString(), stream.readUTF());
                        remaining--;
                    }
                } else {
                    buffer.setLength(0);
                    buffer.append(Messages.getMessage(39));
                    buffer.append(". ");
                    buffer.append(Messages.getMessage(88));
                    // a failed download gives null, which has no error code
                    if (response != null) {
                        buffer.append(": ");
                        buffer.append(TvGuideScreen.describeErrorCode(response[0]));
                    }
                    TvGuideScreen.listView.showMessage(buffer.toString());
                }
            } else {
                TvGuideScreen.listView.showMessage(Messages.getMessage(18));
            }
        } catch (Throwable e) {
            // Any failure is shown in place of the list; the finally block still closes the
            // stream and repaints. listView is null once the screen has been left.
            if (TvGuideScreen.listView != null) {
                Messages.formatError(buffer, e);
                TvGuideScreen.listView.showMessage(buffer.toString());
            }
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable e) {
                }
            }
            // Runs after success, after the error message and after the catch block's return.
            if (TvGuideScreen.listView != null) TvGuideScreen.listView.repaint();
        }
    }

    public static void showListView() {
        display.setCurrent(TvGuideScreen.listView);
    }

    /**
     * MultiME.previewCommandAction may consume a command first. Back on the list leaves the
     * screen; back on the status canvas or the form returns to the list without saving anything.
     */
    public final void commandAction(Command c, Displayable d) {
        if (MultiME.previewCommandAction(this, c, d)) {
            return;
        }
        if (c == CNewsViewApp.backCommand) {
            if (d == TvGuideScreen.listView) {
                this.destroy();
            } else if (d == TvGuideScreen.statusCanvas || d == TvGuideScreen.optionsForm) {
                TvGuideScreen.returnToListView();
            }
        } else if (c == TvGuideScreen.settingsCommand) {
            this.openSettings();
        } else if (c == TvGuideScreen.saveCommand) {
            this.saveSettings();
        }
    }

    /**
     * Drops every settings object, channelIds included, so saveSettings can only work while the
     * form built by loadChannelList is showing.
     */
    private static void returnToListView() {
        display.setCurrent(TvGuideScreen.listView);
        TvGuideScreen.statusCanvas = null;
        TvGuideScreen.optionsForm = null;
        TvGuideScreen.timeOffsetField = null;
        TvGuideScreen.channelGroup = null;
        TvGuideScreen.channelIds = null;
    }

    /**
     * Restores the earlier displayable and clears shared state; loaders still running then fail
     * into their catch blocks, which skip the screen because listView or statusCanvas is null.
     */
    private void destroy() {
        display.setCurrent(this.previousDisplayable);
        display = null;
        this.previousDisplayable = null;
        TvGuideScreen.app = null;
        TvGuideScreen.listView = null;
        TvGuideScreen.statusCanvas = null;
        TvGuideScreen.optionsForm = null;
        TvGuideScreen.timeOffsetField = null;
        TvGuideScreen.channelGroup = null;
    }

    /**
     * Shows statusCanvas while a worker loads the channel list; the form holds only the offset
     * field until loadChannelList appends the channel group and puts the form on screen.
     */
    private void openSettings() {
        TvGuideScreen.statusCanvas = new NewsTextCanvas();
        NewsTextCanvas.setFontSize(CNewsViewApp.fontSize);
        TvGuideScreen.statusCanvas.setText(Messages.getMessage(119));
        TvGuideScreen.statusCanvas.addCommand(CNewsViewApp.backCommand);
        TvGuideScreen.statusCanvas.setCommandListener(this);
        TvGuideScreen.statusCanvas.repaint();
        display.setCurrent(TvGuideScreen.statusCanvas);
        TvGuideScreen.optionsForm = new Form(Messages.getMessage(62));
        TvGuideScreen.optionsForm.addCommand(CNewsViewApp.backCommand);
        TvGuideScreen.optionsForm.addCommand(TvGuideScreen.saveCommand);
        TvGuideScreen.optionsForm.setCommandListener(this);
        // At most 10 characters, prefilled with the saved value or "3".
        TvGuideScreen.timeOffsetField = new TextField(Messages.getMessage(111),
                SettingsStore.getValue("TVTD", "3"), 10, TextField.NUMERIC);
        TvGuideScreen.optionsForm.append(TvGuideScreen.timeOffsetField);
        new Thread(new LoadChannelsRunnable(this)).start();
    }

    private static void loadChannelList() {
        StringBuffer buffer = new StringBuffer();
        try {
            TvGuideScreen.statusCanvas.showMessage(Messages.getMessage(33) + "...");
            buffer.append("http://");
            buffer.append(CNewsViewApp.serverHost);
            // The op=2 response is an int followed by pairs of an int id and a UTF name.
            buffer.append("/tv.aspx?op=2&uid=");
            buffer.append(CNewsViewApp.getUserId());
            // A null response makes response.length throw, which ends in the catch block.
            byte[] response = CNewsViewApp.cache.load(buffer.toString(), false);
            // a single byte is an error code, as in loadListings
            if (response.length > 1) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(BaseCache.decompress(response)));
                // The leading int counts values, two per channel, so 10 gives 5 channels.
                int count = stream.readInt() / 2;
                // each channel takes at least an int id and a UTF length prefix
                if (count < 0 || count > stream.available() / 6) {
                    // For example, with 40 bytes left at most 6 channels fit, so a count of 7 ends
                    // here before any array is made.
                    throw new IOException();
                }
                TvGuideScreen.channelIds = new int[count];
                String[] names = new String[count];
                boolean[] selected = new boolean[count];
                // A channel starts checked if its id is among the saved TVCNLS ids, found by a
                // linear search; a saved "5:12" checks channels 5 and 12. A saved piece that is
                // not a number throws into the catch block.
                Vector savedIds = StringUtil.split(SettingsStore.getValue("TVCNLS", ""), ':');
                int index = 0;
                while (index < count) {
                    TvGuideScreen.channelIds[index] = stream.readInt();
                    names[index] = stream.readUTF();
                    selected[index] = false;
                    if (savedIds != null) {
                        int saved = savedIds.size() - 1;
                        while (saved >= 0) {
                            if (Integer.parseInt((String) savedIds.elementAt(saved)) == TvGuideScreen.channelIds[index]) {
                                selected[index] = true;
                                break;
                            }
                            --saved;
                        }
                    }
                    ++index;
                }
                // Any number of channels can be checked.
                TvGuideScreen.channelGroup = new ChoiceGroup(Messages.getMessage(51),
                        ChoiceGroup.MULTIPLE, names, null);
                TvGuideScreen.channelGroup.setSelectedFlags(selected);
                TvGuideScreen.optionsForm.append(TvGuideScreen.channelGroup);
                TvGuideScreen.display.setCurrent(TvGuideScreen.optionsForm);
                // Nulled once the form is showing, so a later error in the catch block has no
                // canvas to write to.
                TvGuideScreen.statusCanvas = null;
                return;
            }
            // Reached only for a response shorter than two bytes; an empty one makes response[0]
            // throw into the catch block.
            buffer.setLength(0);
            buffer.append(Messages.getMessage(39));
            buffer.append(". ");
            buffer.append(Messages.getMessage(88));
            buffer.append(": ");
            buffer.append(TvGuideScreen.describeErrorCode(response[0]));
            TvGuideScreen.statusCanvas.showMessage(buffer.toString());
            return;
        } catch (Throwable e) {
            buffer.setLength(0);
            Messages.formatError(buffer, e);
            // statusCanvas is null once the form is up or the screen has been left
            if (TvGuideScreen.statusCanvas != null) TvGuideScreen.statusCanvas.showMessage(buffer.toString());
            return;
        }
    }

    /**
     * Joins the checked channel ids with ':' and then strips the last colon: checked ids 5 and 12
     * give "5:12", and none checked gives an empty string.
     */
    private void saveSettings() {
        StringBuffer buffer = new StringBuffer();
        int length = TvGuideScreen.channelIds.length;
        boolean[] selected = new boolean[length];
        TvGuideScreen.channelGroup.getSelectedFlags(selected);
        int index = 0;
        while (index < length) {
            if (selected[index]) {
                buffer.append(TvGuideScreen.channelIds[index]);
                buffer.append(':');
            }
            ++index;
        }
        if (buffer.length() > 0) {
            buffer.setLength(buffer.length() - 1);
        }
        CNewsViewApp.settings.setValue("TVCNLS", buffer.toString());
        int offset;
        try {
            // An empty or non-numeric field, or a value outside -23..23, stores 0; loadListings
            // later sends the stored value less 3.
            offset = Integer.parseInt(TvGuideScreen.timeOffsetField.getString());
            if (offset > 23 || offset < -23) {
                offset = 0;
            }
        }
        catch (Throwable e) {
            offset = 0;
        }
        CNewsViewApp.settings.setValue("TVTD", Integer.toString(offset));
        // The new fetch clears and refills the list on its own thread while the list is put back
        // on screen.
        this.startFetch();
        TvGuideScreen.returnToListView();
    }

    /**
     * Maps the error byte from a short server response to a message; codes 0 to 4 and 6 have their
     * own texts, and any other code, such as 5, gets a general text followed by the number.
     */
    public static String describeErrorCode(byte code) {
        String message;
        switch (code) {
            case 0: {
                message = Messages.getMessage(75);
                break;
            }
            case 1: {
                message = Messages.getMessage(71);
                break;
            }
            case 2: {
                message = Messages.getMessage(69);
                break;
            }
            case 3: {
                message = Messages.getMessage(89);
                break;
            }
            case 4: {
                message = Messages.getMessage(90);
                break;
            }
            case 6: {
                message = Messages.getMessage(67);
                break;
            }
            default: {
                message = Messages.getMessage(68) + code;
            }
        }
        return message;
    }

    // actions 2 and 3 step the shown day forward and back
    @Override
    public final void onPageAction(int action, Displayable current) {
        // With an item selected, both steps always apply. With none selected (selectedIndex -1), a
        // step is taken only toward today: forward while dayOffset is negative, back while it is
        // positive, so at 0 neither moves. Every step taken starts a new fetch, and other actions
        // are ignored.
        switch (action) {
            case 2: {
                if (TvGuideScreen.listView.selectedIndex <= -1 && TvGuideScreen.dayOffset >= 0) return;
                ++TvGuideScreen.dayOffset;
                break;
            }
            case 3: {
                if (TvGuideScreen.listView.selectedIndex <= -1 && TvGuideScreen.dayOffset <= 0) return;
                --TvGuideScreen.dayOffset;
                break;
            }
            default: {
                return;
            }
        }
        this.startFetch();
    }

    /**
     * Entry points for the runnables, which run the private loaders on their own threads.
     */
    public static void loadListingsTask() {
        TvGuideScreen.loadListings();
    }

    public static void loadChannelsTask() {
        TvGuideScreen.loadChannelList();
    }

    /**
     * Repeats the static initializer, making new commands after staticSuperCleaningRoutine has
     * nulled them.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cf");
        TvGuideScreen.settingsCommand = new Command(Messages.getMessage(62), Command.SCREEN, 3);
        TvGuideScreen.saveCommand = new Command(Messages.getMessage(3), Command.OK, 3);
    }

    /**
     * Resets every static field to its default, the commands included, which stay null until
     * staticClinitSuperClone runs.
     */
    public static void staticSuperCleaningRoutine() {
        TvGuideScreen.app = null;
        TvGuideScreen.display = null;
        TvGuideScreen.listView = null;
        TvGuideScreen.entryCount = 0;
        TvGuideScreen.statusCanvas = null;
        TvGuideScreen.optionsForm = null;
        TvGuideScreen.timeOffsetField = null;
        TvGuideScreen.channelGroup = null;
        TvGuideScreen.channelIds = null;
        TvGuideScreen.dayOffset = 0;
        TvGuideScreen.settingsCommand = null;
        TvGuideScreen.saveCommand = null;
    }
}
