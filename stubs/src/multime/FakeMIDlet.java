/*
 * Stand-in for MultiME's MIDlet base class: a plain MIDlet, so that the host starts each of the
 * suite's MIDlets directly.
 */
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
}
