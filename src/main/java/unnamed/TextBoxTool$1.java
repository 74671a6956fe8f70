package unnamed;

import multime.MultiME;

public final class TextBoxTool$1
    implements Runnable
{

    static
    {
        MultiME.classLoaded("ah");
    }

    public TextBoxTool$1(String s, String s1)
    {
        text = s;
        skinUrl = s1;
    }

    /**
     * Passes the text and skinUrl captured at construction to TextBoxTool.load when run.
     */
    public final void run()
    {
        TextBoxTool.load(text, skinUrl);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ah");
    }

    public static void staticSuperCleaningRoutine() {
    }

    private final String text;
    private final String skinUrl;
}
