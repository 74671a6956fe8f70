/*
 * A weather-forecast MIDlet run under the MultiME host. It keeps saved cities and text labels in
 * one record store, downloads lists, language packs and forecasts over HTTP, and shows them on one
 * implicit List that is rebuilt for each screen. Navigation is a state machine: showScreen sets
 * state and rebuilds the list, and commandAction dispatches on that state. Data screens take two
 * passes. The first starts a ForecastLoader, whose worker thread fills the shared pageCodes,
 * pageLabels and image fields, sets applyMode and calls showScreen again for the same state to
 * render. Each persisting method opens the store into the shared recordStore field, calls
 * loadSetting, saveSetting or saveCities, then closes it, so those helpers need an open store.
 */
package NorveVo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;
import multime.io.FakeConnector;

import unnamed.RemoteListLoader;

public class NorveVo_2 extends FakeMIDlet implements CommandListener {

    /**
     * Width reported by the probe canvas in startApp; showDetails compares it with the image and
     * text width to decide the image layout.
     */
    private int canvasWidth;
    public FakeDisplay display;
    private List mainList;
    private List citySelectList;
    private Form detailForm;
    private Command exitCommand;
    private Command optionsCommand;
    private Command doneCommand;
    private Command deleteCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command cancelCommand;
    private String title;
    private String citiesLabel;
    private String languageLabel;
    private String deleteLabel;
    private String unitsLabel;
    private String temperatureUnit;
    private String languageCode;
    private String metricLabel;
    private String englishLabel;
    private String connectingText;
    private String connectionFailureText;
    private String errorTitle;
    private String memoryFullText;
    private String applyingText;
    private String memoryLowText;
    /**
     * Language code picked on screen 4; saveSettings stores it under tag 21 only after the
     * matching pack has downloaded.
     */
    private String selectedLanguageCode;
    private String cancelLabel;
    private String cityName;
    /**
     * Results of the latest download, shared between the loader thread and the screens. List
     * downloads fill both arrays, where pageLabels[j] is the row text for code pageCodes[j].
     * Forecast and language-pack downloads fill only pageCodes, and pageLabels stays null.
     */
    private String[] pageLabels;
    private String[] pageCodes;
    private RecordStore recordStore;
    /**
     * Parallel vectors: index i in cityIds belongs with index i in cityNames. loadCities splits
     * each stored record after 8 characters, so ids are expected to be exactly 8 characters long.
     */
    private Vector cityIds;
    private Vector cityNames;
    /**
     * Main-list row captured when Options opens, so the Delete entry in the options menu removes
     * that city even though the list has been rebuilt.
     */
    private int selectedCityIndex;
    /**
     * Set when fewer than 2048 bytes are free. loadSetting then stops writing default records, and
     * the options menu drops its Language entry.
     */
    public boolean lowMemory;
    /**
     * False means the next showScreen for a data screen starts a download. True means the
     * downloaded data is ready to render. Only a successful loader run sets it to true.
     */
    private boolean applyMode;
    /**
     * Current screen number, 1 to 9. commandAction dispatches on it, and the loader thread reads
     * it to decide how to parse a reply.
     */
    private int state;
    private String colorMode;
    private Image image;
    /**
     * Parameter of the last openPage download. savedParam and savedState keep an earlier one so
     * Back on screen 7 can reload that list.
     */
    private String requestParam;
    private String savedParam;
    private int savedState;

    public NorveVo_2() {
        state = 1;
        display = FakeDisplay.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
        // More than 16 colours selects C256: a 65536-colour display gives C256, a 4-colour one
        // gives C4. The value is later sent with forecast requests.
        if (display.isColor()) {
            if (display.numColors() > 16) {
                colorMode = "C256";
            } else {
                colorMode = "C4";
            }
        } else {
            colorMode = "BW";
        }

        // The canvas is never shown; it only supplies the display width.
        Canvas canvas = new WidthProbeCanvas(this);
        canvasWidth = canvas.getWidth();
        // Must run before the loader is built, because it sets languageCode, title,
        // connectingText, cancelLabel and mainList, all of which the next call uses.
        initialize();
        RemoteListLoader loader = new RemoteListLoader(
                "http://service.example/GetAtt.aspx?App=Weather&F="
                + languageCode, display, null);
        loader.fetch(true, mainList, title, connectingText, this.cancelLabel);

        // Missing entries give an empty message, so no alert is shown when nothing comes back.
        String message = loader.getValueOr(1201, "");
        String remoteVersion = loader.getValue(1202);
        String localVersion = getAppProperty("MIDlet-Version");
        // Fallback used when the application descriptor has no version property.
        if (localVersion == null) {
            localVersion = "1.2";
        }
        // A plain string comparison: remote "1.3" against local "1.2" is greater, so the text
        // under 1203 is appended to the message.
        if (remoteVersion != null && remoteVersion.length() > 0
                && remoteVersion.compareTo(localVersion) > 0) {
            message = message + "\n"
                    + loader.getValueOr(1203, "");
        }
        if (message.length() > 0) {
            showAlert(title, message, mainList);
        }
        if (lowMemory) {
            showAlert(errorTitle,
                    "Phone memory is low. Application functionality is limited.",
                    mainList);
        }
    }

