package unnamed;

import PrileVex.CNewsViewApp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * The text tool of the post box: the server's ttool.aspx turns the box's text (Latin letters into
 * Cyrillic ones) and the box gets the reply. The download runs on its own thread
 * (TextBoxLoadRunnable); the result reaches the screen through display.callSerially:
 * TextBoxApplyRunnable puts the reply in the box, TextBoxAlertRunnable shows a failure over it.
 */
public final class TextBoxTool {

    static {
        MultiME.classLoaded("TextBoxTool");
    }

    /** The display and the box of the last open; the runnables act on these. */
    private static FakeDisplay display;
    private static TextBox textBox;

    public final void open(FakeDisplay disp, TextBox box) {
        display = disp;
        textBox = box;
        new Thread(new TextBoxLoadRunnable(box.getString(),
          "http://" + CNewsViewApp.serverHost + "/ttool.aspx?txt=")).start();
    }

    /**
     * Runs on the thread of TextBoxLoadRunnable: downloads url with the encoded text appended and
     * hands the UTF-8 reply, or message 39 when there is none, to the display thread.
     */
    public static void load(String text, String url) {
        byte[] reply = CNewsViewApp.cache.download(url + UrlEncoder.encode(text));
        if (reply != null)
            display.callSerially(
              new TextBoxApplyRunnable(StringUtil.decodeUtf8(reply, 0, reply.length)));
        else
            display.callSerially(new TextBoxAlertRunnable(Messages.getMessage(39)));
    }

    /** The box gets the text and is shown. */
    public static void applyStatus(String text) {
        textBox.setString(text);
        display.setCurrent(textBox);
    }

    /** The text is shown in an alert over the box. */
    public static void showStatus(String text) {
        display.setCurrent(new Alert(null, text, null, AlertType.ERROR), textBox);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TextBoxTool");
    }

    public static void staticSuperCleaningRoutine() {
        display = null;
        textBox = null;
    }
}
