/*
 * Stand-in for MultiME's key interface: the canvas methods that MultiME's global key handlers
 * call.
 */
package multime.misc;

public interface PublicKeys {

    void __keyPressed(int key);

    void __keyRepeated(int key);

    void __keyReleased(int key);
}
