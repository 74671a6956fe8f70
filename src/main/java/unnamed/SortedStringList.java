package unnamed;

import java.util.Vector;

import multime.MultiME;

/**
 * A Vector of Strings that insertSorted keeps in ascending order (String.compareTo).
 */
public final class SortedStringList extends Vector {

    static {
        MultiME.classLoaded("SortedStringList");
    }

    /**
     * Inserts s after every element that is not greater than it, so equal strings keep the order
     * they came in.
     */
    public final void insertSorted(String s) {
        int i = size();
        while (i > 0 && ((String) elementAt(i - 1)).compareTo(s) > 0) i--;
        insertElementAt(s, i);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("SortedStringList");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
