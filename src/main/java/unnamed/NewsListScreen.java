package unnamed;

import PrileVex.CNewsViewApp;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Класс, реализующий чтение списка новостей из удаленного источника
 */
public final class NewsListScreen implements CommandListener {

    static {
        MultiME.classLoaded("n");
    }

    /**
     * Команды - выбор и возврат
     */
    private static Command selectCommand = new Command(Messages.getMessage(3),
                                                       Command.OK, 3);
    private static Command confirmCommand = new Command(Messages.getMessage(19),
                                                        Command.SCREEN, 3);
    /** Вектор элементов */
    private static Vector entries = new Vector();

    /** Экранная форма */
    private static ListCanvas form;
    /**
     * All state is static: each new instance replaces form, display and app, and reset clears
     * them.
     */
    private static FakeDisplay display;
    private static Displayable returnTo;
    private static CNewsViewApp app;

    /** Строковый буфер и сопуствующие поля */
    private static StringBuffer buffer = new StringBuffer();
    /**
     * Host and entry of the last selection. reset keeps them so the detail request thread can
     * still read them.
     */
    private static String currentHost;
    private static String selectedEntry;

    /**
     * Конструктор
     */
    public NewsListScreen(CNewsViewApp app) {
        NewsListScreen.app = app;

        // Запоминаем дисплей
        display = FakeDisplay.getDisplay(app);
        // а теперь форму (список)
        form = new ListCanvas();
        form.setListTitle(Messages.getMessage(153));
        form.setMessage(Messages.getMessage(33) + "...");

        // Ставим команды - закрыть а, также, вернуться и отобрать текущее
        form.addCommand(CNewsViewApp.backCommand);
        form.addCommand(confirmCommand);
        form.addCommand(selectCommand);
        form.setCommandListener(this);

        // Запускаем загрузку списка
        loadListAsync(false);
    }

