package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import multime.MultiME;

/**
 * Stores string settings in one RMS record. The table and store name are static, so all instances
 * share them, and the last one constructed decides which store is used.
 */
public final class SettingsStore {

    static {
        MultiME.classLoaded("f");
    }

    /** Таблица настроечных данных */
    private static Hashtable values;
    private static String storeName;
    private boolean deferSave;

    /**
     * Turning deferral off writes the table at once, so a batch of setValue calls costs one write.
     */
    public final void setDeferSave(boolean value) {
        deferSave = value;
        if (!deferSave) {
            flush();
        }
    }

    public SettingsStore(String name) {
        deferSave = false;

        storeName = name;
        try {
            // Считываем и открываем хранилище
            RecordStore store = MultiME.openRecordStore(storeName, true, "f");

            // Если запись о свойствах существует - читаем ее
            if (store.getNumRecords() > 0) {
                // Record 1 holds the whole table; flush writes there once any record exists.
                values = deserialize(store.getRecord(1));
            } else {
                values = new Hashtable();
            }

            // Закрываем хранилище
            store.closeRecordStore();
        } catch (Throwable e) {
            // Ошибки игнорируются
        }
    }

    /**
     * Определение размера хранилища
     *
     * @return размер
     */
    public static int getStoreSize() {
        int returnSize;

        try {
            // Читаем хранилище
            RecordStore store = MultiME.openRecordStore(storeName, true, "f");
            returnSize = store.getSize();

            // Закрываем хранилище
            store.closeRecordStore();
        } catch (Throwable e) {
            // -1 signals a failed open or size query.
            returnSize = -1;
        }
        return returnSize;
    }

    /**
     * Определение доступного размера хранилища
     *
     * @return размер
     */
    public static int getAvailableSize() {
        int returnSize;

        try {
            // Читаем хранилище
            RecordStore store = MultiME.openRecordStore(storeName, true, "f");
            returnSize = store.getSizeAvailable();

            // Закрываем хранилище
            store.closeRecordStore();
        } catch (Throwable e) {
            returnSize = -1;
        }
        return returnSize;
    }

    /**
     * Сохранение настроек
     */
    private synchronized void flush() {
        RecordStore store = null;
        try {
            // Открываем хранилище
            store = MultiME.openRecordStore(storeName, true, "f");
            byte[] serialized = serialize(values);

            // Добавляем или обновляем запись конфигурации
            if (store.getNumRecords() > 0) {
                // The whole table is rewritten each time. RMS gives the first added record ID 1,
                // which is the ID setRecord and the constructor use.
                store.setRecord(1, serialized, 0, serialized.length);
            } else {
                store.addRecord(serialized, 0, serialized.length);
            }

            // Закрываем хранилище
            store.closeRecordStore();
        } catch (Exception e) {
            // Ошибки игнорируются; a store left open is closed
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Сериализация таблицы настроек
     */
    private static byte[] serialize(Hashtable table) {
        ByteArrayOutputStream baOutStream = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baOutStream);

        try {
            // Layout: the entry count, then each key and value as UTF strings in the table's
            // enumeration order. Keys and values must be Strings.
            os.writeInt(table.size());
            Enumeration en = table.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                String value = (String) table.get(key);
                os.writeUTF(key);
                os.writeUTF(value);
            }
        } catch (Exception e) {
        }
        return baOutStream.toByteArray();
    }

    /**
     * Десериализация таблицы настроек
     */
    private static Hashtable deserialize(byte[] serialized) {
        Hashtable table = null;
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(serialized));

        try {
            // If the count cannot be read, the result is null. A later failure returns the entries
            // read so far.
            int length = is.readInt();
            table = new Hashtable(length);
            for (int i = 0; i < length; i++) {
                String key = is.readUTF();
                String value = is.readUTF();
                table.put(key, value);
            }
        } catch (Exception e) {
        }
        return table;
    }

    /**
     * Установка значения и его сохранение
     *
     * @param key ключ
     * @param newValue значение
     */
    public final void setValue(String key, String newValue) {
        // values is null until a constructor has read the store successfully.
        values.put(key, newValue);
        if (!deferSave) {
            flush();
        }
    }

    /**
     * Читаение значения с дефолтным значением и возвращением
     * дефолтного значения в случае отсутствия
     *
     * @param key ключ
     * @param defaultValue значение по умочанию
     * @return строку, либо дефолтное значение
     */
    public static String getValue(String key, String defaultValue) {
        // Static, but it depends on values having been set by a constructor.
        if (values.containsKey(key)) {
            return (String) values.get(key);
        } else {
            return defaultValue;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("f");
    }

    public static void staticSuperCleaningRoutine() {
        // After this, getValue and setValue throw until a new instance reloads the table.
        storeName = null;
        values = null;
    }
}
