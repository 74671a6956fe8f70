/*
 * Moves the download off the caller's thread: TextBoxTool.open runs it on a new Thread with the
 * box's text and the base url, and run downloads and queues the result.
 */
package unnamed;

import multime.MultiME;

public final class TextBoxLoadRunnable
    implements Runnable
{

    static
    {
        MultiME.classLoaded("ah");
    }

    public TextBoxLoadRunnable(String text, String url)
    {
        this.text = text;
        this.url = url;
    }

    /**
     * Passes the text and url captured at construction to TextBoxTool.load when run.
     */
    public final void run()
    {
        TextBoxTool.load(text, url);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ah");
    }

    public static void staticSuperCleaningRoutine() {
    }

    private final String text;
    /**
     * Ends with "txt=", so load appends the URL-encoded text directly to it.
     */
    private final String url;
}
