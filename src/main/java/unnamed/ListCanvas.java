/*
 * Shows a titled, single-selection list of text lines, or a wrapped message when the list is
 * empty, with a gradient header, row truncation with "...", and a vertical scrollbar. Items and
 * their type bytes are kept in two parallel vectors; paint keeps the selected row visible by
 * adjusting topIndex and records how many rows fit in pageSize, which the page keys then use. Key
 * events pass through MultiME's global handlers into the double-underscore methods; holding # for
 * over 900 ms toggles the shared CNewsViewApp.keysLocked flag. A short press of 0 calls
 * CNewsViewApp.keyZeroPressed and a long one calls keyZeroHeld. FIRE sends selectCommand to the
 * command listener, and moves notify the page listener.
 */
package unnamed;

import PrileVex.CNewsViewApp;
import PrileVex.PageListener;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.misc.PublicKeys;

public final class ListCanvas extends Canvas implements PublicKeys {

    static {
        MultiME.classLoaded("cn");
    }

    /**
     * Built-in defaults shared by all lists; initColors replaces them with theme colours and
     * staticClinitSuperClone restores these exact values.
     */
    private static int bgColor = 0xffffff,
            textColor = 0x000000,
            dimTextColor = 0x333333,  // dark gray
            titleColor = 0x000000,
            selectedBgColor = 0x0000ff,
            selectedTextColor = 0xffffff,
            selectedDimTextColor = 0xcccccc, // light gray
            scrollTrackColor = 0x88aaff,
            scrollThumbColor = 0x446688,
            scrollBorderColor = 0x446688,
            borderColor = 0x446688,
            headerColorA = 0x88aaff,
            headerColorB = 0x000000;
    /**
     * boldFont sizes and draws the title bar, plainFont the rows; setFontSize replaces both
     * together.
     */
    private static Font boldFont = Font.getFont(Font.FACE_SYSTEM,
              Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            plainFont = Font.getFont(Font.FACE_SYSTEM,
              Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * One shared command object, passed to the listener whenever FIRE is pressed on a selection.
     */
    public static Command selectCommand = new Command(Messages.getMessage(19),
      Command.SCREEN, 2);
    /**
     * Kept here as well as in the superclass so handleKey can call commandAction directly; set
     * only through setCommandListener.
     */
    private CommandListener commandListener = null;
    private String message, title;
    /**
     * Told about every selection move with action code 1.
     */
    private PageListener listener;

    /**
     * Reused by paint for every title and row to build the possibly shortened text.
     */
    public StringBuffer textBuffer = new StringBuffer();

    /**
     * items and itemTypes stay the same length: appendItem adds to both and clear empties both, so
     * index i in one matches index i in the other.
     */
    public Vector items = new Vector();
    public Vector itemTypes = new Vector();
    /**
     * -1 only while the list is empty; the first appended item makes it 0.
     */
    public int selectedIndex = -1;

    /**
     * topIndex is the first row drawn; pageSize is the number of rows that fit in the last paint,
     * so paging before the first paint moves by 0.
     */
    private int topIndex = 0,
            pageSize=0;

    /**
     * Press timestamps used to tell a hold of over 900 ms from a short press; 0 means no pending
     * press.
     */
    private long poundPressTime = 0, zeroPressTime = 0;

    public final void showNotify() {
        super.showNotify();
        try {
            setFullScreenMode(CNewsViewApp.fullScreen);
        } catch (Throwable t) {
        }
    }

    public final void setMessage(String m) {
        message = StringUtil.unescapeNewlines(m);
        repaint();
    }

    public final void setListTitle(String t) {
        title = StringUtil.unescapeNewlines(t);
        repaint();
    }

    public final void setSelectedIndex(int n) {
        // Out-of-range indexes are ignored and leave the selection unchanged.
        if (n > -1 && n < items.size()) {
            selectedIndex = n;
            repaint();
        }
    }

    public final int getItemCount() {
        return items.size();
    }

    public final String getSelectedItem() {
        if (selectedIndex >= 0 && selectedIndex <
          items.size()) return (String) items.elementAt(selectedIndex);
        else return null;
    }

    public final void clear() {
        // topIndex is left as is; paint pulls it back to the selection once items exist again.
        items.setSize(0);
        itemTypes.setSize(0);
        selectedIndex = -1;
    }

    /** Adds one line with the default item type
     * @param item the text of the line
     */
    public final void append(String item) {
        appendItem(item, CNewsViewApp.defaultItemType);
    }

    /** Adds one line to the list
     * @param item the text of the line
     * @param itemType the item type; types below the default one are drawn dimmed
     */
    public final void appendItem(String item, byte itemType) {
        // Stored with newline escapes expanded, so getSelectedItem returns the expanded text.
        items.addElement(StringUtil.unescapeNewlines(item));
        itemTypes.addElement(new Byte(itemType));
        if (selectedIndex == -1) selectedIndex = 0;
    }

    public static void setFontSize(int size) {
        // 0 gives small fonts, 1 medium, any other value large, with bold and plain always the
        // same size.
        switch (size) {
            case 0: boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); break;
            case 1: boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); break;
            default: boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
    }

    public static void initColors() {
        bgColor = ThemeManager.getThemeColor(1);
        textColor = ThemeManager.getThemeColor(2);
        dimTextColor = ThemeManager.getThemeColor(14);
        titleColor = ThemeManager.getThemeColor(4);
        selectedBgColor = ThemeManager.getThemeColor(13);
        selectedTextColor = ThemeManager.getThemeColor(12);
        selectedDimTextColor = ThemeManager.getThemeColor(15);
        scrollTrackColor = ThemeManager.getThemeColor(7);
        scrollThumbColor = ThemeManager.getThemeColor(8);
        scrollBorderColor = ThemeManager.getThemeColor(9);
        borderColor = ThemeManager.getThemeColor(3);
        headerColorA = ThemeManager.getThemeColor(5);
        headerColorB = ThemeManager.getThemeColor(6);
    }

    public final void paint(Graphics g) {
        try {
            int cw = getWidth(), ch = getHeight(),
                y = 2 + boldFont.getHeight() + 2, // border+header+gap
                ri;
            int delta = 2 + plainFont.getHeight(); // gap + font height

            g.setColor(bgColor);
            g.fillRect(0, 0, cw, ch);

            g.setColor(borderColor);
            g.drawRect(0, 0, cw - 1, ch - 1); // overall border
            // gradient background of the title bar
            Image gradient = ImageFactory.createGradient(cw, boldFont.getHeight() + 4,
              headerColorA, headerColorB);
            g.drawImage(gradient, 0, 0, Graphics.TOP | Graphics.LEFT);

            // title
            if (title != null) {
                g.setFont(boldFont);
                g.setColor(titleColor);
                // A positive language version draws the title right-aligned 2 px from the right
                // edge.
                boolean rightToLeft = (Messages.langVersion > 0);

                textBuffer.setLength(0);
                textBuffer.append(title);

                // If the title plus 4 px of margin is too wide, characters are dropped from the
                // end until it fits in the width less the width of "..." and 4 px, then "..." is
                // appended.
                if (boldFont.stringWidth(textBuffer.toString()) + 4 > cw) {
                    ri = cw - boldFont.stringWidth("...") - 4;
                    while (boldFont.stringWidth(textBuffer.toString()) > ri)
                        textBuffer.setLength(textBuffer.length() - 1);
                    textBuffer.append("...");
                }
                if (rightToLeft)
                    g.drawString(textBuffer.toString(), cw - 2, 2,
                      Graphics.TOP | Graphics.RIGHT);
                else
                    g.drawString(textBuffer.toString(), 2, 2,
                      Graphics.TOP | Graphics.LEFT);
            }

            // Rows that fit are the space below the header divided by row height; with ch = 200, y
            // = 20 and delta = 14 that is 12 rows, so a 13th item brings the scrollbar.
            boolean hasVScroll = ((ch - y) / delta < items.size());

            g.setFont(plainFont);
            g.setColor(textColor);
            // While keys are locked no rows are drawn; the lock message is shown instead.
            if (items.size() > 0 && ! CNewsViewApp.keysLocked) {
                int xdelta = 2;
                    // Keeps the selection visible: with 12 rows, topIndex 0 and selectedIndex 15,
                    // 15 - 0 + 1 = 16 > 12, so topIndex becomes 15 - 12 + 1 = 4 and the selection
                    // is the last visible row.
                    if (topIndex > selectedIndex) topIndex = selectedIndex;
                    else if (selectedIndex - topIndex + 1 >
                      (ch - y) / (plainFont.getHeight() + 2))
                        topIndex = selectedIndex - (ch - y) /
                          (plainFont.getHeight() + 2) + 1;

                    int len = items.size();
                    pageSize = 0;
                    for (int i = topIndex; i < len; i++) {
                        // Text moves 6 px in rather than 2 when the scrollbar is shown, leaving
                        // room for its 4 px track.
                        xdelta = hasVScroll ? 6 : 2;

                        textBuffer.setLength(0);
                        textBuffer.append((String) items.elementAt(i));
                        byte itemType = ((Byte) itemTypes.elementAt(i)).byteValue();

                        // Rows are shortened as the title is, but with 2 px plus the indent as
                        // margin.
                        if (plainFont.stringWidth(textBuffer.toString()) + 2 + xdelta > cw) {
                            ri = cw - plainFont.stringWidth("...") - 2 - xdelta;
                            while (plainFont.stringWidth(textBuffer.toString()) > ri)
                                textBuffer.setLength(textBuffer.length() - 1);
                            textBuffer.append("...");
                        }

                        // draw the item:
                        if (i == selectedIndex) {
                            g.setColor(selectedBgColor);
                            g.fillRect(0, y, cw, plainFont.getHeight() + 2);
                            // Types below CNewsViewApp.defaultItemType use the dim colour, on both
                            // selected and plain rows.
                            if (itemType < CNewsViewApp.defaultItemType) g.setColor(selectedDimTextColor);
                            else g.setColor(selectedTextColor);
                        } else {
                            if (itemType < CNewsViewApp.defaultItemType) g.setColor(dimTextColor);
                            else g.setColor(textColor);
                        }

                        // Same language rule as the title: right-aligned rows for a positive
                        // language version.
                        if (Messages.langVersion > 0)
                            g.drawString(textBuffer.toString(), cw -
                              xdelta, y + 1, Graphics.TOP | Graphics.RIGHT);
                        else g.drawString(textBuffer.toString(), xdelta,
                              y + 1, Graphics.TOP | Graphics.LEFT);

                        y += delta; // increase y
                        // pageSize counts only rows after which the next row still starts on
                        // screen, so a partly visible last row is not counted.
                        if (y > ch) break;  // break if out of screen
                        else pageSize++;
                    }

                // draw scrollbar
                if (hasVScroll) {
                    y = boldFont.getHeight() + 4;
                    g.setColor(scrollTrackColor); // scrollbar track
                    g.fillRect(cw - 4, y, 4, ch - y);
                    g.setColor(scrollBorderColor); // scrollbar border
                    g.drawRect(cw - 4, y, 3, ch - y - 1);
                    g.setColor(scrollThumbColor); // scrollbar thumb
                    // Thumb position and length scale the track by topIndex and by rows per page:
                    // track 180 px, 12 rows, 48 items and topIndex 12 give a start 180 * 12 / 48 =
                    // 45 px below the header and a length of 180 * 12 / 48 = 45 px.
                    g.fillRect(cw - 4, y + (ch - y) * topIndex / items.size(),
                      4, ((ch - y) * ((ch - y) / (plainFont.getHeight() + 2))) /
                      items.size());
                    g.setColor(scrollBorderColor);
                    g.drawRect(cw - 4, y + (ch - y) * topIndex / items.size(),
                      3, ((ch - y) * ((ch - y) / (plainFont.getHeight() + 2))) /
                      items.size() - 1);
                }
            } else if (message != null && ! CNewsViewApp.keysLocked)
                StringUtil.drawWrappedText(g, 2, y, cw - 2, ch - y, message.toCharArray(),
                  plainFont);
            else if (CNewsViewApp.keysLocked)
                StringUtil.drawWrappedText(g, 2, y, cw - 2, ch - y, Messages.getMessage(
                  144).toCharArray(), plainFont);
        } catch (Throwable th) {
            // Paint errors are printed and swallowed, so the rest of that frame is not drawn.
            MultiME.out.println("Exception in CList.Paint: " + th.getMessage());
        }
    }

    public void keyPressed(int kc) { MultiME.globalKeyPressed(this, kc); }
    public void __keyPressed(int kc) {
        // # is timed before the lock check, so the list can still be unlocked while locked.
        if (kc == KEY_POUND) {
            poundPressTime = System.currentTimeMillis(); return;
        }
        if (CNewsViewApp.keysLocked) return;
        // Key 0 does nothing on press; repeat or release decides between a short press and a hold.
        if (kc == KEY_NUM0) {
            zeroPressTime = System.currentTimeMillis();
            return;
        }
        handleKey(kc);
    }

    public void keyRepeated(int kc) {
        MultiME.globalKeyRepeated(this, kc);
    }
    public void __keyRepeated(int kc) {
        if (kc == KEY_POUND) {
            // A hold of over 900 ms toggles the lock once; clearing the timestamp stops later
            // repeats and the release from toggling it back.
            if (poundPressTime != 0 &&
              System.currentTimeMillis() - poundPressTime > 900) {
                poundPressTime = 0;
                CNewsViewApp.keysLocked = ! CNewsViewApp.keysLocked;
                repaint();
            }
            return;
        }
        if (CNewsViewApp.keysLocked) {
            // Clears pending timestamps so a hold that began before locking cannot fire later.
            poundPressTime = 0; zeroPressTime = 0; return;
        }

        if (kc == KEY_NUM0) {
            if (zeroPressTime != 0 &&
              System.currentTimeMillis() - zeroPressTime > 900) {
                zeroPressTime = 0;
                // The hold action runs once; with the timestamp now 0 the release does nothing.
                CNewsViewApp.keyZeroHeld();
            }
            return;
        }
        handleKey(kc);
    }

    public void keyReleased(int kc) { MultiME.globalKeyReleased(this, kc); }
    public void __keyReleased(int kc) {
        if (kc == KEY_POUND) {
            // Covers platforms that send no repeats: a release after over 900 ms still toggles the
            // lock.
            if (poundPressTime != 0 &&
              System.currentTimeMillis() - poundPressTime > 900) {
                poundPressTime = 0;
                CNewsViewApp.keysLocked = ! CNewsViewApp.keysLocked;
                repaint();
            }
            return;
        }
        if (CNewsViewApp.keysLocked) return;
        // A key 0 release within 900 ms of the press reaches handleKey, which calls
        // CNewsViewApp.keyZeroPressed; after a repeat has run keyZeroHeld the timestamp is 0 and the
        // release does nothing.
        if (kc == KEY_NUM0) {
            // A release after over 900 ms with no earlier repeat counts as a hold.
            if (zeroPressTime != 0 &&
              System.currentTimeMillis() - zeroPressTime > 900) {
                zeroPressTime = 0;
                CNewsViewApp.keyZeroHeld();
            }
            else if (zeroPressTime != 0) handleKey(kc);
        }
    }

    private void handleKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Game actions are checked first, so the raw 3, 9 and 0 tests apply only to keys mapping
        // to none of UP, DOWN or FIRE.
        if (gameAction == UP) moveUp();
        else if (gameAction == DOWN) moveDown();
        else if (gameAction == FIRE) {
            // FIRE does nothing on an empty list or with no command listener set.
            if (selectedIndex > -1 && commandListener != null)
              commandListener.commandAction(selectCommand, this);
        } else if (keyCode == KEY_NUM3) pageUp();
        else if (keyCode == KEY_NUM9) pageDown();
        else if (keyCode == KEY_NUM0) CNewsViewApp.keyZeroPressed(this);
    }

