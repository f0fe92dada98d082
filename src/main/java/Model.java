import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A mesh placed in the world, drawn by PhysicsWorld's plain stand-in renderer: world point =
 * position + transform.transform(copy of vertex). Meshes face -z (model +x is the car's left,
 * y up).
 *
 * Mesh resource format, plain text, one item a line ('#' starts a comment line):
 *   v x y z            a vertex in decimal world units, e.g. "v -18 8 42.5"
 *   f a b c            a triangle of 0-based vertex indices, in the texture's colour
 *   f a b c RRGGBB     a triangle in its own hex colour
 * Triangles wind counter-clockwise seen from outside; the back of a face is not drawn.
 * Parsed meshes are cached by name and shared. The texture is a plain placeholder image whose
 * pixel (0, 0) is the colour; without one the colour is grey.
 */
public class Model extends Entity {
    private static Hashtable cache = new Hashtable();

    /** The mesh's bounding-box centre in model space. */
    public Vec3 origin = new Vec3();
    public int flags;
    public int detail;
    int lod;
    /** 0 lit, 1 shadow (flat dark, under everything), 2 light (unlit). */
    int renderMode;
    /** 1 draws the body darker, in shade. */
    int variant;
    /** Shared with the cache: x, y, z per vertex, fixed point. */
    long[] vertices;
    /** Shared with the cache: three vertex indices per triangle. */
    int[] faces;
    /** One colour per triangle, the texture's where the mesh gives none. */
    int[] colours;

    public Model(String mesh, String texture) {
        Object[] data = load(mesh);
        vertices = (long[]) data[0];
        faces = (int[]) data[1];
        origin.set((Vec3) data[3]);
        int[] own = (int[]) data[2];
        int base = colourOf(texture);
        colours = new int[own.length];
        for (int i = 0; i < own.length; i++) {
            colours[i] = own[i] < 0 ? base : own[i];
        }
    }

    public static void clearCache() {
        cache.clear();
    }

    public void setLod(int lod) {
        this.lod = lod;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    private static int colourOf(String texture) {
        Image image = texture == null ? null : ImageLoader.loadImage(texture);
        if (image == null) {
            return 0x808080;
        }
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** {vertices, faces, face colours (-1 for none), origin}, parsed once per name. */
    private static Object[] load(String name) {
        Object[] data = (Object[]) cache.get(name);
        if (data != null) {
            return data;
        }
        InputStream in = name == null ? null : ImageLoader.openStream(name);
        if (in == null) {
            System.out.println("no mesh " + name);
        }
        String s = ImageLoader.readText(in);
        long[] v = new long[48];
        int vCount = 0;
        int[] f = new int[48];
        int[] col = new int[16];
        int fCount = 0;
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String[] w = words(s.substring(start, end));
            start = end + 1;
            if (w.length >= 4 && w[0].equals("v")) {
                if (vCount + 3 > v.length) {
                    long[] n = new long[v.length * 2];
                    System.arraycopy(v, 0, n, 0, vCount);
                    v = n;
                }
                for (int i = 1; i <= 3; i++) {
                    v[vCount++] = Config.parseFixed(w[i]);
                }
            } else if (w.length >= 4 && w[0].equals("f")) {
                if (fCount + 1 > col.length) {
                    int[] n = new int[f.length * 2];
                    System.arraycopy(f, 0, n, 0, fCount * 3);
                    f = n;
                    n = new int[col.length * 2];
                    System.arraycopy(col, 0, n, 0, fCount);
                    col = n;
                }
                for (int i = 1; i <= 3; i++) {
                    f[fCount * 3 + i - 1] = Integer.parseInt(w[i]);
                }
                col[fCount++] = w.length >= 5 ? Integer.parseInt(w[4], 16) : -1;
            }
        }
        long[] vertices = new long[vCount];
        System.arraycopy(v, 0, vertices, 0, vCount);
        int[] faces = new int[fCount * 3];
        System.arraycopy(f, 0, faces, 0, fCount * 3);
        int[] colours = new int[fCount];
        System.arraycopy(col, 0, colours, 0, fCount);
        Vec3 origin = new Vec3();
        if (vCount > 0) {
            long[] lo = {vertices[0], vertices[1], vertices[2]};
            long[] hi = {vertices[0], vertices[1], vertices[2]};
            for (int i = 0; i < vCount; i++) {
                lo[i % 3] = Math.min(lo[i % 3], vertices[i]);
                hi[i % 3] = Math.max(hi[i % 3], vertices[i]);
            }
            origin.set(lo[0] + hi[0] >> 1, lo[1] + hi[1] >> 1, lo[2] + hi[2] >> 1);
        }
        data = new Object[] {vertices, faces, colours, origin};
        if (name != null) {
            cache.put(name, data);
        }
        return data;
    }

    private static String[] words(String line) {
        line = line.trim();
        if (line.length() == 0 || line.charAt(0) == '#') {
            return new String[0];
        }
        String[] w = new String[5];
        int n = 0;
        int i = 0;
        while (i < line.length() && n < w.length) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int j = i;
            while (j < line.length() && line.charAt(j) > ' ') {
                j++;
            }
            if (j > i) {
                w[n++] = line.substring(i, j);
            }
            i = j;
        }
        String[] result = new String[n];
        System.arraycopy(w, 0, result, 0, n);
        return result;
    }
}
