/*
 * Displays either one image or, when no image is set, a block of wrapped text, inside a 1 px
 * border. An image larger than the area inside the border is drawn shifted by offsetX and offsetY
 * and gets scrollbars; arrow keys move those offsets by a tenth of the view size recorded in the
 * last paint. A smaller image is centred. Colours and font are static and shared by every
 * instance; initColors loads them from ThemeManager and setFontSize replaces the font. Key events
 * go first to MultiME's global handlers, and the double-underscore methods hold this canvas's own
 * handling.
 */
package unnamed;

import PrileVex.CNewsViewApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Canvas to display an image
 */
public final class ImageCanvas extends Canvas implements PublicKeys {

    static {
        MultiME.classLoaded("co");
    }

    private String text = null;
    private Image image = null;

    /**
     * Shared by all instances; setFontSize and the static reset routines replace it.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Built-in defaults; initColors overwrites them from theme colours, and staticClinitSuperClone
     * restores exactly these values.
     */
    private static int backgroundColor = 0xffffff,  // white
            scrollTrackColor = 0x88aaff,
            scrollThumbColor = 0x446688,
            textColor = 0x000000,
            borderColor = 0x0000ff,
            scrollBorderColor = 0x000080;

    /**
     * The offsets are the image pixel at the view's top left. The view size comes from the last
     * paint, so keys before the first paint step by 0.
     */
    private int offsetX = 0, offsetY = 0, viewWidth = 0, viewHeight = 0;
    /**
     * Recomputed on every paint; false when there is no image or it fits.
     */
    private boolean scrollable = false;

    public final void showNotify() {
        super.showNotify();
        try {
            // Any exception from the full-screen switch is ignored so the canvas still shows.
            setFullScreenMode(CNewsViewApp.fullScreen);
        } catch (Throwable t) {
        }
    }

    /**
     * Set the text to display
     * @param t the text to display
     */
    public final void setText(String t) {
        text = t;
        repaint();
    }

    /**
     * Set the image
     * @param i the image to display
     */
    public final void setImage(Image i) {
        image = i;
        // A new image always starts at its top left, whatever the previous image was scrolled to.
        offsetX = 0; offsetY = 0;
        repaint();
    }

