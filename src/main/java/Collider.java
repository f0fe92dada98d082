import java.util.Vector;

/**
 * Collects the boxes of one frame and finds the pairs that overlap. Each box sweeps linearly
 * from its start pose to its current pose over the step (t from 0 to 1.0); a pair's contact is
 * the last t before the two boxes overlap and the axis of least penetration at the touch. The
 * contact of a pair is worked out once, when findContacts finds the pair, so both boxes of the
 * pair get the same fraction and opposite normals whatever order the cars ask in.
 */
public final class Collider {
    public static final class Contact {
        public long fraction;
        public CameraMath normal;
    }

    /** Two overlapping boxes and their contact, with the normal pointing towards b. */
    private static final class Pair {
        Bounds a;
        Bounds b;
        Contact contact;
    }

    private static final long ONE = 1048576L;
    private static final long HALF_TURN = 180L << 20;
    private static final long FULL_TURN = 360L << 20;
    private static final int HALVINGS = 10;

    private final Vector boxes = new Vector();
    private final Vector pairs = new Vector();
    /** Poses of the two boxes under test: centre x, y, width axis x, y, length axis x, y. */
    private final long[] poseA = new long[6];
    private final long[] poseB = new long[6];
    /** The least-penetration axis of the last test, pointing from a towards b. */
    private long axisX;
    private long axisY;

    /** Adds a box to this frame; a box already added is ignored. */
    public void add(Bounds b) {
        if (b != null && !boxes.contains(b)) {
            boxes.addElement(b);
        }
    }

    /** Finds every pair of added boxes whose current poses overlap. */
    public void findContacts() {
        pairs.removeAllElements();
        int n = boxes.size();
        for (int i = 0; i < n; i++) {
            Bounds a = (Bounds) boxes.elementAt(i);
            for (int j = i + 1; j < n; j++) {
                Bounds b = (Bounds) boxes.elementAt(j);
                if (penetration(a, b, ONE) > 0) {
                    pairs.addElement(sweep(a, b));
                }
            }
        }
    }

    public boolean hasContacts() {
        return !pairs.isEmpty();
    }

    /** The earliest contact among b's pairs, or null if b overlaps nothing. */
    public Contact findContact(Bounds b) {
        Contact best = null;
        for (int i = 0; i < pairs.size(); i++) {
            Pair p = (Pair) pairs.elementAt(i);
            if (p.a != b && p.b != b) {
                continue;
            }
            if (best == null || p.contact.fraction < best.fraction) {
                best = new Contact();
                best.fraction = p.contact.fraction;
                best.normal = new CameraMath(p.contact.normal.x, p.contact.normal.y);
                if (p.a == b) {
                    best.normal.set(-best.normal.x, -best.normal.y);
                }
            }
        }
        return best;
    }

    /** Ends the frame: start poses move on to the current ones, boxes and pairs are dropped. */
    public void resolve() {
        for (int i = 0; i < boxes.size(); i++) {
            ((Bounds) boxes.elementAt(i)).commit();
        }
        boxes.removeAllElements();
        pairs.removeAllElements();
    }

    /** The contact of a pair that overlaps at its current poses. */
    private Pair sweep(Bounds a, Bounds b) {
        Contact c = new Contact();
        if (penetration(a, b, 0) > 0) {
            // Already overlapping at the start: keep the current pose, push out along the
            // least-penetration axis of the current poses.
            c.fraction = ONE;
            penetration(a, b, ONE);
        } else {
            long apart = 0;
            long touching = ONE;
            for (int i = 0; i < HALVINGS; i++) {
                long mid = (apart + touching) >> 1;
                if (penetration(a, b, mid) > 0) {
                    touching = mid;
                } else {
                    apart = mid;
                }
            }
            c.fraction = apart;
            penetration(a, b, touching);
        }
        c.normal = new CameraMath(axisX, axisY);
        c.normal.normalize();
        Pair p = new Pair();
        p.a = a;
        p.b = b;
        p.contact = c;
        return p;
    }

    /**
     * Separating-axis test of a and b at time t of the step: the least penetration over the
     * four box axes (0 or less means apart); its axis is left in axisX, axisY.
     */
    private long penetration(Bounds a, Bounds b, long t) {
        pose(a, t, poseA);
        pose(b, t, poseB);
        long dx = poseB[0] - poseA[0];
        long dy = poseB[1] - poseA[1];
        long least = Long.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            long[] p = i < 2 ? poseA : poseB;
            long nx = p[2 + 2 * (i & 1)];
            long ny = p[3 + 2 * (i & 1)];
            long dist = dx * nx + dy * ny >> 20;
            long pen = radius(a, poseA, nx, ny) + radius(b, poseB, nx, ny) - Math.abs(dist);
            if (pen < least) {
                least = pen;
                axisX = dist < 0 ? -nx : nx;
                axisY = dist < 0 ? -ny : ny;
            }
        }
        return least;
    }

    /** Half the extent of box b with pose p along the unit axis (nx, ny). */
    private static long radius(Bounds b, long[] p, long nx, long ny) {
        long w = Math.abs(p[2] * nx + p[3] * ny >> 20);
        long l = Math.abs(p[4] * nx + p[5] * ny >> 20);
        return (b.halfWidth * w >> 20) + (b.halfLength * l >> 20);
    }

    /** The pose of b at time t, between its start and current pose, turning the short way. */
    private static void pose(Bounds b, long t, long[] out) {
        long turn = (b.angle - b.startAngle) % FULL_TURN;
        if (turn > HALF_TURN) {
            turn -= FULL_TURN;
        } else if (turn <= -HALF_TURN) {
            turn += FULL_TURN;
        }
        long degrees = (b.startAngle + (turn * t >> 20)) % FULL_TURN;
        long angle = degrees * FixedMath.PI / HALF_TURN;
        long s = FixedMath.sin(angle);
        long c = FixedMath.cos(angle);
        out[0] = b.startX + ((b.x - b.startX) * t >> 20);
        out[1] = b.startY + ((b.y - b.startY) * t >> 20);
        out[2] = c;
        out[3] = -s;
        out[4] = s;
        out[5] = c;
    }
}
