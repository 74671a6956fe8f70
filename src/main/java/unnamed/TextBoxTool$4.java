package unnamed;

import multime.MultiME;

public final class TextBoxTool$4
    implements Runnable
{

    static
    {
        MultiME.classLoaded("r");
    }

    public TextBoxTool$4(String s)
    {
        statusText = s;
    }

    /**
     * Passes the captured text to applyStatus, while TextBoxTool$3 calls showStatus.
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

    private final String statusText;
}
