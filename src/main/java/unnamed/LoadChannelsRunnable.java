package unnamed;

import multime.MultiME;

public final class LoadChannelsRunnable implements Runnable {
    static {
        MultiME.classLoaded("cz");
    }

    /**
     * The screen argument is not kept; the task works on shared static state.
     */
    public LoadChannelsRunnable(SettingsScreen screen) {
    }

    /**
     * Runs the channel list download on this thread instead of the caller's.
     */
    public final void run() {
        SettingsScreen.loadChannelsTask();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cz");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