    /**
     * Поток для загрузки данных
     */
    private static void loadListAsync(boolean forceRefresh) {
        try {
            // Network I/O runs off the caller's thread. If the thread fails to start, the loading
            // message simply stays.
            Thread worker = new Thread(new ListLoader(forceRefresh));
            worker.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Функция запуска загрузки списка
     */
    private static synchronized final void fetchList() {
        try {
            // Чистим все, что есть
            entries.removeAllElements();
            form.clear();
            form.setMessage(
                    Messages.getMessage(33) + "...");
            // Repainted before the blocking load so the loading message shows meanwhile.
            form.repaint();
            // Загружаем список
            buffer.setLength(0);
            buffer.append("http://");
            buffer.append(CNewsViewApp.serverHost);
            buffer.append("/plist2.txt");
            byte[] listData = CNewsViewApp.cache.load(buffer.toString(), false);
            // On a parse failure the partial list is replaced by message 154; the finally block
            // repaints either way.
            if (!parseList(listData)) {
                form.clear();
                form.setMessage(
                        Messages.getMessage(154));
            }
        } catch (Throwable e) {
        } finally {
            form.repaint();
        }

    }

    /**
     * Функция парсинга списка новостей
     *
     * @param listData данные
     * @return есть ли выбранная запись в списке
     */
    private static final boolean parseList(byte[] listData) {
        try {
            if ((listData != null) && (listData.length > 2)) {
                // Перебираем всю входную последовательность
                int len = listData.length;
                char single;
                buffer.setLength(0);
                // The first two bytes are skipped. The rest is read as 16-bit chars, low byte
                // first, so i advances by two per char: bytes 0x23, 0x00 give '#'. An odd byte
                // count makes the last read overrun, and the method returns false.
                for (int i = 2; i < len; i += 1) {
                    // Собираем символ из двух байтов (младший байт первым)
                    single = (char) ((listData[i++] & 0xFF) + (listData[i] << 8));
                    // Text up to '#' is an entry's address, and text up to the next line break is
                    // the title shown in the list. Each shown line must follow exactly one address
                    // so that entries and list indexes stay aligned.
                    if (single == '#') {
                        // Символ '#' завершает адрес записи
                        entries.addElement(buffer.toString());
                        buffer.setLength(0);

                    } else if ((single == '\r') || (single == '\n')) {
                        // Empty lines, such as the \n after \r, add nothing to the list.
                        if (buffer.length() > 0) {
                            form.append(buffer.toString());
                        }
                        buffer.setLength(0);

                    } else {
                        buffer.append(single);
                    }
                }
                // Success is judged by form.selectedIndex, not by the number of entries.
                return (form.selectedIndex != -1);
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Вывод формы на экран
     *
     * @param previous предыдущий экран
     */
    public static void showScreen(Displayable previous) {
        // A null argument makes the currently shown screen the return target.
        returnTo = (previous == null)
                ? display.getCurrent()
                : previous;
        display.setCurrent(form);
    }

    /**
     * Сборка мусора
     */
    static private void reset() {
        // After this, showScreen cannot work until a new instance is built.
        display = null;
        form = null;
        app = null;
    }

    /**
     * Обработчик событий
     */
    public final void commandAction(Command commandReceived, Displayable currentForm) {
        // Предварительная обработка команды средой MultiME
        if (MultiME.previewCommandAction(this, commandReceived, currentForm)) {
            return;
        }

        // Если команда на выход - выходим
        if (commandReceived == CNewsViewApp.backCommand) {
            // A close command from any other screen is ignored.
            if (currentForm == form) {
                display.setCurrent(returnTo);
                reset();
            }
        } else if ((commandReceived == selectCommand)
                || (commandReceived == confirmCommand)
                || (commandReceived == ListCanvas.selectCommand)) {
            // Select, confirm and the list's own select command all open the current entry.
            openSelectedEntry();
        }
    }

    /**
     * Открытие выбранной записи
     */
    private final void openSelectedEntry() {
        if (form.selectedIndex != -1) {
            // Текущий хост - адрес ресурса с новостями
            currentHost = CNewsViewApp.serverHost;
            // строка URL отображаемого элемента
            selectedEntry = (String) entries.elementAt(form.selectedIndex);
            // Передаём выбранную запись приложению
            app.setFeed((String) entries.elementAt(form.selectedIndex));
            form.setMessage(
                    Messages.getMessage(33) + "...");
            form.clear();
            form.repaint();
            // Forces the loading message onto the screen before loadNews runs on this thread.
            form.serviceRepaints();
            app.loadNews();

            // Отправляем запрос о выборе в фоне
            launchDetailsThread();
            // the screen must be rebuilt before it can be shown again
            reset();
        }
    }

    /**
     * Нитевой поток, отправляющий запрос о выборе
     */
    private final void launchDetailsThread() {
        try {
            Thread worker = new Thread(new DetailsLoader(this));
            worker.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Отправка запроса о переходе на выбранную запись
     */
    private static synchronized final void requestDetails() {
        try {
            buffer.setLength(0);
            // Host and entry are URL-encoded as query values; the response is ignored.
            buffer.append("http://news.example/ufunc.aspx?op=1&afrom=");
            buffer.append(UrlEncoder.encode(currentHost));
            buffer.append("&ato=");
            buffer.append(UrlEncoder.encode(selectedEntry));
            CNewsViewApp.cache.load(buffer.toString(), false);
        } catch (Throwable e) {
        }
    }

    /**
     * Перечитывание списка новостей
     */
    public static void refreshList(boolean forceRefresh) {
        fetchList();
    }

    /**
     * Отправка запроса о выбранной записи
     */
    public static void fetchDetails() {
        requestDetails();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("n");
        // Rebuilds the commands and collections created by the field initializers. Messages must
        // be ready, because the command labels are read here.
        selectCommand = new Command(Messages.getMessage(3),
                                                       Command.OK, 3);
        confirmCommand = new Command(Messages.getMessage(19),
                                                     Command.SCREEN, 3);
        entries = new Vector();
        buffer = new StringBuffer();
    }


    public static void staticSuperCleaningRoutine() {
        selectCommand = null;
        confirmCommand = null;
        entries = null;
        form = null;
        display = null;
        returnTo = null;
        app = null;
        currentHost = null;
        selectedEntry = null;
    }

}
