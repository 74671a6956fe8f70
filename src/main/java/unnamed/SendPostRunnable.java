package unnamed;

import multime.MultiME;

public final class SendPostRunnable
    implements Runnable
{

    static
    {
        MultiME.classLoaded("v");
    }

    public SendPostRunnable(NewsSearchController controller)
    {
    }

    /**
     * Sends the search; the controller argument is not kept, because all the state it uses is
     * static.
     */
    public final void run()
    {
        NewsSearchController.startSearch();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("v");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
