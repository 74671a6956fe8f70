/*
 * Drives the weather MIDlet end to end in MicroEmulator through its screens, answered by the stub
 * server. Each test starts on a phone whose record stores have been wiped, dismisses the start
 * notice and then moves through options, region lists and the city picker. The start, restart and
 * addCities helpers share the phone field that PhoneTest stops afterwards. restart checks that the
 * MIDlet has stopped before it starts a new one, so anything still present afterwards came from
 * the record stores. Expected texts are whatever the stub server answers for each city and unit.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The weather MIDlet's jobs, driven in MicroEmulator against the stub server. */
public class WeatherTest extends PhoneTest {

    /** Starts the MIDlet and waits for the list behind the start notice. */
    private String start(String title) throws Exception {
        phone = Phone.start("NorveVo.NorveVo_2");
        phone.waitFor(Alert.class, null);
        phone.dismiss();
        return Phone.text(phone.waitFor(List.class, title));
    }

    private String restart(String title) throws Exception {
        // The exit command follows the language: "Ende" when the list title is the German
        // "Wettervorhersage", otherwise "Exit".
        phone.command(title.equals("Wettervorhersage") ? "Ende" : "Exit");
        assertFalse(phone.running());
        return start(title);
    }

    /** Options > Cities > the regions down to the city picker, where the cities are ticked. */
    private void addCities(String[] path, String[] cities) throws Exception {
        // The title comes first in the screen text, so a position greater than 0 means "Cities"
        // appears among the items and the English label is used; otherwise the German one is.
        phone.select(Phone.text(phone.current()).indexOf("Cities") > 0 ? "Cities" : "Städte");
        for (int i = 0; i < path.length; i++) {
            phone.waitFor(List.class, path[i]);
            phone.select(path[i]);
        }
        // Waiting for the first city to be named means the picker has loaded before any boxes are
        // ticked.
        phone.waitFor(List.class, cities[0]);
        phone.tick(cities);
        phone.command("Done");
    }

    @Test
    public void startShowsNoticeWithUpdateAndOpensOptions() throws Exception {
        phone = Phone.start("NorveVo.NorveVo_2");
        String notice = Phone.text(phone.waitFor(Alert.class, "Welcome"));
        // The update line must come after the start of the notice, not at position 0.
        assertTrue(notice, notice.indexOf("Version 1.3 is out") > 0);
        phone.dismiss();
        String options = Phone.text(phone.waitFor(List.class, "Cities"));
        // This list is checked before any city is stored, and it has no delete entry; the German
        // list further down, with a city stored, has one.
        assertEquals("Weather Forecast\nCities\nUnits\nLanguage", options);
    }

    @Test
    public void citiesAddedThroughTwoSubRegionLevelsStayAfterRestart() throws Exception {
        start("Cities");
        addCities(new String[] {"Europe", "France", "North France"},
                new String[] {"Paris", "Lille"});
        assertEquals("Weather Forecast\nParis\nLille",
                Phone.text(phone.waitFor(List.class, "Lille")));
        // The host enumerates records in an order of its own: the cities stay, not their order.
        String again = restart("Lille");
        assertTrue(again, again.equals("Weather Forecast\nParis\nLille")
                || again.equals("Weather Forecast\nLille\nParis"));
    }

    @Test
    public void forecastShowsLinesAndPicture() throws Exception {
        start("Cities");
        addCities(new String[] {"Europe", "Germany"}, new String[] {"Berlin"});
        phone.waitFor(List.class, "Berlin");
        phone.select("Berlin");
        Form forecast = (Form) phone.waitFor(Form.class, "Tomorrow");
        assertEquals("Berlin\n\nToday: +12C, sunny\nTomorrow: +9C, rain", Phone.text(forecast));
        // Item 0 of the forecast form must be an image item holding a picture.
        assertNotNull(((ImageItem) forecast.get(0)).getImage());
        phone.command("Back");
        phone.waitFor(List.class, "Berlin");
    }

    @Test
    public void englishUnitsBringTheForecastInFahrenheit() throws Exception {
        start("Cities");
        addCities(new String[] {"America", "USA"}, new String[] {"New York"});
        phone.waitFor(List.class, "New York");
        phone.command("Opt");
        phone.waitFor(List.class, "Units");
        phone.select("Units");
        phone.waitFor(List.class, "English, F");
        phone.select("English, F");
        // After a unit is chosen, the options list (with "Units") shows again; Back then leads to
        // the city list.
        phone.waitFor(List.class, "Units");
        phone.command("Back");
        phone.waitFor(List.class, "New York");
        phone.select("New York");
        assertTrue(Phone.text(phone.waitFor(Form.class, "Tomorrow"))
                .endsWith("Today: +27F, cloudy\nTomorrow: +32F, sunny"));
    }

    @Test
    public void deletedCityIsGoneAlsoAfterRestart() throws Exception {
        start("Cities");
        addCities(new String[] {"Europe", "Germany"}, new String[] {"Berlin", "Hamburg"});
        List cities = (List) phone.waitFor(List.class, "Hamburg");
        // Delete acts on the selected city, so selecting index 0 removes Berlin and leaves
        // Hamburg.
        cities.setSelectedIndex(0, true);
        phone.command("Opt");
        phone.waitFor(List.class, "Delete");
        phone.select("Delete");
        assertEquals("Weather Forecast\nHamburg", Phone.text(phone.waitFor(List.class, "Hamburg")));
        assertEquals("Weather Forecast\nHamburg", restart("Hamburg"));
    }

    @Test
    public void languageChangesLabelsAndCityNamesAndStays() throws Exception {
        start("Cities");
        addCities(new String[] {"Europe", "Germany"}, new String[] {"Munich"});
        phone.waitFor(List.class, "Munich");
        phone.command("Opt");
        phone.waitFor(List.class, "Language");
        phone.select("Language");
        phone.waitFor(List.class, "Deutsch");
        phone.select("Deutsch");
        // The change of language translates the stored city name as well as the labels.
        assertEquals("Wettervorhersage\nMünchen", Phone.text(phone.waitFor(List.class, "München")));
        assertEquals("Wettervorhersage\nMünchen", restart("Wettervorhersage"));
        phone.command("Opt");
        assertEquals("Wettervorhersage\nStädte\nEinheiten\nLöschen\nSprache",
                Phone.text(phone.waitFor(List.class, "Sprache")));
    }

    @Test
    public void cancelledAndFailedDownloadsReturnToOptions() throws Exception {
        start("Cities");
        Phone.stopServer();
        // With the stub server stopped, a socket on the same port that never answers keeps the
        // download on "Connecting..." long enough to cancel it.
        ServerSocket silent = new ServerSocket(Phone.PORT);
        try {
            phone.select("Cities");
            phone.waitFor(Form.class, "Connecting...");
            phone.command("Cancel");
            phone.waitFor(List.class, "Units");
        } finally {
            silent.close();
        }
        // The silent socket is closed by now, so nothing listens on the port and this attempt
        // fails, showing the error form.
        phone.select("Cities");
        String error = Phone.text(phone.waitFor(Form.class, "Error: Connection failure!"));
        assertEquals("Weather Forecast\nError: Connection failure!", error);
        phone.command("Back");
        phone.waitFor(List.class, "Units");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start("Cities");
        phone.command("Exit");
        // The MIDlet must no longer be running right after the command, with no wait in between.
        assertFalse(phone.running());
    }
}
