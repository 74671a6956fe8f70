package PrileVex;

import multime.MultiME;

public final class CNewsViewApp$5
    implements Runnable
{

    static
    {
        MultiME.classLoaded("ai");
    }

    public CNewsViewApp$5(CNewsViewApp app, CNewsViewApp$28 item)
    {
        task = item;
    }

    /**
     * Reads task.id only when run, so a null item fails here rather than at construction.
     */
    public final void run()
    {
        CNewsViewApp.openNews(task.id, true);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ai");
    }

    public static void staticSuperCleaningRoutine() {
    }

    private final CNewsViewApp$28 task;
}
