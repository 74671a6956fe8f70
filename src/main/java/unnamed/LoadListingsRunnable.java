/*
 * Runs TvGuideScreen's listings download on whatever thread runs it; the screen argument is not
 * kept, since the work reaches the screen through static state.
 */
package unnamed;

import multime.MultiME;

public final class LoadListingsRunnable implements Runnable {
    static {
        MultiME.classLoaded("bt");
    }

    public LoadListingsRunnable(TvGuideScreen screen) {
    }

    public final void run() {
        TvGuideScreen.loadListingsTask();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bt");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
