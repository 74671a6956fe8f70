/*
 * Runnable whose run loads the current posts page through PostsScreen.runFetchNewsPage;
 * PostsScreen starts it on a new thread.
 */
package unnamed;

import multime.MultiME;

public final class FetchPostsRunnable
    implements Runnable
{

    static
    {
        MultiME.classLoaded("h");
    }

    public final void run()
    {
        PostsScreen.runFetchNewsPage();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("h");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
