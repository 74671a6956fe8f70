/*
 * Runnable that re-reads the news list through NewsListScreen.refreshList on a worker thread,
 * carrying the refresh flag given at construction.
 */
package unnamed;

import multime.MultiME;

/**
 * Поток
 */
public final class ListLoader implements Runnable {

    static {
        MultiME.classLoaded("cx");
    }

    /** Признак перечитывания списка */
    private final boolean forceRefresh;

    /**
     * Конструктор
     */
    public ListLoader(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    /**
     * Функция запуска чтения списка
     */
    public final void run() {
        // Ends in fetchList, which is synchronized, so overlapping loaders take turns.
        NewsListScreen.refreshList(forceRefresh);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cx");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
