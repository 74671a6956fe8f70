/*
 * Runnable that keeps a news id from its constructor and, when run on a thread, passes that id to
 * CNewsViewApp.loadNews.
 */
package PrileVex;

import multime.MultiME;

public final class LoadNodeRunnable
    implements Runnable
{

    static
    {
        MultiME.classLoaded("an");
    }

    public LoadNodeRunnable(CNewsViewApp app, long newsId)
    {
        id = newsId;
    }

    public final void run()
    {
        CNewsViewApp.loadNews(id);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("an");
    }

    public static void staticSuperCleaningRoutine() {
    }

    private final long id;
}
