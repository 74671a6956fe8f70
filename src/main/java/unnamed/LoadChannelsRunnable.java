/*
 * Runs TvGuideScreen's channel-list download on whatever thread runs it; the screen argument is
 * not kept, since the work goes through static state.
 */
package unnamed;

import multime.MultiME;

public final class LoadChannelsRunnable implements Runnable {
    static {
        MultiME.classLoaded("cz");
    }

    public LoadChannelsRunnable(TvGuideScreen screen) {
    }

    public final void run() {
        TvGuideScreen.loadChannelsTask();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cz");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
