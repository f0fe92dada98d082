import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The scene: the camera rig, the list of models, the tyre marks, and a plain stand-in renderer.
 * The renderer projects each visible model's triangles through the camera and fills them back to
 * front (painter's algorithm) with Graphics.fillTriangle in flat colours shaded by the face normal
 * against the light. Tyre marks and shadows are drawn first, flat, as ground decals; then the
 * model triangles and the particles, sorted by depth.
 *
 * Camera space: f is the camera's direction, r = normalize(f x up) its right, u = r x f its up
 * (so looking along +x, +z is on the right);
 * a point d from the eye lands at x = cx + focal * (d.r) / (d.f), y = cy - focal * (d.u) / (d.f),
 * where (cx, cy) is the centre of the clip shifted by scrollX, scrollY and focal comes from the
 * horizontal field of view over the clip width.
 */
public class PhysicsWorld {
    public static boolean dustEnabled = true;
    public static boolean sprayEnabled = true;
    public static boolean smokeEnabled = true;
    public static boolean skidSmokeEnabled = true;
    public static boolean bodyVariantsEnabled = true;
    public static boolean taillightsEnabled = true;
    public static boolean tyreMarksEnabled = true;
    public static boolean shadowsEnabled = true;
    /** The direction the light travels, unit length. */
    public static long lightX;
    public static long lightY;
    public static long lightZ;
    public static long timeStep;

    private static final long NEAR = 4L << 20;
    private static final int BACKGROUND = 0x283848;
    private static final int SKY = 0x6890C8;
    private static final int GROUND = 0x4C7038;
    private static final int SHADOW = 0x282828;
    private static final int MARKS = 64;
    /** Three times 6 world units, in the sum-of-three-depths key. */
    private static final long LIGHT_BIAS = 18L << 20;

    public Event cameraRig = new Event();
    public int scrollX;
    public int scrollY;
    public int scrollMode;
    /** Bumped by every draw; Sprite joins marks laid on consecutive frames. */
    int frame;

    private Vector models = new Vector();
    private long fov = 60L << 20;
    private boolean backdropDrawn;
    private long[] marks = new long[MARKS * 12];
    private int[] markColours = new int[MARKS];
    private int markCount;
    private int markNext;

    // The view of the current call, set by prepare.
    private int clipX, clipY, clipW, clipH, centreX, centreY;
    private long focal8;
    private long ex, ey, ez, fx, fy, fz, rx, rz, ux, uy, uz;

    // Per-model vertices in world space (w*) and camera space (c*).
    private long[] wx = new long[64], wy = new long[64], wz = new long[64];
    private long[] cx = new long[64], cy = new long[64], cz = new long[64];
    // A polygon before and after clipping against the near plane.
    private long[] px = new long[8], py = new long[8], pz = new long[8];
    private long[] qx = new long[8], qy = new long[8], qz = new long[8];
    private int[] sx = new int[8], sy = new int[8];
    private Vec3 tmpA = new Vec3();
    private Vec3 tmpB = new Vec3();

    // The sorted items: keys (depth) and 8 ints each: kind (0 triangle, 1 disc), colour, points.
    private long[] keys = new long[256];
    private int[] items = new int[256 * 8];
    private int[] order = new int[256];
    private int itemCount;

    static {
        setSunDirection(314573, -1048576, 419430);
    }

    public static void setSunDirection(int x, int y, int z) {
        Vec3 v = new Vec3(x, y, z);
        v.normalize();
        lightX = v.x;
        lightY = v.y;
        lightZ = v.z;
    }

    /** The horizontal field of view over the clip width, in fixed-point degrees. */
    public void setFieldOfView(long fovDegrees) {
        fov = fovDegrees;
    }

    /** Adds a model once; a model already in the list stays where it is. */
    public void add(Model m) {
        if (m != null && !models.contains(m)) {
            models.addElement(m);
        }
    }

    public void remove(Model m) {
        models.removeElement(m);
    }

    public void releaseAll() {
        models.removeAllElements();
    }

    /** Empties the tyre marks. */
    public void clearMarks() {
        markCount = 0;
        markNext = 0;
    }

    /** Keeps one tyre mark piece, the quad a b c d, dropping the oldest beyond MARKS. */
    void addMark(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int colour) {
        int o = markNext * 12;
        Vec3[] p = {a, b, c, d};
        for (int i = 0; i < 4; i++) {
            marks[o++] = p[i].x;
            marks[o++] = p[i].y;
            marks[o++] = p[i].z;
        }
        markColours[markNext] = colour;
        markNext = (markNext + 1) % MARKS;
        if (markCount < MARKS) {
            markCount++;
        }
    }

    /** Sky above the horizon and ground below, in the clip; the next draw then does not clear. */
    public void drawBackdrop(Graphics g) {
        if (!prepare(g)) {
            return;
        }
        // The horizon is where the level direction (fx, 0, fz) lands on the screen.
        long hf = fx * fx + fz * fz >> 20;
        long hu = fx * ux + fz * uz >> 20;
        int horizon;
        if (hf <= 0) {
            horizon = fy > 0 ? clipY + clipH : clipY;
        } else {
            horizon = clamp(centreY - (focal8 * hu / hf >> 8), clipY, clipY + clipH);
        }
        g.setColor(SKY);
        g.fillRect(clipX, clipY, clipW, horizon - clipY);
        g.setColor(GROUND);
        g.fillRect(clipX, horizon, clipW, clipY + clipH - horizon);
        backdropDrawn = true;
    }

    /**
     * Fills the world-space quad a b c d at once in the colour, clipped against the near plane,
     * so road pieces passing under the camera still draw.
     */
    public void fillQuad(Graphics g, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int colour) {
        if (!prepare(g)) {
            return;
        }
        toCamera(a.x, a.y, a.z, px, py, pz, 0);
        toCamera(b.x, b.y, b.z, px, py, pz, 1);
        toCamera(c.x, c.y, c.z, px, py, pz, 2);
        toCamera(d.x, d.y, d.z, px, py, pz, 3);
        fillClipped(g, 4, colour);
    }

    /** Renders the scene inside g's clip. */
    public void draw(Graphics g) {
        frame++;
        if (!prepare(g)) {
            backdropDrawn = false;
            return;
        }
        if (!backdropDrawn) {
            g.setColor(BACKGROUND);
            g.fillRect(clipX, clipY, clipW, clipH);
        }
        backdropDrawn = false;
        // Ground decals first: the tyre marks, oldest first, then the shadows.
        for (int i = 0; i < markCount; i++) {
            int m = (markNext - markCount + i + MARKS) % MARKS;
            for (int k = 0; k < 4; k++) {
                int o = m * 12 + k * 3;
                toCamera(marks[o], marks[o + 1], marks[o + 2], px, py, pz, k);
            }
            fillClipped(g, 4, markColours[m]);
        }
        itemCount = 0;
        for (int i = 0; i < models.size(); i++) {
            Model m = (Model) models.elementAt(i);
            if (m.visible && m.renderMode == 1) {
                collect(g, m);
            }
        }
        for (int i = 0; i < models.size(); i++) {
            Model m = (Model) models.elementAt(i);
            if (m.visible && m.renderMode != 1) {
                collect(g, m);
            }
        }
        for (int i = 0; i < Resources.particles.size(); i++) {
            collect((Particle) Resources.particles.elementAt(i));
        }
        sortItems();
        for (int n = 0; n < itemCount; n++) {
            int o = order[n] * 8;
            g.setColor(items[o + 1]);
            if (items[o] == 0) {
                g.fillTriangle(items[o + 2], items[o + 3], items[o + 4], items[o + 5],
                        items[o + 6], items[o + 7]);
            } else {
                int r = items[o + 4];
                g.fillArc(items[o + 2] - r, items[o + 3] - r, 2 * r, 2 * r, 0, 360);
            }
        }
    }

    /**
     * Transforms a model's vertices and turns its faces into items. A shadow (render mode 1) is
     * filled flat at once, which puts it under everything sorted later.
     */
    private void collect(Graphics g, Model m) {
        long[] v = m.vertices;
        int count = v.length / 3;
        if (count > wx.length) {
            wx = new long[count];
            wy = new long[count];
            wz = new long[count];
            cx = new long[count];
            cy = new long[count];
            cz = new long[count];
        }
        Vec3 p = tmpA;
        CarPhysics t = m.transform;
        for (int i = 0; i < count; i++) {
            p.set(v[3 * i], v[3 * i + 1], v[3 * i + 2]);
            t.transform(p);
            wx[i] = p.x + m.position.x;
            wy[i] = p.y + m.position.y;
            wz[i] = p.z + m.position.z;
            toCamera(wx[i], wy[i], wz[i], cx, cy, cz, i);
        }
        // A mirroring transform turns the winding over; a flattening one leaves no side to cull.
        long det = (t.m00 * ((t.m11 * t.m22 - t.m12 * t.m21) >> 20)
                - t.m01 * ((t.m10 * t.m22 - t.m12 * t.m20) >> 20)
                + t.m02 * ((t.m10 * t.m21 - t.m11 * t.m20) >> 20)) >> 20;
        int side = det > 16384 ? 1 : (det < -16384 ? -1 : 0);
        int[] f = m.faces;
        Vec3 n = tmpB;
        for (int k = 0; k < f.length; k += 3) {
            int a = f[k];
            int b = f[k + 1];
            int c = f[k + 2];
            if (cz[a] < NEAR || cz[b] < NEAR || cz[c] < NEAR) {
                continue;
            }
            int x0 = project(cx[a], cz[a], centreX, 1);
            int y0 = project(cy[a], cz[a], centreY, -1);
            int x1 = project(cx[b], cz[b], centreX, 1);
            int y1 = project(cy[b], cz[b], centreY, -1);
            int x2 = project(cx[c], cz[c], centreX, 1);
            int y2 = project(cy[c], cz[c], centreY, -1);
            if (Math.max(x0, Math.max(x1, x2)) < clipX || Math.min(x0, Math.min(x1, x2)) >= clipX + clipW
                    || Math.max(y0, Math.max(y1, y2)) < clipY
                    || Math.min(y0, Math.min(y1, y2)) >= clipY + clipH) {
                continue;
            }
            int colour = m.colours[k / 3];
            if (m.renderMode == 1) {
                g.setColor(SHADOW);
                g.fillTriangle(x0, y0, x1, y1, x2, y2);
                continue;
            }
            long ax = wx[b] - wx[a];
            long ay = wy[b] - wy[a];
            long az = wz[b] - wz[a];
            long bx = wx[c] - wx[a];
            long by = wy[c] - wy[a];
            long bz = wz[c] - wz[a];
            n.set(ay * bz - az * by >> 20, az * bx - ax * bz >> 20, ax * by - ay * bx >> 20);
            n.normalize();
            if (side != 0) {
                long facing = n.x * (ex - wx[a]) + n.y * (ey - wy[a]) + n.z * (ez - wz[a]) >> 20;
                if (facing * side <= 0) {
                    continue;
                }
                n.scale(side << 20);
            }
            if (m.renderMode != 2) {
                long lit = -(n.x * lightX + n.y * lightY + n.z * lightZ >> 20);
                if (side == 0) {
                    lit = Math.abs(lit);
                }
                long shade = 524288L + (Math.max(0L, lit) >> 1);
                if (m.variant == 1) {
                    shade = shade * 5 / 8;
                }
                colour = scale(colour, shade);
            }
            // Lights sit on a body face; a little nearer keeps them in front of it.
            int o = item(cz[a] + cz[b] + cz[c] - (m.renderMode == 2 ? LIGHT_BIAS : 0));
            items[o] = 0;
            items[o + 1] = colour;
            items[o + 2] = x0;
            items[o + 3] = y0;
            items[o + 4] = x1;
            items[o + 5] = y1;
            items[o + 6] = x2;
            items[o + 7] = y2;
        }
    }

    /** A puff becomes a disc whose radius grows with its size and age. */
    private void collect(Particle p) {
        toCamera(p.position.x, p.position.y, p.position.z, px, py, pz, 0);
        if (pz[0] < NEAR) {
            return;
        }
        // 20 world units (one metre) per 1.0 of size at birth, growing to 2.5 times that.
        long radius = p.size * 20 * (1048576L + 3 * Math.min(p.age, Particle.LIFE) / 2
                * 1048576L / Particle.LIFE) >> 20;
        int r = (int) Math.min(4096L, focal8 * radius / pz[0] >> 8);
        if (r < 1) {
            r = 1;
        }
        int o = item(3 * pz[0]);
        items[o] = 1;
        items[o + 1] = p.colour;
        items[o + 2] = project(px[0], pz[0], centreX, 1);
        items[o + 3] = project(py[0], pz[0], centreY, -1);
        items[o + 4] = r;
    }

    /** Makes room for one more item with the depth key and returns its offset in items. */
    private int item(long key) {
        if (itemCount == keys.length) {
            long[] k = new long[itemCount * 2];
            int[] it = new int[itemCount * 16];
            System.arraycopy(keys, 0, k, 0, itemCount);
            System.arraycopy(items, 0, it, 0, itemCount * 8);
            keys = k;
            items = it;
            order = new int[itemCount * 2];
        }
        keys[itemCount] = key;
        return 8 * itemCount++;
    }

    /** Orders the items farthest first (a shell sort). */
    private void sortItems() {
        for (int i = 0; i < itemCount; i++) {
            order[i] = i;
        }
        for (int gap = itemCount / 2; gap > 0; gap /= 2) {
            for (int i = gap; i < itemCount; i++) {
                int v = order[i];
                int j = i;
                while (j >= gap && keys[order[j - gap]] < keys[v]) {
                    order[j] = order[j - gap];
                    j -= gap;
                }
                order[j] = v;
            }
        }
    }

    /**
     * Clips the polygon px/py/pz (camera space) against the near plane, projects it and fills it
     * as a fan of triangles.
     */
    private void fillClipped(Graphics g, int count, int colour) {
        int out = 0;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            boolean inI = pz[i] >= NEAR;
            boolean inJ = pz[j] >= NEAR;
            if (inI) {
                qx[out] = px[i];
                qy[out] = py[i];
                qz[out] = pz[i];
                out++;
            }
            if (inI != inJ) {
                long t = (NEAR - pz[i] << 20) / (pz[j] - pz[i]);
                qx[out] = px[i] + ((px[j] - px[i]) * t >> 20);
                qy[out] = py[i] + ((py[j] - py[i]) * t >> 20);
                qz[out] = NEAR;
                out++;
            }
        }
        if (out < 3) {
            return;
        }
        for (int i = 0; i < out; i++) {
            sx[i] = project(qx[i], qz[i], centreX, 1);
            sy[i] = project(qy[i], qz[i], centreY, -1);
        }
        g.setColor(colour);
        for (int i = 1; i + 1 < out; i++) {
            g.fillTriangle(sx[0], sy[0], sx[i], sy[i], sx[i + 1], sy[i + 1]);
        }
    }

    /** Takes the clip and the camera of this call; false when the clip is empty. */
    private boolean prepare(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        if (clipW <= 0 || clipH <= 0) {
            return false;
        }
        centreX = clipX + clipW / 2 + scrollX;
        centreY = clipY + clipH / 2 + scrollY;
        long half = (fov >> 1) * FixedMath.PI / (180L << 20);
        long sin = FixedMath.sin(half);
        if (sin < 1024) {
            sin = 1024;
        }
        focal8 = ((long) clipW << 7) * FixedMath.cos(half) / sin;
        Vec3 e = cameraRig.position;
        ex = e.x;
        ey = e.y;
        ez = e.z;
        Vec3 f = tmpA;
        f.set(cameraRig.direction);
        f.normalize();
        if (f.x == 0 && f.y == 0 && f.z == 0) {
            f.set(1048576L, 0, 0);
        }
        fx = f.x;
        fy = f.y;
        fz = f.z;
        // r = normalize(f x up) = normalize(-fz, 0, fx); straight up or down keeps r = (0, 0, 1).
        Vec3 r = tmpB;
        r.set(-fz, 0, fx);
        r.normalize();
        if (r.x == 0 && r.z == 0) {
            r.set(0, 0, 1048576L);
        }
        rx = r.x;
        rz = r.z;
        // u = r x f
        ux = -(rz * fy) >> 20;
        uy = rz * fx - rx * fz >> 20;
        uz = rx * fy >> 20;
        return true;
    }

    /** Stores the world point (x, y, z) in camera space at index i of the arrays. */
    private void toCamera(long x, long y, long z, long[] ox, long[] oy, long[] oz, int i) {
        long dx = x - ex;
        long dy = y - ey;
        long dz = z - ez;
        ox[i] = dx * rx + dz * rz >> 20;
        oy[i] = dx * ux + dy * uy + dz * uz >> 20;
        oz[i] = dx * fx + dy * fy + dz * fz >> 20;
    }

    /** Screen coordinate of a camera-space coordinate at depth z (z at least NEAR). */
    private int project(long v, long z, int centre, int sign) {
        return clamp(centre + sign * (focal8 * v / z >> 8), -32000, 32000);
    }

    private static int clamp(long v, int lo, int hi) {
        return (int) Math.max(lo, Math.min(hi, v));
    }

    private static int scale(int rgb, long f) {
        int r = (int) (((rgb >> 16) & 255) * f >> 20);
        int g = (int) (((rgb >> 8) & 255) * f >> 20);
        int b = (int) ((rgb & 255) * f >> 20);
        return (Math.min(r, 255) << 16) | (Math.min(g, 255) << 8) | Math.min(b, 255);
    }
}
