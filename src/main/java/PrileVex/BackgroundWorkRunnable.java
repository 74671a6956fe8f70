/*
 * Runnable that, when run on a thread, calls CNewsViewApp.runBackgroundWork; the app passed to the
 * constructor is not kept.
 */
package PrileVex;

import multime.MultiME;

public final class BackgroundWorkRunnable
    implements Runnable
{

    static
    {
        MultiME.classLoaded("da");
    }

    public BackgroundWorkRunnable(CNewsViewApp app)
    {
    }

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
