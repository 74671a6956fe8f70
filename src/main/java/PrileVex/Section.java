package PrileVex;

import multime.MultiME;

/**
 * One section of the news browser, as NewsBrowserCanvas.load reads it from a GData op=2 reply.
 */
public final class Section
{

    static
    {
        MultiME.classLoaded("db");
    }

    public int id;
    /** 0 articles, 1 pictures, 2 sub-nodes, 3 posts. */
    public byte type;
    public int code;
    public String title;
    public SectionEntry[] entries;

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("db");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
