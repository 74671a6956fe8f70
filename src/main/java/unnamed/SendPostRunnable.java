package unnamed;

import multime.MultiME;

public final class SendPostRunnable
    implements Runnable
{

    static
    {
        MultiME.classLoaded("v");
    }

    public SendPostRunnable(PostsScreen screen)
    {
    }

    /**
     * Sends the post; the screen argument is not kept, because all the state it uses is
     * static.
     */
    public final void run()
    {
        PostsScreen.runSendPost();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("v");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
