package unnamed;

import PrileVex.CNewsViewApp;
import PrileVex.PageListener;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * A list canvas of two-line items (a bold caption over a plain text), drawn like ListCanvas: a
 * gradient header with the header text and the page number, one selection, a scrollbar. While
 * there are no items, the plain text lines of addText are shown instead. LEFT and RIGHT are
 * handed to pageListener as previous page (3) and next page (2).
 */
public final class TwoLineListCanvas extends Canvas implements PublicKeys {

    static {
        MultiME.classLoaded("TwoLineListCanvas");
    }

    private static int bgColor = 0xffffff,
            textColor = 0x000000,
            titleColor = 0x000000,
            selectedBgColor = 0x0000ff,
            selectedTextColor = 0xffffff,
            scrollTrackColor = 0x88aaff,
            scrollThumbColor = 0x446688,
            scrollBorderColor = 0x446688,
            borderColor = 0x446688,
            headerColorA = 0x88aaff,
            headerColorB = 0x000000;
    private static Font boldFont = Font.getFont(Font.FACE_SYSTEM,
              Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            plainFont = Font.getFont(Font.FACE_SYSTEM,
              Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private String header;
    /** The addText lines, joined by CR LF; shown while there are no items. */
    private StringBuffer message = new StringBuffer();
    private StringBuffer textBuffer = new StringBuffer();

    /** captions and texts are parallel: item i is caption i over text i. */
    private Vector captions = new Vector();
    private Vector texts = new Vector();
    /** -1 means no item; the first addItem sets it to 0, and clear sets it back to -1. */
    public int selectedIndex = -1;
    /** Drawn in the header when above 0. */
    public int pageNumber = 0;
    public PageListener pageListener;

    /** The first visible item. */
    private int topIndex = 0;

    public final void showNotify() {
        super.showNotify();
        try {
            setFullScreenMode(CNewsViewApp.fullScreen);
        } catch (Throwable t) {
        }
    }

    public final void setHeader(String h) {
        header = StringUtil.unescapeNewlines(h);
        repaint();
    }

    /** Clears the list and shows the one message. */
    public final void showMessage(String m) {
        clear();
        addText(m);
        repaint();
    }

    /** Adds a plain line below the earlier ones; the lines are shown while there are no items. */
    public final void addText(String t) {
        if (message.length() > 0) message.append("\r\n");
        message.append(StringUtil.unescapeNewlines(t));
    }

    public final void addItem(String caption, String text) {
        captions.addElement(StringUtil.unescapeNewlines(caption));
        texts.addElement(StringUtil.unescapeNewlines(text));
        if (selectedIndex == -1) selectedIndex = 0;
    }

    /** Drops the items and the lines. There is no repaint here. */
    public final void clear() {
        captions.setSize(0);
        texts.setSize(0);
        message.setLength(0);
        selectedIndex = -1;
        topIndex = 0;
    }

    /** 0 is small, 1 is medium and any other value is large. */
    public static void setFontSize(int size) {
        switch (size) {
            case 0: boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); break;
            case 1: boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); break;
            default: boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
    }

    public static void loadColors() {
        bgColor = ThemeManager.getThemeColor(1);
        textColor = ThemeManager.getThemeColor(2);
        titleColor = ThemeManager.getThemeColor(4);
        selectedBgColor = ThemeManager.getThemeColor(13);
        selectedTextColor = ThemeManager.getThemeColor(12);
        scrollTrackColor = ThemeManager.getThemeColor(7);
        scrollThumbColor = ThemeManager.getThemeColor(8);
        scrollBorderColor = ThemeManager.getThemeColor(9);
        borderColor = ThemeManager.getThemeColor(3);
        headerColorA = ThemeManager.getThemeColor(5);
        headerColorB = ThemeManager.getThemeColor(6);
    }

    /** Cuts s with "..." until it fits width in font f; the result is left in textBuffer. */
    private void fit(String s, Font f, int width) {
        textBuffer.setLength(0);
        textBuffer.append(s);
        if (f.stringWidth(s) > width) {
            int ri = width - f.stringWidth("...");
            while (textBuffer.length() > 0 && f.stringWidth(textBuffer.toString()) > ri)
                textBuffer.setLength(textBuffer.length() - 1);
            textBuffer.append("...");
        }
    }

    public final void paint(Graphics g) {
        try {
            int cw = getWidth(), ch = getHeight(),
                y = 2 + boldFont.getHeight() + 2; // border+header+gap
            // each item is a caption line and a text line, with a 1 px gap above each
            int delta = boldFont.getHeight() + plainFont.getHeight() + 2;
            boolean rtl = (Messages.langVersion > 0);

            g.setColor(bgColor);
            g.fillRect(0, 0, cw, ch);

            Image gradient = ImageFactory.createGradient(cw, boldFont.getHeight() + 4,
              headerColorA, headerColorB);
            g.drawImage(gradient, 0, 0, Graphics.TOP | Graphics.LEFT);

            // header text, with the page number at the other end
            g.setFont(boldFont);
            g.setColor(titleColor);
            int numberWidth = 0;
            if (pageNumber > 0) {
                String number = Integer.toString(pageNumber);
                numberWidth = boldFont.stringWidth(number) + 4;
                if (rtl) g.drawString(number, 2, 2, Graphics.TOP | Graphics.LEFT);
                else g.drawString(number, cw - 2, 2, Graphics.TOP | Graphics.RIGHT);
            }
            if (header != null) {
                fit(header, boldFont, cw - 4 - numberWidth);
                if (rtl) g.drawString(textBuffer.toString(), cw - 2, 2, Graphics.TOP | Graphics.RIGHT);
                else g.drawString(textBuffer.toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
            }

            int len = captions.size();
            int rows = (ch - y) / delta;
            boolean hasVScroll = rows < len;
            if (len > 0) {
                // keep the selection visible
                if (topIndex > selectedIndex) topIndex = selectedIndex;
                else if (selectedIndex - topIndex + 1 > rows) topIndex = selectedIndex - rows + 1;
                if (topIndex < 0) topIndex = 0;

                int xdelta = hasVScroll ? 6 : 2;
                for (int i = topIndex; i < len && y < ch; i++) {
                    if (i == selectedIndex) {
                        g.setColor(selectedBgColor);
                        g.fillRect(0, y, cw, delta);
                        g.setColor(selectedTextColor);
                    } else g.setColor(textColor);

                    g.setFont(boldFont);
                    fit((String) captions.elementAt(i), boldFont, cw - 2 - xdelta);
                    if (rtl) g.drawString(textBuffer.toString(), cw - xdelta, y + 1,
                      Graphics.TOP | Graphics.RIGHT);
                    else g.drawString(textBuffer.toString(), xdelta, y + 1,
                      Graphics.TOP | Graphics.LEFT);

                    g.setFont(plainFont);
                    fit((String) texts.elementAt(i), plainFont, cw - 2 - xdelta);
                    int ty = y + 2 + boldFont.getHeight();
                    if (rtl) g.drawString(textBuffer.toString(), cw - xdelta, ty,
                      Graphics.TOP | Graphics.RIGHT);
                    else g.drawString(textBuffer.toString(), xdelta, ty,
                      Graphics.TOP | Graphics.LEFT);
                    y += delta;
                }

                if (hasVScroll) {
                    y = boldFont.getHeight() + 4;
                    int thumbY = y + (ch - y) * topIndex / len,
                        thumbH = (ch - y) * rows / len;
                    g.setColor(scrollTrackColor);
                    g.fillRect(cw - 4, y, 4, ch - y);
                    g.setColor(scrollBorderColor);
                    g.drawRect(cw - 4, y, 3, ch - y - 1);
                    g.setColor(scrollThumbColor);
                    g.fillRect(cw - 4, thumbY, 4, thumbH);
                    g.setColor(scrollBorderColor);
                    g.drawRect(cw - 4, thumbY, 3, thumbH - 1);
                }
            } else if (message.length() > 0) {
                g.setFont(plainFont);
                g.setColor(textColor);
                StringUtil.drawWrappedText(g, 2, y, cw - 2, ch - y,
                  message.toString().toCharArray(), plainFont);
            }

            g.setColor(borderColor);
            g.drawRect(0, 0, cw - 1, ch - 1); // overall border
        } catch (Throwable th) {
            MultiME.out.println("Exception in TwoLineListCanvas.paint: " + th.getMessage());
        }
    }

    public void keyPressed(int kc) { MultiME.globalKeyPressed(this, kc); }
    public void __keyPressed(int kc) { handleKey(kc); }

    /** Only UP and DOWN repeat, so a held arrow does not load page after page. */
    public void keyRepeated(int kc) { MultiME.globalKeyRepeated(this, kc); }
    public void __keyRepeated(int kc) {
        int gameAction = getGameAction(kc);
        if (gameAction == UP || gameAction == DOWN) handleKey(kc);
    }

    public void keyReleased(int kc) { MultiME.globalKeyReleased(this, kc); }
    public void __keyReleased(int kc) { }

    private void handleKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        int len = captions.size();
        if (gameAction == UP) {
            if (len > 0) {
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = len - 1;
                repaint();
            }
        } else if (gameAction == DOWN) {
            if (len > 0) {
                selectedIndex++;
                if (selectedIndex >= len) selectedIndex = 0;
                repaint();
            }
        } else if (gameAction == RIGHT) {
            if (pageListener != null) pageListener.onPageAction(2, this);
        } else if (gameAction == LEFT) {
            if (pageListener != null) pageListener.onPageAction(3, this);
        } else if (keyCode == KEY_NUM0) CNewsViewApp.keyZeroPressed(this);
    }

    // re-runs the static initialisation
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TwoLineListCanvas");
        bgColor = 0xffffff;
        textColor = 0x000000;
        titleColor = 0x000000;
        selectedBgColor = 0x0000ff;
        selectedTextColor = 0xffffff;
        scrollTrackColor = 0x88aaff;
        scrollThumbColor = 0x446688;
        scrollBorderColor = 0x446688;
        borderColor = 0x446688;
        headerColorA = 0x88aaff;
        headerColorB = 0x000000;
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    // resets the static state
    public static void staticSuperCleaningRoutine() {
        bgColor = 0;
        textColor = 0;
        titleColor = 0;
        selectedBgColor = 0;
        selectedTextColor = 0;
        scrollTrackColor = 0;
        scrollThumbColor = 0;
        scrollBorderColor = 0;
        borderColor = 0;
        headerColorA = 0;
        headerColorB = 0;
        boldFont = null;
        plainFont = null;
    }
}
