package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import multime.FakeDisplay;
import multime.MultiME;
import multime.io.FakeConnector;

import PrileVex.LoadCallback;

/**
 * Загрузчик таблицы строк по числовым ключам
 */
public final class RemoteListLoader implements Runnable, CommandListener {

    static {
        MultiME.classLoaded("d");
    }

    /** Строковые данные */
    public int[] keys;
    /**
     * keys[i] pairs with values[i]. Only the first count entries are valid, and both arrays are
     * null until a load succeeds.
     */
    public String[] values;
    public int count;

    /** Признак удачной загрузки */
    public boolean loaded;

    /** URL для загрузки */
    public String url;

    /** Поток соединения */
    public HttpConnection connection;
    public DataInputStream input;

    /** Внешний нитевый обработчик */
    public Thread worker;
    public LoadCallback callback;

    /** Экранные формы */
    public FakeDisplay display;
    public Form waitForm;
    public Displayable previous;

    /** Команда отмены */
    public Command cancelCommand;

    /**
     * Конструктор
     */
    public RemoteListLoader(String url, FakeDisplay display, LoadCallback callback) {
        this.url = url;
        this.display = display;
        this.loaded = false;
        this.callback = callback;
    }

    /**
     * Запуск загрузки
     * @param needWaiting нужно ли ождинание
     * @param previous предыдущий экран
     * @param formTitle заголовок ожидающей формы
     * @param waitMessage сообщение
     * @param cancelTitle заголовок кноки отмены
     */
    public final void fetch(boolean needWaiting,
                               Displayable previous,
                               String formTitle,
                               String waitMessage,
                               String cancelTitle) {
        // Reset before the worker starts, so a failed load leaves count 0 and loaded false rather
        // than the previous table.
        loaded = false;
        keys = null;
        values = null;
        count = 0;
        if (needWaiting) {
            this.previous = previous;

            // A fresh Command is created on each fetch; commandAction matches it by identity.
            cancelCommand = new Command(cancelTitle, Command.STOP, 1);
            waitForm = new Form(formTitle);
            display.setCurrent(waitForm);
            waitForm.addCommand(cancelCommand);
            waitForm.setCommandListener(this);

            if (waitMessage != null) {
                waitForm.append(waitMessage);
            }
        }
        worker = new Thread(this);
        worker.start();
        if (needWaiting) {
            try {
                // With a wait form, the caller blocks here until run ends, then the previous
                // screen returns. Without one, fetch returns at once and the result is ready only
                // once loaded turns true.
                worker.join();
            } catch (Exception e) {
            }
            display.setCurrent(previous);
            waitForm = null;
            cancelCommand = null;
        }
    }

    /**
     * Получение строкового значения по определенному ключу, с
     * дефолтным значением в случае отсутствия ключа.
     *
     * @param key ключ
     * @param value значение по умолчанию
     * @return строка
     */
    public final String getValueOr(int key, String value) {
        // count is set only after both arrays are filled, so checking it first keeps the scan off
        // null arrays after a failure.
        if (this.count == 0) {
            return value;
        }
        for (int i = 0; i < this.count; i++) {
            // This is a linear scan; with duplicate keys the first one wins.
            if (this.keys[i] == key) {
                return this.values[i];
            }
        }
        return value;
    }

    /**
     * Получение строкового значения по определенному ключу.
     *
     * @param key ключ
     * @return строка
     */
    public final String getValue(int key) {
        return getValueOr(key, null);
    }

    /**
     * Обработчик событий
     */
    public final void commandAction(Command com, Displayable disp) {
        // Предварительная обработка команды средой MultiME
        if (MultiME.previewCommandAction(this, com, disp)) {
            return;
        }
        // Отмена загрузки
        if (com == cancelCommand) {
            // Closing the connection and stream here makes a blocked read in run throw, which
            // sends run to its failure path.
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                if (input != null) {
                    input.close();
                    input = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Загрузка данных
     */
    public final void run() {
        try {
            // Открываем соединение и считываем данные
            connection = (HttpConnection) FakeConnector.open(url);
            int code = connection.getResponseCode();
            // В обнаружении кода отличного от HTTP OK - приходит исключение
            if (code != HttpConnection.HTTP_OK) {
                // Any status other than 200 goes to the failure path in the catch below.
                throw new IOException("");
            }
            input = connection.openDataInputStream();

            // Читаем данные в структуру
            int inputCount = input.readInt();
            // The header counts keys and values together, so it must be even and at least 2. For
            // example, 6 means 3 pairs, each an int key followed by a UTF string. Zero, odd and
            // negative counts are rejected.
            if ((inputCount >= 2) && ((inputCount % 2) <= 0)) {
                int pairCount = inputCount / 2;
                Vector keyList = new Vector();
                Vector valueList = new Vector();

                for (int i = 0; i < pairCount; i++) {
                    keyList.addElement(new Integer(input.readInt()));
                    valueList.addElement(input.readUTF());
                }
                values = new String[pairCount];
                keys = new int[pairCount];
                valueList.copyInto(values);
                for (int i = 0; i < pairCount; i++) {
                    keys[i] = ((Integer) keyList.elementAt(i)).intValue();
                }
                count = pairCount;
                loaded = true;
            } else {
                throw new IOException("");
            }
        } catch (Exception e) {
            // On any failure both arrays are dropped, and count stays 0 as set by fetch.
            keys = null;
            values = null;
        }
        // Чистим все ресурсы
        try {
            if (connection != null) {
                connection.close();
            }
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
        }
        // Cleared so that a finished worker is no longer referenced.
        worker = null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("d");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