    public final void setCommandListener(CommandListener l) {
        // Also passed to the superclass so commands added to the canvas reach the same listener.
        super.setCommandListener(l);
        commandListener = l;
    }

    private void moveUp() {
        if (items.size() > 0) {
            selectedIndex--;
            // Moving up from the first row wraps to the last; moveDown wraps the other way.
            if (selectedIndex < 0) selectedIndex = items.size() - 1;
            repaint();
            notifyListener();
        }
    }

    private void moveDown() {
        if (items.size() > 0) {
            selectedIndex++;
            if (selectedIndex == items.size()) selectedIndex = 0;
            repaint();
            notifyListener();
        }
    }

    private void pageDown() {
        if (items.size() > 0) {
            selectedIndex += pageSize;
            // Paging clamps rather than wraps: 48 items, selection 40 and pageSize 12 give 52,
            // clamped to 47.
            if (selectedIndex >= items.size()) selectedIndex = items.size() - 1;
            repaint();
            notifyListener();
        }
    }

    private void pageUp() {
        if (items.size() > 0) {
            selectedIndex -= pageSize;
            // Paging up stops at the first row.
            if (selectedIndex < 0) selectedIndex = 0;
            repaint();
            notifyListener();
        }
    }

    // notify listener of selection changes
    private void notifyListener() {
        // Action code 1 is sent after every selection move from the keys.
        if (listener != null)
          listener.onPageAction(1, this);
    }

