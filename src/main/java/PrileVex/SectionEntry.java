package PrileVex;

import multime.MultiME;

/**
 * One entry of a section. A level below CNewsViewApp.minLevel is drawn as already read.
 */
public final class SectionEntry
{

    static
    {
        MultiME.classLoaded("dc");
    }

    public int id;
    public byte level;
    public String title;

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dc");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
