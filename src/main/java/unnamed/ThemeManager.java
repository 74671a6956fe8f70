/*
 * Keeps the current theme number in one static field and maps a theme and a colour slot to an int
 * colour value. setTheme stores the number and then calls each canvas class's colour loader, and
 * applyFontSize passes one size level on to the same five canvas classes. getThemeNames gives the
 * five display names from Messages.
 */
package unnamed;

import multime.MultiME;

public final class ThemeManager
{

    public static int getTheme()
    {
        return theme;
    }

    /**
     * The theme is stored before the canvas loaders run, so any of them that reads it through
     * getTheme or getThemeColor sees the new value. No range check is made; any int is accepted.
     */
    public static void setTheme(int thm)
    {
        theme = thm;
        NewsTextCanvas.loadColors();
        TwoLineListCanvas.loadColors();
        ListCanvas.initColors();
        NewsBrowserCanvas.loadThemeColors();
        ImageCanvas.initColors();
    }

    public static void applyFontSize(int lev)
    {
        // The level is only forwarded to the five canvas classes and is not kept here.
        NewsBrowserCanvas.setFontSize(lev);
        ListCanvas.setFontSize(lev);
        TwoLineListCanvas.setFontSize(lev);
        NewsTextCanvas.setFontSize(lev);
        ImageCanvas.setFontSize(lev);
    }

    public static String[] getThemeNames()
    {
        // A fresh array is built on each call, so callers may change it.
        String ret[] = new String[5];
        ret[0] = Messages.getMessage(23);
        ret[1] = Messages.getMessage(107);
        ret[2] = Messages.getMessage(56);
        ret[3] = Messages.getMessage(32);
        ret[4] = Messages.getMessage(130);
        return ret;
    }

    public static int getThemeColor(int color)
    {
        // Themes 1 to 4 have their own tables, and every other value, including the 0 left by
        // staticSuperCleaningRoutine, uses the default table. Slots 1 to 15 are mapped and any
        // other slot gives 0: theme 3 slot 2 gives 52224, theme 7 slot 2 uses the default table
        // and gives 661635, and theme 2 slot 16 gives 0.
        switch(theme)
        {
        default:
            switch(color)
            {
            case 1:
                return 0xffffff;

            case 2:
                return 661635;

            case 3:
                return 21733;

            case 4:
                return 0xffffff;

            case 5:
                return 21733;

            case 6:
                return 0;

            case 7:
                return 15855586;

            case 8:
                return 10337259;

            case 9:
                return 21733;

            case 10:
                // Slot 10 returns 0x880000 in all five tables, so it does not change with the
                // theme.
                return 0x880000;

            case 11:
                return 21733;

            case 12:
                return 15855586;

            case 13:
                return 21733;

            case 14:
                return 7108029;

            case 15:
                return 8235504;
            }
            // Reached only for a slot outside 1 to 15, and control falls through to the final
            // return 0.
            break;

        case 4:
            switch(color)
            {
            case 1:
                return 15526360;

            case 2:
                return 0;

            case 3:
                return 13030050;

            case 4:
                return 4740968;

            case 5:
                return 9150825;

            case 6:
                return 13030050;

            case 7:
                return 13030050;

            case 8:
                return 9150825;

            case 9:
                return 13030050;

            case 10:
                return 0x880000;

            case 11:
                return 4740968;

            case 12:
                return 0xffffff;

            case 13:
                return 9674864;

            case 14:
                return 10919540;

            case 15:
                return 14672851;
            }
            break;

        case 3:
            switch(color)
            {
            case 1:
                return 0;

            case 2:
                return 52224;

            case 3:
                return 32768;

            case 4:
                return 0xffffff;

            case 5:
                return 65280;

            case 6:
                return 34816;

            case 7:
                return 13056;

            case 8:
                return 52224;

            case 9:
                return 32768;

            case 10:
                return 0x880000;

            case 11:
                return 65280;

            case 12:
                return 0;

            case 13:
                return 52224;

            case 14:
                return 26112;

            case 15:
                return 26112;
            }
            break;

        case 2:
            switch(color)
            {
            case 1:
                return 0;

            case 2:
                return 0xffffff;

            case 3:
                return 8947848;

            case 4:
                return 12303291;

            case 5:
                return 0;

            case 6:
                return 6710886;

            case 7:
                return 3355443;

            case 8:
                return 11184810;

            case 9:
                return 8947848;

            case 10:
                return 0x880000;

            case 11:
                return 12303291;

            case 12:
                return 0;

            case 13:
                return 0xffffff;

            case 14:
                return 6710886;

            case 15:
                return 6710886;
            }
            break;

        case 1:
            switch(color)
            {
            case 1:
                return 15790581;

            case 2:
                return 0;

            case 3:
                return 4536114;

            case 4:
                return 0xffffff;

            case 5:
                return 13091537;

            case 6:
                return 0;

            case 7:
                return 15790581;

            case 8:
                return 13091537;

            case 9:
                return 4536114;

            case 10:
                return 0x880000;

            case 11:
                return 4536114;

            case 12:
                return 13091537;

            case 13:
                return 4536114;

            case 14:
                return 6710886;

            case 15:
                return 8618122;
            }
            break;
        }
        return 0;
    }

    /**
     * Starts at 1 from the static initializer; apart from setTheme, only the two reset routines
     * change it.
     */
    private static int theme;

    static 
    {
        MultiME.classLoaded("ap");
        theme = 1;
    }

	public static void staticClinitSuperClone() {
		// Repeats the static initializer, setting theme back to 1 without reloading any canvas
		// colours.
		MultiME.classLoaded("ap");
		theme = 1;
	}

	public static void staticSuperCleaningRoutine() {
		// Sets theme to 0 rather than 1, which getThemeColor treats as the default table; no
		// canvas colours are reloaded.
		theme = 0;
	}
}
