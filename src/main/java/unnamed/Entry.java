/*
 * Plain holder of an int id, a name and a value in public fields, which callers may change after
 * construction.
 */
package unnamed;

import multime.MultiME;

public final class Entry
{

    public Entry(int id, String name, String value, String extra)
    {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public static void staticClinitSuperClone() {
		MultiME.classLoaded("ao");
	}

	public static void staticSuperCleaningRoutine() {
	}

	static {
		MultiME.classLoaded("ao");
	}

    public int id;
    public String name;
    public String value;
}