    public static void setFontSize(int size) {
        // 0 is small, 1 is medium and any other value is large.
        int fontsize=Font.SIZE_MEDIUM;

        if (size == 0) fontsize = Font.SIZE_SMALL;
        else if (size == 1) fontsize = Font.SIZE_MEDIUM;
        else fontsize = Font.SIZE_LARGE;

        ImageCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontsize);
    }

    /**
     * Each field takes a fixed theme slot; track and thumb use slots 7 and 8, the same slots
     * ListCanvas uses, so both canvases match.
     */
    public static void initColors() {
        ImageCanvas.backgroundColor =
          ThemeManager.getThemeColor(1);
        ImageCanvas.scrollTrackColor =
          ThemeManager.getThemeColor(7);
        ImageCanvas.scrollThumbColor =
          ThemeManager.getThemeColor(8);
        ImageCanvas.textColor =
          ThemeManager.getThemeColor(2);
        ImageCanvas.borderColor =
          ThemeManager.getThemeColor(3);
        ImageCanvas.scrollBorderColor =
          ThemeManager.getThemeColor(9);
    }

    /**
     * Paint the canvas
     * @param g the graphics context to use
     */
    public final void paint(Graphics g) {
        try {
            // Stored so handleKey can size its scroll steps from the last painted view.
            viewHeight = getHeight();
            viewWidth = getWidth();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, viewWidth - 1, viewHeight - 1);

            scrollable = false;
            if (image != null) {
                // Compared with the view minus the 2 px of border; for a 160 px view and a 300 px
                // image, 160 + 0 - 2 = 158 < 300, so the view is scrollable at offset 0.
                if (image.getWidth() > viewWidth - 2 || image.getHeight() > viewHeight - 2) {
                    scrollable = (viewWidth + offsetX - 2 < image.getWidth()) ||
                        (offsetY + viewHeight - 2 < image.getHeight());
                    // Drawn 1 px in from the border and shifted left and up by the offsets, so
                    // offset 100 shows image row 100 at screen row 1.
                    g.drawImage(image, -offsetX + 1, -offsetY + 1, Graphics.TOP | Graphics.LEFT);
                    if (scrollable) {
                        if (image.getHeight() > viewHeight - 2) {
                            g.setColor(scrollTrackColor);
                            g.fillRect(viewWidth - 4, 0, 4, viewHeight - 1);
                            g.setColor(scrollBorderColor);
                            g.drawRect(viewWidth - 4, 0, 4, viewHeight - 1);
                            g.setColor(scrollThumbColor);
                            // Thumb start and length scale the view onto the image: offset 100,
                            // view 160 and image 320 give a thumb at 100 * 160 / 320 = 50 with
                            // length 160 * 160 / 320 = 80.
                            g.fillRect(viewWidth - 4, offsetY * viewHeight / image.getHeight(),
                                    4, viewHeight * viewHeight / image.getHeight());
                            g.setColor(scrollBorderColor); // scrollbar border
                            g.drawRect(viewWidth - 4, offsetY * viewHeight / image.getHeight(),
                                    4, viewHeight * viewHeight / image.getHeight());
                        }
                        // The horizontal bar follows the same scaling with widths in place of
                        // heights.
                        if (image.getWidth() > viewWidth - 2) {
                            g.setColor(scrollTrackColor);
                            g.fillRect(0, viewHeight - 4, viewWidth - 1, 4);
                            g.setColor(scrollBorderColor);
                            g.drawRect(0, viewHeight - 4, viewWidth - 1, 4);
                            g.setColor(scrollThumbColor);
                            g.fillRect(offsetX * viewWidth / image.getWidth(), viewHeight - 4,
                                    viewWidth * viewWidth / image.getWidth(), 4);
                            g.setColor(scrollBorderColor);
                            g.drawRect(offsetX * viewWidth / image.getWidth(), viewHeight - 4,
                                    viewWidth * viewWidth / image.getWidth(), 4);
                        }
                    }
                } else
                    g.drawImage(image, (viewWidth - image.getWidth() - 2) / 2,
                      (viewHeight - image.getHeight() - 2) / 2, Graphics.TOP | Graphics.LEFT);
            } else if (text != null) {
                g.setColor(textColor);
                g.setFont(font);
                // Text is drawn only when there is no image, 2 px in and 4 px down, with 8 px less
                // height than the view.
                StringUtil.drawWrappedText(g, 2, 4, viewWidth - 2, viewHeight - 8,
                  text.toCharArray(), font);
            }

            g.setColor(borderColor);
            // The border is drawn last so it sits over the image and scrollbars.
            g.drawRect(0, 0, viewWidth - 1, viewHeight - 1);
        } catch (Throwable t) {
        }
    }

    public void keyPressed(int kc) { MultiME.globalKeyPressed(this, kc); }
    /**
     * Presses and repeats share one handler, so holding an arrow key keeps scrolling.
     */
    public void __keyPressed(int kc) { handleKey(kc); }
    public void keyRepeated(int kc) { MultiME.globalKeyRepeated(this, kc); }
    public void __keyRepeated(int kc) { handleKey(kc); }
    public void keyReleased(int kc) { MultiME.globalKeyReleased(this, kc); }
    public void __keyReleased(int kc) { }

    private final void handleKey(int code) {
        switch (getGameAction(code)) {
            case UP:
                if (offsetY > 0) {
                    // Steps are a tenth of the view, so 16 px in a 160 px view. UP and LEFT clamp
                    // at 0; DOWN and RIGHT go on while the image extends past the view inside its
                    // 1 px border plus offset, so they can pass the end by less than one step.
                    offsetY -= (viewHeight / 10);
                    if (offsetY < 0) offsetY = 0;
                    repaint();
                }
                break;
            case DOWN:
                // With a 160 px view and a 300 px image, DOWN steps while 300 > 158 + offsetY, so
                // offsets 0, 16, ... 128, 144 all step and the last step reaches 160.
                if (image != null &&
                  image.getHeight() > viewHeight - 2 + offsetY) {
                    offsetY += (viewHeight / 10);
                    repaint();
                }
                break;
            case RIGHT:
                if (image != null &&
                  image.getWidth() > viewWidth - 2 + offsetX) {
                    offsetX += (viewWidth / 10);
                    repaint();
                }
                break;
            case LEFT:
                if (offsetX > 0) {
                    offsetX -= (viewWidth / 10);
                    if (offsetX < 0) offsetX = 0;
                    repaint();
                }
                break;
            // Key 0 is tested on the raw key code only when it maps to none of the four
            // directions.
            default: if (code == KEY_NUM0) CNewsViewApp.keyZeroPressed(this);
        }
    }

    // re-runs the static initialisation
    public static void staticClinitSuperClone() {
        // Restores the field initialiser values, including the small plain font.
        MultiME.classLoaded("co");
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        backgroundColor = 0xffffff;
        scrollTrackColor = 0x88aaff;
        scrollThumbColor = 0x446688;
        textColor = 0x000000;
        borderColor = 0x0000ff;
        scrollBorderColor = 0x000080;
    }

    // resets the static state
    public static void staticSuperCleaningRoutine() {
        // Clears the shared font and colours; initColors or staticClinitSuperClone must run before
        // the next paint.
        font = null;
        backgroundColor = 0;
        scrollTrackColor = 0;
        scrollThumbColor = 0;
        textColor = 0;
        borderColor = 0;
        scrollBorderColor = 0;
    }
}