    // re-runs the static initialisation
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cn");
        bgColor = 0xffffff;
        textColor = 0x000000;
        dimTextColor = 0x333333;
        titleColor = 0x000000;
        selectedBgColor = 0x0000ff;
        selectedTextColor = 0xffffff;
        selectedDimTextColor = 0xcccccc;
        scrollTrackColor = 0x88aaff;
        scrollThumbColor = 0x446688;
        scrollBorderColor = 0x446688;
        borderColor = 0x446688;
        headerColorA = 0x88aaff;
        headerColorB = 0x000000;
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The shared command is rebuilt with the current message 19 text.
        selectCommand = new Command(Messages.getMessage(19), Command.SCREEN, 2);
    }

    // resets the static state
    public static void staticSuperCleaningRoutine() {
        // Clears the shared colours, fonts and command; initColors, setFontSize or
        // staticClinitSuperClone must run before the next paint.
        bgColor = 0;
        textColor = 0;
        dimTextColor = 0;
        titleColor = 0;
        selectedBgColor = 0;
        selectedTextColor = 0;
        selectedDimTextColor = 0;
        scrollTrackColor = 0;
        scrollThumbColor = 0;
        scrollBorderColor = 0;
        borderColor = 0;
        headerColorA = 0;
        headerColorB = 0;
        boldFont = null;
        plainFont = null;
        selectCommand = null;
    }
}
