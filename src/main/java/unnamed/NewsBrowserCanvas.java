/*
 * Shows a list of sections, each with a titled list of entries, on a MIDP canvas, plus a command
 * menu reached by stepping past the last section. load fills the sections array from a binary
 * stream and selects the first entry. paint then draws a bar for the section position, a gradient
 * header with the section title and counter, the visible slice of rows with the selection
 * highlighted, and a scrollbar when rows overflow. Key events go to MultiME, and the underscore
 * handlers time # and 0 presses for the key lock and long presses before handleKey moves the
 * selection or fires selectCommand. Colors, fonts, menu labels and codes are static and shared by
 * every instance; staticSuperCleaningRoutine clears them and staticClinitSuperClone restores the
 * defaults.
 */
package unnamed;

import PrileVex.CNewsViewApp;
import PrileVex.Section;
import PrileVex.SectionEntry;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.misc.PublicKeys;

public final class NewsBrowserCanvas extends Canvas implements PublicKeys {

    /**
     * Menü-Bezeichnungen
     */
    private static String[] menuLabels;
    /**
     * Codes der Menüpunkte
     */
    private static Vector menuCodes;
    /**
     * Canvasbreite
     */
    public static int canvasWidth;
    /**
     * Sichtbare Zeilen
     */
    private int visibleLines;

    // === Public Variablen ===
    /**
     * Im Menü?
     */
    public boolean inMenu = false;
    /**
     * Sektionen
     */
    public Section[] sections;
    /**
     * Index der aktuellen Sektion
     */
    public int sectionIndex = -1;
    /**
     * Index des Eintrags innerhalb der Sektion
     */
    public int entryIndex = -1;

    /**
     * Erste sichtbare Zeile
     */
    private int scrollOffset = 0;

    // === Farben ===
    private static int backgroundColor;
    /**
     * Every color field starts at a default from the static initializer, and loadThemeColors
     * replaces each one; paint reads them on every call, so a change shows at the next repaint.
     */
    private static int textColor;
    /**
     * Used for entries whose level is below CNewsViewApp.minLevel; readSelectionTextColor is the
     * same case on the selected row.
     */
    private static int readTextColor;
    private static int titleTextColor;
    private static int selectionColor;
    private static int selectionTextColor;
    private static int readSelectionTextColor;
    /**
     * Fills the 4-pixel top bar and the scrollbar track; progressColor fills the position part of
     * both and barBorderColor outlines them.
     */
    private static int barColor;
    private static int progressColor;
    private static int barBorderColor;
    private static int borderColor;
    /**
     * End colors of the header gradient, which paint builds at the title font height plus 4.
     */
    private static int gradientStart;
    private static int gradientEnd;

    // === Font-Definitionen ===
    /**
     * Große Schrift
     */
    private static Font titleFont;
    /**
     * Kleine Schrift
     */
    private static Font itemFont;

    // === Canvas-Bereich ===
    /**
     * Command für Auswählen
     */
    public static Command selectCommand;
    /**
     * Kept here as well as in the superclass because handleKey calls the listener directly on
     * FIRE, and Displayable offers no getter for it.
     */
    private CommandListener commandListener = null;
    //== Allgemeine Variablen ===
    private String statusMessage;
    /**
     * Arrows drawn at both ends of the header; either stays null if loading failed, and paint then
     * keeps the title at a 2-pixel inset.
     */
    public Image leftImage;
    public Image rightImage;
    /**
     * Scratch buffer paint reuses for the header and every row; it is cleared with setLength(0)
     * before each use, so its content outside paint has no meaning.
     */
    public StringBuffer textBuffer = new StringBuffer();
    /**
     * Zeitpunkt des Drucks auf #
     */
    private long hashPressTime = 0L;
    /**
     * Zeitpunkt des Drucks auf 0
     */
    private long zeroPressTime = 0L;

