/*
 * Callback that receives loaded data as a byte array together with a text value.
 */
package PrileVex;

public interface LoadCallback
{

    public abstract void onDataReceived(byte data[], String text);
}