    /**
     * Rereads every label from the store, writing English defaults for missing tags, reloads the
     * cities and rebuilds the main list. It runs at start and again after a language pack is
     * saved, so the new labels take effect.
     */
    private void initialize() {
        cityIds = new Vector(0, 1);
        pageLabels = null;
        pageCodes = null;
        cityNames = new Vector(0, 1);
        cancelCommand = null;
        selectCommand = null;
        backCommand = null;
        deleteCommand = null;
        optionsCommand = null;
        exitCommand = null;
        try {
            recordStore = MultiME.openRecordStore("weda", true, "NorveVo.NorveVo");
            // Computed before any loadSetting call, because loadSetting checks it before adding
            // default records.
            lowMemory = recordStore.getSizeAvailable() < 2048;
            if (recordStore.getSizeAvailable() < 1024) {
                showAlert("Error", "Not enough RMS memory to run (<1024)!", null);
                notifyDestroyed();
            }
            // Each label has a numeric tag. Tags 0 to 18 are the ones a language pack overwrites,
            // 21 holds the language code and 22 the temperature unit.
            exitCommand = new Command(loadSetting((byte) 0, "Exit"),
                    Command.EXIT, 1);
            optionsCommand = new Command(loadSetting((byte) 1, "Opt"),
                    Command.SCREEN, 2);
            doneCommand = new Command(loadSetting((byte) 2, "Done"),
                    Command.ITEM, 1);
            deleteLabel = loadSetting((byte) 3, "Delete");
            deleteCommand = new Command(deleteLabel, Command.ITEM, 2);
            backCommand = new Command(loadSetting((byte) 4, "Back"),
                    Command.BACK, 1);
            selectCommand = new Command(loadSetting((byte) 5, "Sel"),
                    Command.ITEM, 1);
            cancelLabel = loadSetting((byte) 6, "Cancel");
            cancelCommand = new Command(cancelLabel, Command.CANCEL, 1);
            title = loadSetting((byte) 11, "Weather Forecast");
            citiesLabel = loadSetting((byte) 14, "Cities");
            languageLabel = loadSetting((byte) 12, "Language");
            unitsLabel = loadSetting((byte) 13, "Units");
            temperatureUnit = loadSetting((byte) 22, "C");
            languageCode = loadSetting((byte) 21, "EN");
            metricLabel = loadSetting((byte) 15, "Metric, C");
            englishLabel = loadSetting((byte) 16, "English, F");
            errorTitle = loadSetting((byte) 9, "Error");
            connectionFailureText = loadSetting((byte) 7,
                    "Connection failure!");
            connectingText = loadSetting((byte) 8, "Connecting...");
            memoryFullText = loadSetting((byte) 10, "Memory full?");
            applyingText = loadSetting((byte) 17, "Aplying language...");
            memoryLowText = loadSetting((byte) 18,
                    "Memory low. All settings lost.");
            // Needs the store still open, so it must come before the close.
            loadCities();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
            showAlert("Error", "Data not saved. Application memory full?",
                    null);
            notifyDestroyed();
        }

        citySelectList = null;
        mainList = new List(title, List.IMPLICIT);
        mainList.setCommandListener(this);
        display.setCurrent(mainList);
        // With no saved cities, screen 1 forwards at once to the options screen.
        showScreen(1);
    }