    static {
        // Labels start as all eight items in code order while menuCodes stays empty, so until
        // setMenuItems runs getCurrentMenuCode returns the row index, which equals the code
        // setMenuItems would give that row.
        MultiME.classLoaded("cd");
        menuCodes = new Vector();
        canvasWidth = 0;
        menuLabels = new String[]{Messages.getMessage(22), Messages.getMessage(106), Messages.getMessage(5),
                Messages.getMessage(110), Messages.getMessage(119), Messages.getMessage(98),
                Messages.getMessage(155), FeedbackScreen.getTitle()};
        // handleKey passes this command, with the canvas, to the stored listener when FIRE is
        // pressed on a selected entry.
        selectCommand = new Command(Messages.getMessage(19), Command.ITEM, 1);
        backgroundColor = 0x00ffffff;
        textColor = 0x00000000;
        readTextColor = 0x00333333;
        titleTextColor = 0x00000000;
        selectionColor = 0x000000ff;
        selectionTextColor = 0x00ffffff;
        readSelectionTextColor = 0x00CCCCCC;
        barColor = 0x0088ffff;
        progressColor = 0x00448888;
        barBorderColor = 0x00448888;
        borderColor = 0x00448888;
        gradientStart = 0x0088ffff;
        gradientEnd = 0x00000000;
        // setFontSize replaces both fonts; this default pairs a medium title with a small item
        // font.
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Runs each time the canvas is shown, so a change to CNewsViewApp.fullScreen takes effect at
     * the next show. Any Throwable from setFullScreenMode is ignored and the canvas stays in its
     * current mode.
     */
    public final void showNotify() {
        super.showNotify();
        try {
            setFullScreenMode(CNewsViewApp.fullScreen);
        } catch (Throwable t) {
        }
    }

    /**
     * Menüpunkte anhand einer Bitmaske festlegen (0 = Standardauswahl)
     *
     * @param mask Bitmaske der Menüpunkte
     */
    public static void setMenuItems(int mask) {
        // Each mask bit adds one label and its code at the same index, so menuLabels and menuCodes
        // stay parallel; the order of the checks fixes the menu order.
        Vector labels = new Vector(8);
        // The Vector is emptied in place rather than replaced, and menuLabels is rebuilt below, so
        // no codes from an earlier mask survive.
        menuCodes.setSize(0);
        if (mask == 0) {
            // Mask 0 becomes 255, which sets bits 0x02 to 0x80 and so yields the first seven items
            // with codes 0 to 6. The 0x100 item lies outside 255 and appears only when a caller
            // sets that bit; bit 0x01 is not tested.
            mask = 255;
        }
        if ((mask & 2) != 0) {
            labels.addElement(Messages.getMessage(22));
            menuCodes.addElement(new Integer(0));
        }
        if ((mask & 4) != 0) {
            labels.addElement(Messages.getMessage(106));
            menuCodes.addElement(new Integer(1));
        }
        if ((mask & 8) != 0) {
            labels.addElement(Messages.getMessage(5));
            menuCodes.addElement(new Integer(2));
        }
        if ((mask & 0x10) != 0) {
            labels.addElement(Messages.getMessage(110));
            menuCodes.addElement(new Integer(3));
        }
        if ((mask & 0x20) != 0) {
            labels.addElement(Messages.getMessage(119));
            menuCodes.addElement(new Integer(4));
        }
        if ((mask & 0x40) != 0) {
            labels.addElement(Messages.getMessage(98));
            menuCodes.addElement(new Integer(5));
        }
        if ((mask & 0x80) != 0) {
            labels.addElement(Messages.getMessage(155));
            menuCodes.addElement(new Integer(6));
        }
        if ((mask & 0x100) != 0) {
            labels.addElement(FeedbackScreen.getTitle());
            menuCodes.addElement(new Integer(7));
        }
        // The labels are copied into a fresh array, so paint and the navigation methods see the
        // new count at once.
        int size = labels.size();
        menuLabels = new String[size];
        for (int i = 0; i < size; i++) {
            menuLabels[i] = (String) labels.elementAt(i);
        }
    }

    // === Konstruktor ===
    public NewsBrowserCanvas() {
        // If the first image fails neither is set; if only the second fails the left arrow is
        // kept. paint checks each for null.
        try {
            leftImage = MultiME.createImage("/left.png", "cd");
            rightImage = MultiME.createImage("/right.png", "cd");
        } catch (Throwable t) {
            // ohne Bilder weiter
        }
    }

    /**
     * serviceRepaints blocks until the pending paint is done, so the message is on screen when
     * setStatus returns. paint shows it only on the header-only screen while keys are unlocked.
     */
    public final void setStatus(String message) {
        statusMessage = message;
        repaint();
        serviceRepaints();
    }

    /**
     * Sizes: 0 is small, 1 is medium, anything else is large. Titles are always bold.
     */
    public static void setFontSize(int size) {
        // Fonts are static, so the new size applies to every instance at its next paint; nothing
        // here repaints.
        if (size == 0) {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        } else if (size == 1) {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        } else {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
    }

    /**
     * All thirteen color fields are overwritten from the theme, including the two used for entries
     * below the minimum level; no repaint is requested.
     */
    public static void loadThemeColors() {
        backgroundColor = ThemeManager.getThemeColor(1);
        textColor = ThemeManager.getThemeColor(2);
        titleTextColor = ThemeManager.getThemeColor(4);
        selectionColor = ThemeManager.getThemeColor(13);
        selectionTextColor = ThemeManager.getThemeColor(12);
        barColor = ThemeManager.getThemeColor(7);
        progressColor = ThemeManager.getThemeColor(8);
        barBorderColor = ThemeManager.getThemeColor(9);
        borderColor = ThemeManager.getThemeColor(3);
        gradientStart = ThemeManager.getThemeColor(5);
        gradientEnd = ThemeManager.getThemeColor(6);
        readTextColor = ThemeManager.getThemeColor(14);
        readSelectionTextColor = ThemeManager.getThemeColor(15);
    }

    /**
     * Each entry slot and each section is nulled before the array is dropped. The catch absorbs
     * failures such as a section whose entries array is null, and the resets below run in any
     * case.
     */
    public final void clearSections() {
        try {
            if (this.sections != null) {
                for (int i = this.sections.length - 1; i >= 0; i--) {
                    for (int k = this.sections[i].entries.length - 1; k >= 0; k--) {
                        this.sections[i].entries[k] = null;
                    }
                    this.sections[i] = null;
                }
            }
        } catch (Throwable t) {
        }
        this.sections = null;
        // With sections null and both indices at -1, paint falls to the header-only branch with
        // the status or lock text.
        sectionIndex = -1;
        entryIndex = -1;
        repaint();
        serviceRepaints();
    }

    /**
     * Stream layout: a long timestamp and an int section count. Each section has an int id, a byte
     * type, an int code, a UTF title and an int entry count. Each entry has an int id, a byte
     * level and a UTF title. Titles pass through StringUtil.unescapeNewlines.
     */
    public final void load(InputStream inputStream) {
        // Read order must match the layout exactly, since every field is read without markers; a
        // short stream throws and reaches the catch.
        try {
            DataInputStream in = new DataInputStream(inputStream);
            CNewsViewApp.setTimestamp(in.readLong());

            int sectionCount = in.readInt();
            // The array is assigned before its sections are read, so a failure midway leaves a
            // partly filled array until clearSections in the catch drops it.
            this.sections = new Section[sectionCount];
            for (int i = 0; i < sectionCount; i++) {
                this.sections[i] = new Section();
                this.sections[i].id = in.readInt();
                this.sections[i].type = in.readByte();
                this.sections[i].code = in.readInt();
                this.sections[i].title = StringUtil.unescapeNewlines(in.readUTF());

                int entryCount = in.readInt();
                this.sections[i].entries = new SectionEntry[entryCount];

                for (int j = 0; j < entryCount; j++) {
                    this.sections[i].entries[j] = new SectionEntry();
                    this.sections[i].entries[j].id = in.readInt();
                    this.sections[i].entries[j].level = in.readByte();
                    this.sections[i].entries[j].title = StringUtil.unescapeNewlines(in.readUTF());
                }
            }
            // Selection starts at the first entry of the first section. If that section is empty,
            // entryIndex stays -1 and paint shows the header with no rows.
            sectionIndex = -1;
            entryIndex = -1;
            inMenu = false;
            if (sectionCount > 0) {
                sectionIndex = 0;
                if (this.sections[sectionIndex].entries.length > 0) {
                    entryIndex = 0;
                }
            }
            in.close();
            // Only repaint is requested here, unlike setStatus and clearSections, so the new list
            // is drawn whenever the platform next paints.
            repaint();
        } catch (Exception e) {
            // Any read error, including a negative count, ends up as the status message instead of
            // propagating, and no section read so far is kept.
            clearSections();
            StringBuffer buffer = new StringBuffer();
            Messages.formatError(buffer, e);
            statusMessage = buffer.toString();
            repaint();
        }
    }

    public final void paint(Graphics g) {
        try {
            int w = getWidth();
            int h = getHeight();

            // Stored on every paint so other code can read the last drawn width.
            canvasWidth = w;
            g.setColor(backgroundColor);
            g.fillRect(0, 0, w, h);

            // y tracks the top of the next block; it moves past the top bar only when that bar
            // shows a position.
            int y = 0;
            g.setColor(barColor);
            g.fillRect(0, 0, w, 4);

            int index;
            int total;
            // Locked keys, a null array or an empty one send paint to the header-only branch
            // below.
            if (sections != null && !CNewsViewApp.keysLocked) {
                index = sectionIndex;
                total = sections.length;
            } else {
                index = -1;
                total = 0;
            }
            g.setColor(barBorderColor);
            g.drawRect(0, 0, w - 1, 3);

            // Fortschrittsbalken
            if (total > 1) {
                // Bar width is index*w/(total-1). With 5 sections, w=176 and index 2 it is 2*176/4
                // = 88 pixels; index 0 gives 0 and the last index the full width.
                g.setColor(progressColor);
                g.fillRect(0, 0, index * w / (total - 1), 4);
                g.setColor(barBorderColor);
                g.drawRect(0, 0, index * w / (total - 1) - 1, 3);
                y += 4;
            }

            // When there is at most one section, y is still 0 here, so the gradient is drawn over
            // the top bar.
            g.drawImage(ImageFactory.createGradient(w, titleFont.getHeight() + 4, gradientStart, gradientEnd), 0, y,
                    Graphics.TOP | Graphics.LEFT);
            // Reset on each paint and counted in the row loop; pageUp and pageDown step by the
            // value from the last paint.
            visibleLines = 0;

            if ((total > 0) && (index > -1)) {
                g.setFont(titleFont);
                g.setColor(titleTextColor);
                y += 2;

                // Text inset from each edge: 2 pixels, or past the left arrow plus 2 when it
                // loaded; the same inset is kept clear on the right.
                int offset = 2;
                if (leftImage != null) {
                    g.drawImage(leftImage, 2, y + (titleFont.getHeight() - leftImage.getHeight()) / 2,
                            Graphics.TOP | Graphics.LEFT);
                    offset = 2 + leftImage.getWidth();
                    offset += 2;
                }

                // In the menu the header shows a fixed message with no counter; sectionIndex still
                // points at the last section.
                if (inMenu) {
                    textBuffer.setLength(0);
                    textBuffer.append(Messages.getMessage(128));
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(sections[sectionIndex].title);
                    textBuffer.append(' ');
                    textBuffer.append(Integer.toString(sectionIndex + 1));
                    textBuffer.append('/');
                    textBuffer.append(Integer.toString(sections.length));
                    // Titel kürzen, wenn er nicht in die Kopfzeile passt
                    if (titleFont.stringWidth(textBuffer.toString()) + (offset * 2) > w) {
                        // The counter is kept and the title is cut from its end one char at a
                        // time. With w=128 and offset 12, the loop stops at the first cut where
                        // title part, "...3/7" and 24 pixels fit strictly under 128; cut can reach
                        // 0, leaving only "...3/7".
                        textBuffer.setLength(0);
                        textBuffer.append("...");
                        textBuffer.append(Integer.toString(sectionIndex + 1));
                        textBuffer.append('/');
                        textBuffer.append(Integer.toString(sections.length));
                        char[] header = sections[sectionIndex].title.toCharArray();
                        int cut;
                        for (cut = header.length; cut > 0
                                && titleFont.charsWidth(header, 0, cut) + titleFont.stringWidth(textBuffer.toString())
                                        + (offset * 2) >= w; cut--) {
                        }
                        textBuffer.insert(0, sections[sectionIndex].title.substring(0, cut));
                    }
                }

                // A positive langVersion draws the header right-aligned, ending at the same inset
                // from the right edge.
                if (Messages.langVersion > 0) {
                    g.drawString(textBuffer.toString(), w - offset, y, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawString(textBuffer.toString(), offset, y, Graphics.TOP | Graphics.LEFT);
                }
                if (rightImage != null) {
                    // The right arrow is placed 2 pixels from the edge whatever the title
                    // alignment.
                    int imageX = w - 2 - rightImage.getWidth();
                    g.drawImage(rightImage, imageX, y + (titleFont.getHeight() - rightImage.getHeight()) / 2,
                            Graphics.TOP | Graphics.LEFT);
                }

                // Top of the first row: the header text height plus 2 below it.
                int lineY = y + (titleFont.getHeight() + 2);

                // Einträge auflisten
                int count = inMenu ? menuLabels.length : sections[sectionIndex].entries.length;

                // Scrollbar
                boolean scrollbar = (h - lineY) / (itemFont.getHeight() + 2) < count;

                // Rows are drawn only while an entry is selected, so an empty section or menu with
                // entryIndex -1 shows the header alone.
                if (entryIndex > -1) {
                    g.setFont(itemFont);
                    g.setColor(textColor);
                    // Auswahl im sichtbaren Bereich halten
                    if (scrollOffset > entryIndex) {
                        // Keeps the selection on screen with the fewest changes. Example: free
                        // height 186 and row height 14 give 13 rows; with entryIndex 20 and
                        // scrollOffset 0, 21 > 13, so scrollOffset becomes 20-13+1 = 8 and rows 8
                        // to 20 show with the selection last.
                        scrollOffset = entryIndex;
                    } else if (entryIndex - scrollOffset + 1 > (h - lineY) / (itemFont.getHeight() + 2)) {
                        scrollOffset = entryIndex - (h - lineY) / (itemFont.getHeight() + 2) + 1;
                    }
                    // Rows are drawn from scrollOffset until the list ends or the next row top
                    // passes the canvas bottom.
                    for (int i = scrollOffset; i < count; i++) {
                        char[] title;
                        if (inMenu) {
                            title = menuLabels[i].toCharArray();
                            g.setColor(textColor);
                        } else {
                            title = sections[sectionIndex].entries[i].title.toCharArray();
                            // Entries below the minimum level are drawn in the read color; menu
                            // rows always use the normal text color.
                            if (sections[sectionIndex].entries[i].level < CNewsViewApp.minLevel) {
                                // Gelesen = andere Farbe
                                g.setColor(readTextColor);
                            } else {
                                g.setColor(textColor);
                            }
                        }
                        // Eintrag kürzen
                        textBuffer.setLength(0);
                        // Same trimming as the header: a title wider than w-4 is cut from its end
                        // until the part plus "..." plus 4 pixels fits strictly under w; a cut of
                        // 0 leaves only "...".
                        if (itemFont.charsWidth(title, 0, title.length) + 4 > w) {
                            textBuffer.append("...");
                            int titleWidth = itemFont.stringWidth(textBuffer.toString()) + 4;
                            int last;
                            for (last = title.length; last > 0
                                    && itemFont.charsWidth(title, 0, last) + titleWidth >= w; last--) {
                            }
                            textBuffer.insert(0, new String(title, 0, last));
                        } else {
                            textBuffer.append(title);
                        }

                        // The highlight fills the whole row width, and the text color is chosen
                        // again so read entries keep their own shade on it.
                        if (i == entryIndex) {
                            // Auswahlfarbe für den Hintergrund setzen
                            g.setColor(selectionColor);
                            g.fillRect(0, lineY, w, itemFont.getHeight() + 2);
                            // Textfarbe für den Auswahl-Text
                            if (!inMenu && sections[sectionIndex].entries[i].level < CNewsViewApp.minLevel) {
                                g.setColor(readSelectionTextColor);
                            } else {
                                g.setColor(selectionTextColor);
                            }
                        }

                        if (Messages.langVersion > 0) {
                            // Right-aligned rows end 6 pixels from the edge, clear of the 4-pixel
                            // scrollbar; left-aligned rows start at 2.
                            g.drawString(textBuffer.toString(), w - 2 - 4, lineY + 1, Graphics.TOP | Graphics.RIGHT);
                        } else {
                            g.drawString(textBuffer.toString(), 2, lineY + 1, Graphics.TOP | Graphics.LEFT);
                        }
                        // A row is counted only when the next row top still lies within the
                        // canvas, so visibleLines counts the rows that fit and a row cut by the
                        // bottom edge is not counted.
                        lineY += itemFont.getHeight() + 2;
                        if (lineY > h) {
                            break;
                        }
                        visibleLines++;
                    }
                    // Scrollbar
                    if (scrollbar) {
                        // Track top sits below the 4-pixel bar and the header with its 4 pixels of
                        // padding.
                        int top = titleFont.getHeight() + 4 + 4;

                        g.setColor(barColor);
                        g.fillRect(w - 4, top, 4, h - top);

                        g.setColor(barBorderColor);
                        g.drawRect(w - 4, top, 3, h - top - 1);

                        g.setColor(progressColor);
                        // Thumb position is scrollOffset/count of the track and its length is
                        // rows-per-track/count. Example: h=208, top=22, row height 14 and count 26
                        // give 13 rows; scrollOffset 8 puts the thumb at 22+186*8/26 = 79 with
                        // length 186*13/26 = 93.
                        g.fillRect(w - 4, top + (h - top) * scrollOffset / count, 4,
                                (h - top) * ((h - top) / (itemFont.getHeight() + 2)) / count);
                        g.setColor(barBorderColor);
                        g.drawRect(w - 4, top + (h - top) * scrollOffset / count, 3,
                                (h - top) * ((h - top) / (itemFont.getHeight() + 2)) / count - 1);
                    }
                }
            } else {
                // Kopf ausgeben
                g.setFont(titleFont);
                g.setColor(titleTextColor);
                // Header-only screen, used when keys are locked or no section is selected.
                g.drawString(Messages.getMessage(2), 2, y + 2, Graphics.TOP | Graphics.LEFT);
                y += 2;
                int textY = y + (titleFont.getHeight() + 3);
                g.setFont(itemFont);
                g.setColor(textColor);
                // The lock message takes priority over any status message; with neither, only the
                // heading shows.
                if ((statusMessage != null) && (!CNewsViewApp.keysLocked)) {
                    StringUtil.drawWrappedText(g, 2, textY, w - 2, h - textY, statusMessage.toCharArray(), itemFont);
                } else if (CNewsViewApp.keysLocked) {
                    StringUtil.drawWrappedText(g, 2, textY, w - 2, h - textY, Messages.getMessage(144).toCharArray(),
                            itemFont);
                }
            }
            // Rand für die Seite selbst
            g.setColor(borderColor);
            // Drawn last; any Throwable earlier in paint is swallowed by the catch, so the rest of
            // that frame, this border included, is not drawn.
            g.drawRect(0, 0, w - 1, h - 1);
        } catch (Throwable e) {
        }
    }

    /**
     * Tastendruck
     *
     * @param keyCode code of key
     */
    public void keyPressed(int keyCode) {
        // Each key event is handed to MultiME with this canvas; the canvas's own key logic sits in
        // the underscore methods.
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    /**
     * Tastendruck auswerten
     *
     * @param keyCode Tastencode
     */
    private void handleKey(int keyCode) {
        // Game actions are checked first, so a key mapped to UP, DOWN, LEFT, RIGHT or FIRE never
        // reaches the number key checks below.
        int action = getGameAction(keyCode);

        // Auf/Ab-Tasten
        if (action == UP) {
            moveUp();
            return;
        }
        if (action == DOWN) {
            moveDown();
            return;
        }

        // Rechts/Links-Taste
        if (action == RIGHT) {
            nextSection();
            return;
        }
        if (action == LEFT) {
            previousSection();
            return;
        }

        // Auswählen-Taste
        if (action == FIRE) {
            // wurde ein Eintrag ausgewählt?
            if ((sectionIndex > -1) && (entryIndex > -1) && (commandListener != null)) {
                // FIRE with no selected entry or no listener does nothing.
                commandListener.commandAction(selectCommand, this);
                return;
            }
        } else {
            // Seite nach oben: 3
            if (keyCode == KEY_NUM3) {
                pageUp();
                return;
            }

            // Seite nach unten: 9
            if (keyCode == KEY_NUM9) {
                pageDown();
                return;
            }

            // 0 only reaches here from __keyReleased, since __keyPressed returns early on 0 and
            // __keyRepeated never passes it on.
            if (keyCode == KEY_NUM0) {
                CNewsViewApp.keyZeroPressed(this);
            }
        }
    }

    public final void setCommandListener(CommandListener listener) {
        // The copy is what handleKey uses; setting a listener other than through this method would
        // leave it stale.
        super.setCommandListener(listener);
        this.commandListener = listener;
    }

    /**
     * Position nach unten verschieben
     */
    private void moveDown() {
        // Wraps past the last row to 0. With an empty list, -1 becomes 0, equals the length 0, and
        // is set back to -1.
        if (sectionIndex > -1) {
            entryIndex++;
            int len = inMenu ? menuLabels.length : sections[sectionIndex].entries.length;
            if (entryIndex == len) {
                entryIndex = (len > 0 ? 0 : -1);
            }
            repaint();
        }
    }

    /**
     * Bildschirmweise nach unten verschieben
     */
    private void pageDown() {
        // Moves by the rows that fitted at the last paint and stops at the last row without
        // wrapping; if visibleLines is 0, nothing moves.
        if (sectionIndex > -1) {
            entryIndex += visibleLines;
            int len = inMenu ? menuLabels.length : sections[sectionIndex].entries.length;
            if (entryIndex >= len) {
                entryIndex = len - 1;
            }
            repaint();
        }
    }

    /**
     * Position nach oben verschieben
     */
    private void moveUp() {
        // Wraps from the first row to the last; with an empty list the result is -1.
        if (sectionIndex > -1) {
            entryIndex--;
            int len = inMenu ? menuLabels.length : sections[sectionIndex].entries.length;
            if (entryIndex < 0) {
                entryIndex = len - 1;
            }
            repaint();
        }
    }

    /**
     * Bildschirmweise nach oben verschieben
     */
    private void pageUp() {
        // Moves back by visibleLines and stops at row 0 without wrapping; an empty list gives -1.
        if (sectionIndex > -1) {
            entryIndex -= visibleLines;
            int len = inMenu ? menuLabels.length : sections[sectionIndex].entries.length;
            if (entryIndex < 0) {
                entryIndex = (len > 0 ? 0 : -1);
            }
            repaint();
        }
    }

    /**
     * Zur nächsten Sektion wechseln
     */
    private void nextSection() {
        // With three sections and menu labels, RIGHT steps 0, 1, 2, menu, 0; with no labels the
        // menu is skipped and 2 goes straight to 0.
        if ((sections == null) || (sections.length < 1)) {
            return; // kein Anzeigen und Blättern möglich
        }

        sectionIndex++;

        if (sectionIndex == sections.length) {
            // nach der letzten Sektion folgt das Menü, danach wieder die erste Sektion
            if (inMenu || (menuLabels == null) || (menuLabels.length <= 0)) {
                inMenu = false;
                sectionIndex = 0;
            } else {
                inMenu = true;
                // sectionIndex goes back to the last section so it stays a valid index while the
                // menu shows; paint and the getters still read it.
                sectionIndex = sectionIndex - 1;
            }
        }

        // Nun den ersten Eintrag wählen
        int len = inMenu ? menuLabels.length : sections[sectionIndex].entries.length;
        entryIndex = (len > 0 ? 0 : -1);

        // Each section change starts at the top; paint moves scrollOffset again as the selection
        // moves.
        scrollOffset = 0;

        repaint();
    }

    /**
     * Zur vorherigen Sektion wechseln
     */
    private void previousSection() {
        // With three sections and menu labels, LEFT steps 0, menu, 2, 1, 0; without labels 0 wraps
        // to 2.
        if ((sections == null) || (sections.length < 1)) {
            return; // kein Anzeigen und Blättern möglich
        }

        sectionIndex--;

        if (!inMenu) {
            if (sectionIndex < 0) {
                inMenu = (menuLabels != null) && (menuLabels.length > 0);
                sectionIndex = sections.length - 1;
            }
        } else {
            // Leaving the menu backwards always lands on the last section, which sectionIndex
            // already held before the decrement.
            inMenu = false;
            sectionIndex = sections.length - 1;
        }

        // Nun den ersten Eintrag wählen
        int len = inMenu ? menuLabels.length : sections[sectionIndex].entries.length;
        entryIndex = (len > 0 ? 0 : -1);

        scrollOffset = 0;
        repaint();
    }

    /**
     * Aktuell ausgewählten Eintrag ausgeben
     *
     * @return ausgewählter Eintrag oder null
     */
    public final SectionEntry getCurrentEntry() {
        // Returns null when no section or no entry is selected.
        if (sectionIndex > -1 && entryIndex > -1) {
            return sections[sectionIndex].entries[entryIndex];
        }
        return null;
    }

    /**
     * Typ der aktuellen Sektion ausgeben
     *
     * @return Typ der aktuellen Sektion
     */
    public final byte getCurrentSectionType() {
        // This getter and the next two return 0 when no section is selected; while the menu shows
        // they report the last section.
        return (sectionIndex > -1) ? sections[sectionIndex].type : 0;
    }

    /**
     * Code der aktuellen Sektion ausgeben
     *
     * @return Code der aktuellen Sektion
     */
    public final int getCurrentSectionCode() {
        return (sectionIndex > -1) ? sections[sectionIndex].code : 0;
    }

    /**
     * ID der aktuellen Sektion ausgeben
     *
     * @return ID der aktuellen Sektion
     */
    public final int getCurrentSectionId() {
        return (sectionIndex > -1) ? sections[sectionIndex].id : 0;
    }

    /**
     * Code des aktuellen Menüpunkts ausgeben
     *
     * @return Code des aktuellen Menüpunkts
     */
    public final int getCurrentMenuCode() {
        // Outside the menu the result is -1. In the menu the code comes from menuCodes when
        // setMenuItems has filled it, else the row index is returned.
        if (inMenu) {
            return (menuCodes.size() > 0)
                    ? ((Integer) menuCodes.elementAt(entryIndex)).intValue()
                    : entryIndex;
        } else {
            return -1;
        }
    }

    /**
     * Repeats the static initializer step for step, so colors and fonts from loadThemeColors or
     * setFontSize are lost and menuCodes is a new empty Vector until setMenuItems runs again.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cd");
        menuCodes = new Vector();
        canvasWidth = 0;
        menuLabels = new String[]{Messages.getMessage(22), Messages.getMessage(106), Messages.getMessage(5),
                Messages.getMessage(110), Messages.getMessage(119), Messages.getMessage(98),
                Messages.getMessage(155), FeedbackScreen.getTitle()};
        selectCommand = new Command(Messages.getMessage(19), Command.ITEM, 1);
        backgroundColor = 0x00ffffff;
        textColor = 0x00000000;
        readTextColor = 0x00333333;
        titleTextColor = 0x00000000;
        selectionColor = 0x000000ff;
        selectionTextColor = 0x00ffffff;
        readSelectionTextColor = 0x00CCCCCC;
        barColor = 0x0088ffff;
        progressColor = 0x00448888;
        barBorderColor = 0x00448888;
        borderColor = 0x00448888;
        gradientStart = 0x0088ffff;
        gradientEnd = 0x00000000;
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public void __keyPressed(int keyCode) {
        // # only records its time, even while locked, so the lock can always be toggled by holding
        // #.
        if (keyCode == KEY_POUND) {
            hashPressTime = System.currentTimeMillis();
            return;
        }
        if (!CNewsViewApp.keysLocked) {
            // While unlocked, 0 only records its time; whether it counts as a short or long press
            // is decided on repeat or release.
            if (keyCode == KEY_NUM0) {
                zeroPressTime = System.currentTimeMillis();
                return;
            }
            handleKey(keyCode);
        }
    }

    public void __keyRepeated(int keyCode) {
        if (keyCode == KEY_POUND) {
            // langer Druck auf # (über 900 ms) schaltet die Sperre um
            if (hashPressTime != 0L && System.currentTimeMillis() - hashPressTime > 900L) {
                // Clearing the time makes one hold toggle the lock once, even though more repeats
                // and the release follow.
                hashPressTime = 0L;
                CNewsViewApp.keysLocked = !CNewsViewApp.keysLocked;
                repaint();
            }
        } else if (!CNewsViewApp.keysLocked) {
            // Unlocked repeats of other keys run handleKey again, so holding a direction keeps
            // moving the selection.
            if (keyCode != KEY_NUM0) {
                handleKey(keyCode);
                return;
            }
            // langer Druck auf 0 (über 900 ms)
            if (zeroPressTime != 0L && System.currentTimeMillis() - zeroPressTime > 900L) {
                zeroPressTime = 0L;
                CNewsViewApp.keyZeroHeld();
            }
        } else {
            // While locked, a repeat of any other key clears the # time, so that hold can no
            // longer toggle the lock.
            hashPressTime = 0L;
        }
    }

    public void __keyReleased(int keyCode) {
        if (keyCode == KEY_POUND) {
            // The release toggles the lock only if no repeat already did and cleared the time; a
            // short # press does nothing.
            if (hashPressTime != 0L && System.currentTimeMillis() - hashPressTime > 900L) {
                hashPressTime = 0L;
                CNewsViewApp.keysLocked = !CNewsViewApp.keysLocked;
                repaint();
            }
        } else if (!CNewsViewApp.keysLocked && keyCode == KEY_NUM0) {
            // A 0 held over 900 ms with its timestamp still set runs the long-press action. Any
            // other 0 release goes through handleKey as a short press, unless a repeat already ran
            // the long-press action and cleared the timestamp.
            if (zeroPressTime != 0L && System.currentTimeMillis() - zeroPressTime > 900L) {
                zeroPressTime = 0L;
                CNewsViewApp.keyZeroHeld();
                return;
            }
            if (zeroPressTime != 0L) handleKey(keyCode);
        }
    }

    /**
     * Nulls or zeroes every static field. setMenuItems, paint and the menu code lookup depend on
     * these, so staticClinitSuperClone must run before the canvas is used again.
     */
    public static void staticSuperCleaningRoutine() {
        menuLabels = null;
        menuCodes = null;
        canvasWidth = 0;
        backgroundColor = 0;
        textColor = 0;
        readTextColor = 0;
        titleTextColor = 0;
        selectionColor = 0;
        selectionTextColor = 0;
        readSelectionTextColor = 0;
        barColor = 0;
        progressColor = 0;
        barBorderColor = 0;
        borderColor = 0;
        gradientStart = 0;
        gradientEnd = 0;
        titleFont = null;
        itemFont = null;
        selectCommand = null;
    }
}
