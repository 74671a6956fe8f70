package PrileVex;

import multime.MultiME;

public final class CNewsViewApp$31
    implements Runnable
{

    static
    {
        MultiME.classLoaded("da");
    }

    public CNewsViewApp$31(CNewsViewApp app)
    {
    }

    /**
     * Hands off to CNewsViewApp.runBackgroundWork; the constructor's app argument is not kept.
     */
    public final void run()
    {
        CNewsViewApp.runBackgroundWork();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("da");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