    /**
     * Index 0 is the Metric row of screen 5, and any other index selects F. The field changes only
     * after the record has been written.
     */
    private void setTemperatureUnit(int unitIndex) {
        try {
            recordStore = MultiME.openRecordStore("weda",
                    true, "NorveVo.NorveVo");
            if (unitIndex == 0) {
                saveSetting((byte) 22, "C");
                temperatureUnit = "C";
            } else {
                saveSetting((byte) 22, "F");
                temperatureUnit = "F";
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
            showAlert(errorTitle, memoryFullText, mainList);
        }
    }

    /**
     * Applies a downloaded language pack held in pageCodes, whose first 19 strings become labels
     * under tags 0 to 18. Any further strings replace the saved city names in order, but only when
     * their count equals the number of saved cities. For example, 22 strings with 3 cities rename
     * cities 0 to 2 from entries 19 to 21.
     */
    private void saveSettings() {
        try {
            recordStore = MultiME.openRecordStore("weda",
                    true, "NorveVo.NorveVo");
            // Assumes pageCodes holds at least 19 strings. A shorter pack throws and falls into
            // the catch block, which deletes the whole store.
            int i = 0;
            while (i < 19) {
                saveSetting((byte) i, pageCodes[i]);
                i++;
            }
            // Example: 22 strings and 3 cities give 22 - 19 = 3, so the names are replaced. With 2
            // cities the names are left untouched.
            if (cityNames != null
                    && pageCodes.length - i == cityNames.size()
                    && cityNames.size() > 0) {
                int j = pageCodes.length;
                for (; i < j; i++) {
                    cityNames.setElementAt(pageCodes[i], i - 19);
                }
                saveCities();
            }
            // The language code is written after the labels, so a failure earlier in the method
            // never records the new code.
            saveSetting((byte) 21, selectedLanguageCode);
            recordStore.closeRecordStore();
            initialize();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
            try {
                // Deleting the store discards every setting and city. The following initialize
                // recreates the default labels from scratch.
                MultiME.deleteRecordStore("weda", "NorveVo.NorveVo");
            } catch (Exception e1) {
            }
            showAlert(errorTitle, memoryLowText, mainList);
            initialize();
        }
    }

    /**
     * Merges one picked entry into the city vectors. An id already saved keeps its position and
     * only its name is replaced, so no duplicates arise. A new id is appended at the end of both
     * vectors.
     */
    private void addCity(int cityIndex) {
        int count = cityIds.size();
        for (int i = 0; i < count; i++) {
            if (cityIds.elementAt(i).toString().equals(pageCodes[cityIndex])) {
                cityNames.setElementAt(pageLabels[cityIndex], i);
                return;
            }
        }
        cityIds.insertElementAt(pageCodes[cityIndex], count);
        cityNames.insertElementAt(pageLabels[cityIndex], count);
    }

    /**
     * Adds every ticked picker row to the cities, then rewrites all city records. On failure the
     * vectors are reloaded from whatever the store holds, so memory follows the store.
     */
    private void saveCityChanges() {
        if (pageCodes == null || pageCodes.length < 1) {
            return;
        }
        int i = pageCodes.length;
        for (int j = 0; j < i; j++) {
            // Picker rows were built from pageLabels in order, so row j maps to pageCodes[j].
            if (citySelectList.isSelected(j)) {
                addCity(j);
            }
        }
        try {
            recordStore = MultiME.openRecordStore("weda", true, "NorveVo.NorveVo");
            saveCities();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                loadCities();
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
            showAlert(errorTitle, memoryFullText, mainList);
        }
    }

    /**
     * A negative index, which is what getSelectedIndex gives with no selection, or an empty city
     * list returns without change.
     */
    private void removeCity(int cityIndex) {
        if (cityIndex < 0) {
            return;
        }
        if (cityIds.size() < 1) {
            return;
        }
        if (cityNames.size() < 1) {
            return;
        }
        cityIds.removeElementAt(cityIndex);
        cityNames.removeElementAt(cityIndex);
        try {
            recordStore = MultiME.openRecordStore("weda", true, "NorveVo.NorveVo");
            saveCities();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
            showAlert(errorTitle, memoryFullText, mainList);
        }
    }

    /**
     * Dispatches on the current screen. Each branch leaves through showScreen, which rebuilds
     * mainList, or ends the application.
     */
    public void commandAction(Command com, Displayable disp) {
        // The MultiME host may consume the command before this class sees it.
        if (MultiME.previewCommandAction(this, com, disp)) { return; }
        int cityIndex;
        switch (state) {
            // Main list of saved cities. Select opens the forecast (screen 9) for the highlighted
            // city.
            case 1:
                if (com == optionsCommand) {
                    // The row is captured now because showScreen replaces mainList.
                    selectedCityIndex = mainList.getSelectedIndex();
                    showScreen(2);
                } else if (com == exitCommand) {
                    notifyDestroyed();
                } else if (com == deleteCommand) {
                    removeCity(mainList.getSelectedIndex());
                    showScreen(1);
                } else if (com == List.SELECT_COMMAND) {
                    applyMode = false;
                    showScreen(9);
                }
                break;
            // Options menu, whose rows are Cities, Units, Delete and Language in that order.
            case 2:
                if (com == backCommand) {
                    showScreen(1);
                }
                if (com == exitCommand) {
                    notifyDestroyed();
                } else if (com == selectCommand || com == List.SELECT_COMMAND) {
                    int commandIndex = mainList.getSelectedIndex();
                    // the "Delete" entry is missing when there are no cities
                    if (cityIds.size() == 0 && commandIndex > 1) {
                        commandIndex++;
                    }
                    // Example: with no cities, the Language row sits at index 2 and becomes 3
                    // after the shift above, which opens the language list.
                    switch (commandIndex) {
                        case 0:
                            applyMode = false;
                            showScreen(6);
                            break;
                        case 1:
                            showScreen(5);
                            break;
                        case 2:
                            removeCity(selectedCityIndex);
                            showScreen(1);
                            break;
                        case 3:
                            applyMode = false;
                            showScreen(3);
                            break;
                    }
                }
                break;
            // Language list. Select starts the download of the highlighted pack (screen 4).
            case 3:
                if (com == backCommand) {
                    showScreen(2);
                } else if (com == selectCommand || com == List.SELECT_COMMAND) {
                    applyMode = false;
                    showScreen(4);
                }
                break;
            // Units screen. Any command returns to the options menu, but only Select stores the
            // unit.
            case 5:
                if (com == selectCommand || com == List.SELECT_COMMAND) {
                    setTemperatureUnit(mainList.getSelectedIndex());
                }
                showScreen(2);
                break;
            // Region list. The current request is remembered before opening screen 7 for the
            // highlighted code, so Back can return to it.
            case 6:
                if (com == backCommand) {
                    showScreen(2);
                } else if (com == selectCommand || com == List.SELECT_COMMAND) {
                    applyMode = false;
                    savedParam = requestParam;
                    savedState = state;
                    showScreen(7);
                }
                break;
            // Sub-list screen. Back rebuilds the list and reopens the remembered screen by
            // downloading it again with its saved parameter.
            case 7:
                if (com == backCommand) {
                    resetMainList();
                    state = savedState;
                    savedState = 6;
                    applyMode = false;
                    openPage(state, savedParam);
                }
                else if (com == selectCommand || com == List.SELECT_COMMAND) {
                    applyMode = false;
                    cityIndex = mainList.getSelectedIndex();
                    // A '!' after the first character marks a further sub-list: "ab!c" has it at
                    // position 2, so screen 7 opens again. Otherwise the code names a city list
                    // and screen 8 opens. A '!' at position 0 does not count.
                    if (pageCodes[cityIndex].indexOf('!') > 0) {
                        savedParam = requestParam;
                        savedState = state;
                        showScreen(7);
                    } else {
                        showScreen(8);
                    }
                }
                break;
            // City picker. Done merges the ticked cities and Cancel drops them; either way the
            // main list returns.
            case 8:
                if (com == doneCommand) {
                    saveCityChanges();
                }
                display.setCurrent(mainList);
                citySelectList = null;
                showScreen(1);
                break;
            // Forecast form. Exit ends the application, and any other command drops the form and
            // image and returns to the cities.
            case 9:
                if (com == exitCommand) {
                    notifyDestroyed();
                } else {
                    display.setCurrent(mainList);
                    detailForm = null;
                    image = null;
                    showScreen(1);
                }
                break;
        }
    }

    /**
     * Most screens run twice. With applyMode false a download starts; once pageCodes and
     * pageLabels are filled, the loader calls back here with applyMode true and the same state
     * renders the data.
     */
    private void showScreen(int screenState) {
        // Reads the highlighted row before resetMainList replaces the list, giving -1 when there
        // is no list or it is empty.
        int cityIndex = -1;
        if (mainList != null && mainList.size() > 0) {
            cityIndex = mainList.getSelectedIndex();
        }
        // Every call starts from a fresh, empty List, so each case adds its own rows and commands.
        resetMainList();
        state = screenState;
        switch (screenState) {
            case 1:
                if (cityIds.size() < 1) {
                    showScreen(2);
                    return;
                }
                mainList.addCommand(optionsCommand);
                mainList.addCommand(exitCommand);
                for (int i = 0; i < cityIds.size(); i++) {
                    mainList.append(cityNames.elementAt(i).toString(), null);
                }
                break;

            case 2:
                if (cityIds.size() < 1) {
                    mainList.addCommand(exitCommand);
                } else {
                    mainList.addCommand(backCommand);
                }
                mainList.addCommand(selectCommand);
                mainList.append(citiesLabel, null);
                mainList.append(unitsLabel, null);
                if (cityIds.size() > 0) {
                    mainList.append(deleteLabel, null);
                }
                // When lowMemory is set there is no Language row, so the options indices stop at
                // 2.
                if (lowMemory == false) {
                    mainList.append(languageLabel, null);
                }
                break;
            case 3:
                openPage(screenState, null);
                break;
            case 4:
                if (applyMode == false) {
                    // pageCodes must still hold the language list from screen 3 at this point.
                    selectedLanguageCode = pageCodes[cityIndex];
                    // The request carries the language code and, after '&', all city ids joined
                    // together: ids AB123456 and CD654321 give "&AB123456CD654321". This asks for
                    // the city names in that language as well.
                    StringBuffer params = new StringBuffer(
                            "http://service.example/w/l/l.aspx?l=" + selectedLanguageCode);

                    if (cityIds.size() > 0) {
                        params.append("&");
                        for (int i = 0; i < cityIds.size(); i++) {
                            params.append(cityIds.elementAt(i).toString());
                        }
                    }
                    pageLabels = null;
                    pageCodes = null;
                    // Target state 2 means cancelling the download returns to the options menu.
                    new ForecastLoader(params.toString(),
                            mainList, mainList, 2);
                    return;
                }
                // Second pass: the pack has arrived. saveSettings stores it and calls initialize,
                // which replaces this list.
                mainList.append(applyingText, null);
                saveSettings();
                break;
            case 5:
                mainList.addCommand(backCommand);
                mainList.addCommand(selectCommand);
                mainList.append(metricLabel, null);
                mainList.append(englishLabel, null);
                // Preselects the English row when the saved unit is F; otherwise the first row
                // stays selected.
                if (temperatureUnit.equals("F")) {
                    mainList.setSelectedIndex(1, true);
                }
                break;
            case 6:
                openPage(screenState, null);
                break;
            case 7:
                // Opens the sub-list for the highlighted code of the current list. On the second
                // pass openPage renders the rows instead.
                openPage(screenState, (cityIndex) < 0 ? null : this.pageCodes[cityIndex]);
                break;
            case 9:
                // First pass: the request carries language, city id, unit and colour mode.
                // cityName is kept for the form title, and target state 1 makes Cancel return to
                // the main list.
                if (applyMode == false) {
                    if (cityIndex < 0) {
                        showScreen(1);
                    }
                    StringBuffer params = new StringBuffer(
                            "http://service.example/w/w.aspx?l="
                            + languageCode);
                    params.append("&c=").append(cityIds.elementAt(cityIndex).toString()).append("&u=");
                    params.append(temperatureUnit).append("&i=").append(colorMode);

                    cityName = cityNames.elementAt(cityIndex).toString();
                    pageLabels = null;
                    pageCodes = null;
                    new ForecastLoader(params.toString(),
                            mainList, mainList, 1);
                    return;
                }
                showDetails();
                break;
            // The first pass downloads the cities for the highlighted code, and the second shows
            // them as a multiple-choice picker.
            case 8:
                if (!applyMode) {
                    openPage(screenState, (cityIndex) < 0 ? null : this.pageCodes[cityIndex]);
                    return;
                } else {
                    showCitySelection();
                }
                break;
        }
    }

    /**
     * On the first pass, builds the request path from the target state and starts a download whose
     * Cancel returns to the options menu. With languageCode EN, state 7 and parameter X, the path
     * ends "EN/cn/X.dat". On the second pass it appends one row per downloaded label.
     */
    private void openPage(int targetState, String param) {
        StringBuffer params = new StringBuffer("http://service.example/w/");
        if (applyMode == false) {
            if (targetState == 3) {
                params.append("l/l.dat");
            } else if (targetState == 6) {
                params.append(languageCode).append("/r/reg.dat");
            } else if (targetState == 7) {
                params.append(languageCode).append("/cn/").append(param).append(".dat");
            } else if (targetState == 8) {
                params.append(languageCode).append("/c/").append(param).append(".dat");
            }
            // Cleared before the download so nothing from an earlier reply is rendered if this one
            // fails.
            pageLabels = null;
            pageCodes = null;
            requestParam = param;
            new ForecastLoader(params.toString(), mainList,
                    mainList, 2);
            return;
        }
        int i = pageCodes.length;
        for (int j = 0; j < i; j++) {
            mainList.append(pageLabels[j], null);
        }
        mainList.addCommand(backCommand);
        mainList.addCommand(selectCommand);
    }

    /**
     * Shown as its own screen with this class as listener. State stays 8, so Done and Cancel reach
     * case 8 in commandAction.
     */
    private void showCitySelection() {
        citySelectList = new List(title, List.MULTIPLE);
        int cityCount = pageCodes.length;
        for (int i = 0; i < cityCount; i++) {
            citySelectList.append(pageLabels[i], null);
        }
        citySelectList.addCommand(cancelCommand);
        citySelectList.addCommand(doneCommand);
        citySelectList.setCommandListener(this);
        display.setCurrent(citySelectList);
    }

    private void showDetails() {
        // Width reserved for the forecast image, 26, or 52 in C256 mode.
        int w = 26;
        if (colorMode.compareTo("C256") == 0) {
            w = 52;
        }
        int maxWidth = 0;
        // The widest downloaded line in the default font decides whether the image and the text
        // fit side by side.
        for (int i = 0; i < pageCodes.length; i++) {
            int mw = Font.getDefaultFont().stringWidth(pageCodes[i]);
            if (mw > maxWidth) {
                maxWidth = mw;
            }
        }


        detailForm = new Form(cityName);
        if (image != null) {
            ImageItem imageItem = new ImageItem(null, image,
                    ImageItem.LAYOUT_DEFAULT, null);
            // Example: canvasWidth 128, w 26 and a widest line of 100 give 126 > 124, so the image
            // gets a line of its own.
            if ((w + maxWidth) > canvasWidth - 4) {
                imageItem.setLayout(ImageItem.LAYOUT_NEWLINE_AFTER);
            }
            detailForm.append(imageItem);
        }
        for (int i = 0; i < pageCodes.length; i++) {
            detailForm.append(pageCodes[i]);
        }
        detailForm.addCommand(backCommand);
        detailForm.addCommand(exitCommand);
        detailForm.setCommandListener(this);
        display.setCurrent(detailForm);
    }

    /**
     * Replaces mainList with a new empty implicit List and shows it at once.
     */
    private void resetMainList() {
        mainList = new List(title, List.IMPLICIT);
        mainList.setCommandListener(this);
        display.setCurrent(mainList);
    }

    /**
     * A FOREVER timeout keeps the alert up until dismissed. The call then pauses the calling
     * thread for 2 seconds.
     */
    private void showAlert(String title, String message, Displayable backScreen) {
        Alert alert = new Alert(title);
        alert.setString(message);
        alert.setTimeout(Alert.FOREVER);
        // MIDP takes no null next screen: without one the alert returns to the screen before it.
        if (backScreen == null) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, backScreen);
        }
        try {
            Thread.sleep(2000);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes every record whose first byte equals type. The enumeration is not kept updated, so
     * deleting while iterating walks the ids captured when it was built.
     */
    private void deleteRecordsOfType(final byte type) throws RecordStoreException {
        RecordEnumeration r = recordStore.enumerateRecords(new RecordFilter() {

            static {
                MultiME.classLoaded("b");
            }

            public final boolean matches(byte[] candidate) {
                if (candidate[0] == type) {
                    return true;
                }
                return false;
            }

            public static void staticClinitSuperClone() {
                MultiME.classLoaded("b");
            }

            public static void staticSuperCleaningRoutine() {
            }
        }, null, false);
        // Records use one layout: byte 0 is the tag, followed by writeUTF output. "C" under tag 22
        // is stored as four bytes: 22, 0, 1, then the character.
        int n = r.numRecords();
        if (n > 0) {
            while (r.hasNextElement()) {
                recordStore.deleteRecord(r.nextRecordId());
            }
        }
    }

    /**
     * Reads every record tagged 30 into fresh vectors. Without a comparator the record order is
     * left to the RMS implementation. With no records, or on any failure, the existing vectors
     * stay as they were.
     */
    private void loadCities() {
        try {
            RecordEnumeration r = recordStore.enumerateRecords(new RecordFilter() {

                static {
                    MultiME.classLoaded("b");
                }

                public final boolean matches(byte[] candidate) {
                    if (candidate[0] == (byte) 30) {
                        return true;
                    }
                    return false;
                }

                public static void staticClinitSuperClone() {
                    MultiME.classLoaded("b");
                }

                public static void staticSuperCleaningRoutine() {
                }
            }, null, false);
            int n = r.numRecords();
            if (n > 0) {
                cityNames = new Vector(n, 1);
                cityIds = new Vector(n, 1);
                int i = 0;
                while (r.hasNextElement()) {
                    byte[] rb = r.nextRecord();
                    // Skips the tag byte at index 0.
                    String one = fromUtf8(rb, 1, rb.length - 1);
                    // the first 8 characters are the city id, the rest its name
                    cityIds.insertElementAt(one.substring(0, 8), i);
                    cityNames.insertElementAt(one.substring(8), i);
                    i++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the city list as one tag-30 record per city holding the id followed by the name. It
     * throws RecordStoreFullException once fewer than 256 bytes remain, after the old records are
     * already gone.
     */
    private void saveCities() throws RecordStoreException {
        deleteRecordsOfType((byte) 30);
        if (cityIds == null || cityIds.size() < 1) {
            return;
        }
        int n = cityIds.size();
        for (int i = 0; i < n; i++) {
            if (recordStore.getSizeAvailable() < 256) {
                throw new RecordStoreFullException();
            }
            String one = new StringBuffer().append(
                    cityIds.elementAt(i).toString()).append(
                    cityNames.elementAt(i).toString()).toString();
            byte[] oneb = toUtf8(one);
            byte[] all = new byte[oneb.length + 1];
            all[0] = (byte) 30;
            System.arraycopy(oneb, 0, all, 1, oneb.length);
            recordStore.addRecord(all, 0, all.length);
        }
    }

    /**
     * Returns the text of the first record carrying this tag. If none exists it builds one from
     * the default ("-" for null) and stores it unless lowMemory is set. Either way the same bytes
     * are decoded, so the first run already returns the default.
     */
    private String loadSetting(final byte type, String defaultValue)
            throws RecordStoreException {
        RecordEnumeration r = recordStore.enumerateRecords(new RecordFilter() {

            static {
                MultiME.classLoaded("b");
            }

            public final boolean matches(byte[] candidate) {
                if (candidate[0] == type) {
                    return true;
                }
                return false;
            }

            public static void staticClinitSuperClone() {
                MultiME.classLoaded("b");
            }

            public static void staticSuperCleaningRoutine() {
            }
        }, null, false);
        byte[] rb;
        if (r.numRecords() > 0) {
            rb = r.nextRecord();
        } else {
            if (defaultValue == null) {
                defaultValue = "-";
            }
            byte[] oneb = toUtf8(defaultValue);
            rb = new byte[oneb.length + 1];
            rb[0] = type;
            System.arraycopy(oneb, 0, rb, 1, oneb.length);
            if (!lowMemory) {
                recordStore.addRecord(rb, 0, rb.length);
            }
        }

        return fromUtf8(rb, 1, rb.length - 1);
    }

    /**
     * A null value writes nothing. Otherwise the first record with this tag is overwritten, or a
     * new record is added if none exists.
     */
    private void saveSetting(final byte type, String value) throws RecordStoreException {
        if (value == null) {
            return;
        }
        RecordEnumeration r = recordStore.enumerateRecords(new RecordFilter() {

            static {
                MultiME.classLoaded("b");
            }

            public final boolean matches(byte[] candidate) {
                if (candidate[0] == type) {
                    return true;
                }
                return false;
            }

            public static void staticClinitSuperClone() {
                MultiME.classLoaded("b");
            }

            public static void staticSuperCleaningRoutine() {
            }
        }, null, false);
        byte[] oneb = toUtf8(value);
        byte[] rb = new byte[oneb.length + 1];
        rb[0] = type;
        System.arraycopy(oneb, 0, rb, 1, oneb.length);
        if (r.numRecords() > 0) {
            recordStore.setRecord(r.nextRecordId(), rb, 0, rb.length);
        } else {
            recordStore.addRecord(rb, 0, rb.length);
        }
    }

    /**
     * writeUTF output begins with a 2-byte length, which fromUtf8 relies on. If writeUTF throws,
     * for example on text over 65535 encoded bytes, the raw default-charset bytes are used without
     * a length prefix.
     */
    private static byte[] toUtf8(String text) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream das = new DataOutputStream(bas);
        byte[] bytes;
        try {
            das.writeUTF(text);
            bytes = bas.toByteArray();
        } catch (Exception e) {
            bytes = text.getBytes();
        }
        return bytes;
    }

    /**
     * Reads one writeUTF string from the given range. If that fails, the whole range is decoded
     * with the platform default charset instead.
     */
    private static String fromUtf8(byte[] bytes, int offset, int length) {
        ByteArrayInputStream bas = new ByteArrayInputStream(bytes, offset, length);
        DataInputStream dis = new DataInputStream(bas);
        String text;
        try {
            text = dis.readUTF();
        } catch (Exception e) {
            text = new String(bytes, offset, length);
        }
        return text;
    }

    // Class-loading hooks used by the MultiME runtime.
    static {
        MultiME.classLoaded("NorveVo.NorveVo");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("NorveVo.NorveVo");
    }

    public static void staticSuperCleaningRoutine() {
    }

    /**
     * A progress Form whose worker thread downloads one URL, parses the reply according to the
     * outer state into pageCodes, pageLabels and image, then calls showScreen again. Cancel or
     * Back returns to cancelScreen and the targetState screen.
     */
    public final class ForecastLoader extends Form implements Runnable, CommandListener {

        public HttpConnection connection;
        public DataInputStream input;
        private String url;
        private StringItem statusItem;
        private Displayable successScreen;
        private Displayable cancelScreen;
        private int targetState;
        private boolean cancelled;
        public Thread worker;

        static {
            MultiME.classLoaded("a");
        }

        public ForecastLoader(String url, Displayable successScreen,
                Displayable cancelScreen, int targetState) {
            super(title);
            this.url = url;
            this.successScreen = successScreen;
            this.cancelScreen = cancelScreen;
            this.targetState = targetState;
            cancelled = false;
            // Cleared here so a cancel, which calls showScreen, runs the first pass again.
            applyMode = false;
            connection = null;
            input = null;
            statusItem = new StringItem(null, connectingText);
            append(statusItem);
            addCommand(cancelCommand);
            setCommandListener(this);
            // Shown before the worker starts, so its screen after a fast reply is not covered.
            display.setCurrent(this);
            worker = new Thread(this);
            worker.start();
        }

        /**
         * Closing the connection and stream unblocks the worker. The finally block always returns
         * to the fallback screen, whose first pass rebuilds, for example, the options menu for
         * target state 2.
         */
        public final void commandAction(Command com, Displayable disp) {
            if (MultiME.previewCommandAction(this, com, disp)) { return; }
            if (com == cancelCommand || com == backCommand) {
                cancelled = true;
                try {
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    if (input != null) {
                        input.close();
                        input = null;
                    }
                } catch (Exception e) {
                } finally {
                    worker = null;
                    display.setCurrent(cancelScreen);
                    showScreen(targetState);
                }
            }
        }

        /**
         * A reply is an int count followed by writeUTF strings. State 4 reads count strings. State
         * 9 reads count - 1 strings, then an int length and the image bytes. Every other state
         * reads count/2 code-and-label pairs.
         */
        public final void run() {
            try {
                connection = (HttpConnection) FakeConnector.open(url);
                int status = connection.getResponseCode();
                if (status != HttpConnection.HTTP_OK) {
                    throw new IOException(connectionFailureText);
                }
                input = connection.openDataInputStream();
                int count = input.readInt();
                if (count < 1) {
                    throw new IOException(connectionFailureText);
                }
                if (state == 4) {
                    pageCodes = readStrings(count);
                } else if (state == 9) {
                    image = null;
                    if (count < 2) {
                        throw new IOException(connectionFailureText);
                    }
                    pageCodes = readStrings(count - 1);
                    try {
                        int imageLength = input.readInt();
                        // At most 3000 image bytes are read. Any read or decode failure leaves no
                        // image but keeps the forecast text.
                        if (imageLength > 3000) {
                            imageLength = 3000;
                        }
                        byte[] imgBytes = new byte[imageLength];
                        input.readFully(imgBytes, 0, imageLength);
                        image = Image.createImage(imgBytes, 0, imgBytes.length);
                    } catch (Exception e) {
                        image = null;
                    }
                } else {
                    // Pairs need an even count: 6 strings give codes from positions 0, 2, 4 and
                    // labels from 1, 3, 5.
                    if (count < 2 || (count % 2) > 0) {
                        throw new IOException(connectionFailureText);
                    }
                    String[] pairs = readStrings(count);
                    pageCodes = new String[count / 2];
                    pageLabels = new String[count / 2];
                    for (int j = 0; j < count / 2; j++) {
                        pageCodes[j] = pairs[2 * j];
                        pageLabels[j] = pairs[2 * j + 1];
                    }
                }
                connection.close();
                input.close();
                // Set before showScreen so the same state takes its render path. That showScreen
                // call runs on this worker thread.
                applyMode = true;
                display.setCurrent(successScreen);
                worker = null;

                showScreen(state);
            } catch (Exception e) {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e2) {
                }
                // On failure the form shows the error and swaps Cancel for Back. The thread then
                // polls every 500 ms until the user leaves through commandAction.
                if (!cancelled) {
                    statusItem.setText(errorTitle + ": " + connectionFailureText);
                    removeCommand(cancelCommand);
                    addCommand(backCommand);
                    while (!cancelled) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e1) {
                        }
                    }
                }
            }
        }

        /**
         * Reads n writeUTF strings in order. A short reply throws an IOException, which run
         * handles.
         */
        private String[] readStrings(int n) throws IOException {
            Vector items = new Vector();
            for (int i = 0; i < n; i++) {
                items.addElement(input.readUTF());
            }
            String[] result = new String[items.size()];
            items.copyInto(result);
            return result;
        }

        public static void staticClinitSuperClone() {
            MultiME.classLoaded("a");
        }

        public static void staticSuperCleaningRoutine() {
        }
    }
}
