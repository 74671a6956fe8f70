package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Images the canvases draw: the gradient of their title bars.
 */
public final class ImageFactory {

    static {
        MultiME.classLoaded("ImageFactory");
    }

    /**
     * An image of width x height filled with a vertical gradient: the top row is topColour, each
     * row below steps towards bottomColour. Colours are 0xRRGGBB.
     */
    public static Image createGradient(int width, int height, int topColour, int bottomColour) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        int r = (topColour >> 16) & 0xff, gr = (topColour >> 8) & 0xff, b = topColour & 0xff;
        int dr = ((bottomColour >> 16) & 0xff) - r, dg = ((bottomColour >> 8) & 0xff) - gr,
            db = (bottomColour & 0xff) - b;
        for (int y = 0; y < height; y++) {
            g.setColor(r + dr * y / height, gr + dg * y / height, b + db * y / height);
            g.drawLine(0, y, width - 1, y);
        }
        return image;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ImageFactory");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
