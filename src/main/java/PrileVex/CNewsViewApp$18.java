package PrileVex;

public interface CNewsViewApp$18
{

    /**
     * Receives a payload as raw bytes together with a text string.
     */
    public abstract void onDataReceived(byte data[], String text);
}
