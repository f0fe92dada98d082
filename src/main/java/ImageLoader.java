import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images and data from the program's resources. Images are cached by name until
 * Resources.releaseImages clears the cache.
 */
public final class ImageLoader {
    static Hashtable images = new Hashtable();

    public static InputStream openStream(String name) {
        return ImageLoader.class.getResourceAsStream(name);
    }

    /** The whole text of a stream, read as single-byte characters; "" for none. */
    static String readText(InputStream in) {
        StringBuffer text = new StringBuffer();
        if (in != null) {
            try {
                int c;
                while ((c = in.read()) != -1) {
                    text.append((char) c);
                }
                in.close();
            } catch (Exception e) {
            }
        }
        return text.toString();
    }

    public static Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage(name);
                images.put(name, image);
            } catch (Exception e) {
                System.out.println("no image " + name);
            }
        }
        return image;
    }
}
