/*
 * Runnable that keeps a news id from its constructor and, when run, calls CNewsViewApp.openNews
 * with that id and false as the second argument.
 */
package PrileVex;

import multime.MultiME;

public final class OpenPictureRunnable
    implements Runnable
{

    static
    {
        MultiME.classLoaded("u");
    }

    public OpenPictureRunnable(CNewsViewApp app, long newsId)
    {
        id = newsId;
    }

    public final void run()
    {
        CNewsViewApp.openNews(id, false);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("u");
    }

    public static void staticSuperCleaningRoutine() {
    }

    private final long id;
}
