/*
 * Carries the decoded server reply to the display thread: TextBoxTool.load queues it through
 * callSerially after a download succeeds, and run puts the text in the box.
 */
package unnamed;

import multime.MultiME;

public final class TextBoxApplyRunnable
    implements Runnable
{

    static
    {
        MultiME.classLoaded("r");
    }

    public TextBoxApplyRunnable(String s)
    {
        statusText = s;
    }

    /**
     * Passes the captured text to applyStatus, while TextBoxAlertRunnable calls showStatus.
     */
    public final void run()
    {
        TextBoxTool.applyStatus(statusText);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("r");
    }

    public static void staticSuperCleaningRoutine() {
    }

    /**
     * Set once by the constructor and already decoded from UTF-8 by load.
     */
    private final String statusText;
}
