package PrileVex;

import javax.microedition.lcdui.Displayable;

public interface PageListener
{

    /**
     * Receives an action code; PostsScreen acts only on codes 2 and 3.
     */
    public abstract void onPageAction(int action, Displayable displayable);
}
