/*
 * Caches PNG images from /images/ in a table keyed by name, and draws them on an LCDUI Graphics
 * anchored at their top-left corner or their centre. loadGIF must run for a name before the cached
 * draw methods can find it; for a name not in the table they only print a message.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GIFList {

    public Hashtable imgList = new Hashtable();
    private static final String ImagePath = "/images/";

    public void loadGIF(String imgName) {
        if (imgList.containsKey(imgName)) {
            return;
        }
        String fn = ImagePath + imgName + ".png";
        try {
            // When a load fails, the name stays out of the table.
            imgList.put(imgName, Image.createImage(fn));
        } catch (Exception e) {
            System.out.println("Ooops .. Error reading file " + imgName);
        }
    }

    /**
     * Creates the image from the resource on every call and bypasses the cache; if that fails,
     * nothing is drawn and nothing is printed.
     */
    public static void drawGIFImageRaw(Object loader, String imgName, Graphics g, int x, int y) {
        String fn = ImagePath + imgName + ".png";
        try {
            g.drawImage(Image.createImage(fn), x, y, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
        }
    }

    public void drawGIFImage(String GIFname, Graphics g, int x, int y) {
        if (imgList.containsKey(GIFname)) {
            g.drawImage((Image) imgList.get(GIFname), x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            System.out.println("Ooops .. Error reading file " + GIFname);
        }
    }

    public void drawGIFImageCenter(String GIFname, Graphics g, int x, int y) {
        if (imgList.containsKey(GIFname)) {
            g.drawImage((Image) imgList.get(GIFname), x, y, Graphics.HCENTER
                    | Graphics.VCENTER);
        } else {
            System.out.println("Ooops .. Error reading file " + GIFname);
        }
    }

    public void remove(String in) {
        imgList.remove(in);
    }
}
