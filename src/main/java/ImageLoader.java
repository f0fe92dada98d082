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
