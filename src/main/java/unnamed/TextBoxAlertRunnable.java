/*
 * Carries one message to the display thread: TextBoxTool.load queues it through callSerially when
 * the download gives no reply, and run shows it as an error alert over the box.
 */
package unnamed;

import multime.MultiME;

public final class TextBoxAlertRunnable
    implements Runnable
{

    static
    {
        MultiME.classLoaded("k");
    }

    public TextBoxAlertRunnable(String s)
    {
        statusText = s;
    }

    /**
     * Passes the captured text to showStatus, while TextBoxApplyRunnable calls applyStatus.
     */
    public final void run()
    {
        TextBoxTool.showStatus(statusText);
    }

    public static void staticClinitSuperClone() {
        // Repeats the static initializer's registration under the same name.
        MultiME.classLoaded("k");
    }

    public static void staticSuperCleaningRoutine() {
    }

    private final String statusText;
}
