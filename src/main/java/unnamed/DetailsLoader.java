/*
 * Runnable that calls NewsListScreen.fetchDetails when run, so a worker thread sends the selection
 * request; the constructor's screen argument is not kept.
 */
package unnamed;

import multime.MultiME;

/**
 * Поток, отправляющий запрос о выбранной новости
 */
public final class DetailsLoader implements Runnable {

    static {
        MultiME.classLoaded("ak");
    }

    /**
     * Конструктор
     */
    public DetailsLoader(NewsListScreen screen) {
    }

    /**
     * Функция запуска запроса
     */
    public final void run() {
        NewsListScreen.fetchDetails();
    }

    /**
     * Repeats the static initializer's MultiME registration when called.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ak");
    }

    public static void staticSuperCleaningRoutine() {
        
    }
}
