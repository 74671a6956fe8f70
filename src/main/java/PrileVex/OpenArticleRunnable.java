package PrileVex;

import multime.MultiME;

public final class OpenArticleRunnable
    implements Runnable
{

    static
    {
        MultiME.classLoaded("ai");
    }

    public OpenArticleRunnable(CNewsViewApp app, SectionEntry item)
    {
        entry = item;
    }

    /**
     * Reads entry.id only when run, so a null item fails here rather than at construction.
     */
    public final void run()
    {
        CNewsViewApp.openNews(entry.id, true);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ai");
    }

    public static void staticSuperCleaningRoutine() {
    }

    private final SectionEntry entry;
}
