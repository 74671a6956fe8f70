package unnamed;

import multime.MultiME;

public final class TextBoxTool$3
    implements Runnable
{

    static
    {
        MultiME.classLoaded("k");
    }

    public TextBoxTool$3(String s)
    {
        statusText = s;
    }

    /**
     * Passes the captured text to showStatus, while TextBoxTool$4 calls applyStatus.
     */
    public final void run()
    {
        TextBoxTool.showStatus(statusText);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("k");
    }

    public static void staticSuperCleaningRoutine() {
    }

    private final String statusText;
}
