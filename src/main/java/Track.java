import javax.microedition.lcdui.Graphics;

/**
 * The road: a closed centre line of points in world units, its widths and the tables that
 * give surface, shade, curve warnings and the AI line by progress. Progress is the distance
 * along the centre line in world units, wrapping at length. Lateral offsets are world units,
 * positive to the right of the direction of travel; widths are local units (metres).
 * RaceScreen builds it in steps: load, loadCentreLine, applyConfig, buildEdges, loadStart.
 */
public final class Track extends TrackDefinition {
    public static final class Focus {
        public Vec3 point;
    }

    public PhysicsWorld world;
    public Vec3[] segments;
    public Vec3[] trackPoints;
    public long[] segmentStarts;
    private long[] segmentLengths;
    /** Unit direction of each segment, and its right-hand side (y is 0). */
    private Vec3[] directions;
    private Vec3[] rights;
    private Vec3[] leftEdges;
    private Vec3[] rightEdges;
    private Vec3[] leftVerges;
    private Vec3[] rightVerges;
    public long length;
    public long halfLength;
    public long roadWidth;
    public long laneWidth;
    public long shoulderWidth;
    public long offRoadSpeed;
    public long offRoadDrag;
    public long bumpScale;
    public long tiltAngle;
    public long[] curveStarts;
    public int[] curveTypes;
    public long[] leftSurfaceStarts;
    public int[] leftSurfaceTypes;
    public long[] rightSurfaceStarts;
    public int[] rightSurfaceTypes;
    public long[] leftShadeStarts;
    public int[] leftShadeTypes;
    public long[] rightShadeStarts;
    public int[] rightShadeTypes;
    public long[] aiLineStarts;
    public long[] aiLineOffsets;
    public int[] aiSegments;
    public Focus focusPoint;
    private long startProgress;

    /** Step 1: the track's dimensions and off-road behaviour. */
    public void load(PhysicsWorld world, Config config) {
        this.world = world;
        scale = config.getInt("scale");
        roadWidth = config.getLong("roadWidth");
        laneWidth = config.getLong("laneWidth");
        shoulderWidth = config.getLong("shoulderWidth");
        offRoadSpeed = config.getLong("offRoadSpeed");
        offRoadDrag = config.getLong("offRoadDrag");
        bumpScale = config.getLong("bumpScale");
        tiltAngle = config.getLong("tiltAngle");
    }

    /** Step 2: the centre line from the layout resource, its segments and the lap length. */
    public void loadCentreLine(String layout) {
        long[] p = new Config(layout).getLongArray("points");
        int n = p.length / 3;
        segments = new Vec3[n];
        segmentStarts = new long[n];
        segmentLengths = new long[n];
        directions = new Vec3[n];
        rights = new Vec3[n];
        for (int i = 0; i < n; i++) {
            segments[i] = new Vec3(p[3 * i], p[3 * i + 1], p[3 * i + 2]);
        }
        length = 0;
        for (int i = 0; i < n; i++) {
            Vec3 d = new Vec3();
            d.copy(segments[(i + 1) % n]);
            d.sub(segments[i]);
            d.y = 0;
            segmentStarts[i] = length;
            segmentLengths[i] = d.length();
            length += segmentLengths[i];
            d.normalize();
            directions[i] = d;
            rights[i] = new Vec3(-d.z, 0, d.x);
        }
        halfLength = length / 2;
        trackPoints = segments;
    }

    /** Step 3: the tables by progress: curve signs, surfaces, shade and the AI line. */
    public void applyConfig(Config config) {
        curveStarts = config.getLongArray("curve.starts");
        curveTypes = config.getIntArray("curve.types");
        leftSurfaceStarts = config.getLongArray("surface.left.starts");
        leftSurfaceTypes = config.getIntArray("surface.left.types");
        rightSurfaceStarts = config.getLongArray("surface.right.starts");
        rightSurfaceTypes = config.getIntArray("surface.right.types");
        leftShadeStarts = config.getLongArray("shade.left.starts");
        leftShadeTypes = config.getIntArray("shade.left.types");
        rightShadeStarts = config.getLongArray("shade.right.starts");
        rightShadeTypes = config.getIntArray("shade.right.types");
        aiLineStarts = config.getLongArray("ai.starts");
        aiLineOffsets = config.getLongArray("ai.offsets");
        aiSegments = new int[aiLineStarts.length];
        for (int i = 0; i < aiSegments.length; i++) {
            aiSegments[i] = segmentAt(aiLineStarts[i], i == 0 ? 0 : aiSegments[i - 1]);
        }
    }

    /**
     * Step 4: the road and verge edges at every centre point, mitred between the two segments
     * that meet there so the drawn road has no gaps.
     */
    public void buildEdges(long laneWidth, long roadWidth) {
        int n = segments.length;
        leftEdges = new Vec3[n];
        rightEdges = new Vec3[n];
        leftVerges = new Vec3[n];
        rightVerges = new Vec3[n];
        long half = roadWidth / 2 * 20;
        long verge = half + shoulderWidth * 20;
        for (int i = 0; i < n; i++) {
            Vec3 a = rights[(i + n - 1) % n];
            Vec3 b = rights[i];
            Vec3 mitre = new Vec3(a.x + b.x, 0, a.z + b.z);
            mitre.normalize();
            long cos = mitre.dot(b);
            leftEdges[i] = edge(i, mitre, -(half << 20) / cos);
            rightEdges[i] = edge(i, mitre, (half << 20) / cos);
            leftVerges[i] = edge(i, mitre, -(verge << 20) / cos);
            rightVerges[i] = edge(i, mitre, (verge << 20) / cos);
        }
    }

    private Vec3 edge(int i, Vec3 side, long distance) {
        Vec3 v = new Vec3();
        v.copy(side);
        v.scale(distance);
        v.add(segments[i]);
        return v;
    }

    /** Step 5: the start line, read from the layout resource. */
    public void loadStart(String layout) {
        long start = new Config(layout).getLong("start");
        if (start != -911) {
            startProgress = start;
            focusPoint = new Focus();
            focusPoint.point = centerAt(start, 0);
        }
    }

    /** The segment that holds progress, searched onward from hint. */
    public int segmentAt(long progress, int hint) {
        progress = wrap(progress);
        int n = segments.length;
        int i = hint < 0 || hint >= n ? 0 : hint;
        for (int k = 0; k < n; k++) {
            if (progress >= segmentStarts[i] && progress < segmentStarts[i] + segmentLengths[i]) {
                return i;
            }
            i = (i + 1) % n;
        }
        return 0;
    }

    private long wrap(long progress) {
        progress %= length;
        return progress < 0 ? progress + length : progress;
    }

    /** Centre point at progress, taken on segment seg. */
    public Vec3 pointOnSegment(long progress, int seg) {
        long along = wrap(progress) - segmentStarts[seg];
        if (along > segmentLengths[seg]) {
            along -= length;
        }
        long t = (along << 20) / segmentLengths[seg];
        Vec3 a = segments[seg];
        Vec3 b = segments[(seg + 1) % segments.length];
        return new Vec3(a.x + ((b.x - a.x) * t >> 20), a.y + ((b.y - a.y) * t >> 20),
                a.z + ((b.z - a.z) * t >> 20));
    }

    public Vec3 centerAt(long progress, int hint) {
        return pointOnSegment(progress, segmentAt(progress, hint));
    }

    public Vec3 groundAt(long progress, int hint) {
        return centerAt(progress, hint);
    }

    public Vec3 pointAt(int seg) {
        Vec3 v = new Vec3();
        v.copy(segments[seg]);
        return v;
    }

    /** The point lateral world units to the left of the centre line at progress (where
     * lateralOffsetAt gives -lateral). */
    public Vec3 pointAt(long progress, long lateral, int hint) {
        int seg = segmentAt(progress, hint);
        Vec3 v = pointOnSegment(progress, seg);
        v.x -= rights[seg].x * lateral >> 20;
        v.z -= rights[seg].z * lateral >> 20;
        return v;
    }

    /** Progress of the world point (x, z): its projection on the nearest segment. */
    public long progressAt(long x, long z, int hint) {
        int best = nearestSegment(x, z);
        long along = (x - segments[best].x) * directions[best].x
                + (z - segments[best].z) * directions[best].z >> 20;
        along = Math.max(0, Math.min(along, segmentLengths[best] - 1));
        return wrap(segmentStarts[best] + along);
    }

    private int nearestSegment(long x, long z) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < segments.length; i++) {
            long along = (x - segments[i].x) * directions[i].x
                    + (z - segments[i].z) * directions[i].z >> 20;
            along = Math.max(0, Math.min(along, segmentLengths[i]));
            long dx = (x - segments[i].x - (directions[i].x * along >> 20)) >> 10;
            long dz = (z - segments[i].z - (directions[i].z * along >> 20)) >> 10;
            long d = dx * dx + dz * dz;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /** Signed distance of (x, z) from the centre line of segment seg, positive to the right. */
    public long lateralOffsetAt(long x, long z, int seg) {
        return (x - segments[seg].x) * rights[seg].x + (z - segments[seg].z) * rights[seg].z >> 20;
    }

    /** The track direction at progress as a unit vector, its slope taken over distance. */
    public Vec3 directionAt(long progress, int hint, long distance) {
        distance = Math.max(distance, 10L << 20);
        Vec3 d = centerAt(progress + distance, hint);
        d.sub(centerAt(progress - distance, hint));
        d.normalize();
        return d;
    }

    /** The unit direction of the segment that holds progress. */
    public Vec3 segmentDirection(long progress, int hint) {
        Vec3 v = new Vec3();
        v.copy(directions[segmentAt(progress, hint)]);
        return v;
    }

    /** The road's normal under a car whose track direction is dir. */
    public Vec3 normalAt(Vec3 dir) {
        Vec3 n = new Vec3(-(dir.x * dir.y >> 20), 1048576L - (dir.y * dir.y >> 20),
                -(dir.z * dir.y >> 20));
        n.normalize();
        return n;
    }

    /** The last table entry whose start is at or before progress; before the first, the last. */
    public int indexAt(long[] starts, long progress, int hint) {
        int i = starts.length - 1;
        while (i > 0 && starts[i] > progress) {
            i--;
        }
        return starts[i] > progress ? starts.length - 1 : i;
    }

    public int typeAt(int[] types, int index) {
        return types[index];
    }

    /** True when a lies ahead of b by less than half a lap. */
    public boolean isAhead(long a, long b) {
        return wrap(a - b) < halfLength;
    }

    /**
     * Draws the ground and the road pieces inside the box (minX, minZ)-(maxX, maxZ), widened by
     * the verges, through the world's camera, farthest first.
     */
    public void drawView(PhysicsWorld world, Graphics g, long minX, long minZ, long maxX, long maxZ) {
        world.drawBackdrop(g);
        long margin = (roadWidth / 2 + shoulderWidth) * 20 + (long) scale * 1048576L;
        int n = segments.length;
        int[] order = new int[n];
        long[] distance = new long[n];
        int count = 0;
        Vec3 eye = world.cameraRig.position;
        for (int i = 0; i < n; i++) {
            Vec3 a = segments[i];
            if (a.x < minX - margin || a.x > maxX + margin || a.z < minZ - margin
                    || a.z > maxZ + margin) {
                continue;
            }
            Vec3 mid = pointOnSegment(segmentStarts[i] + segmentLengths[i] / 2, i);
            long dx = (mid.x - eye.x) >> 10;
            long dz = (mid.z - eye.z) >> 10;
            long d = dx * dx + dz * dz;
            int k = count++;
            while (k > 0 && distance[k - 1] < d) {
                order[k] = order[k - 1];
                distance[k] = distance[k - 1];
                k--;
            }
            order[k] = i;
            distance[k] = d;
        }
        for (int k = 0; k < count; k++) {
            int i = order[k];
            int j = (i + 1) % n;
            long middle = segmentStarts[i] + segmentLengths[i] / 2;
            boolean shade = typeAt(leftShadeTypes, indexAt(leftShadeStarts, middle, 0)) > 0;
            int left = typeAt(leftSurfaceTypes, indexAt(leftSurfaceStarts, middle, 0));
            int right = typeAt(rightSurfaceTypes, indexAt(rightSurfaceStarts, middle, 0));
            world.fillQuad(g, leftVerges[i], leftEdges[i], leftEdges[j], leftVerges[j],
                    vergeColour(left, shade));
            world.fillQuad(g, rightEdges[i], rightVerges[i], rightVerges[j], rightEdges[j],
                    vergeColour(right, shade));
            int road = (i & 1) == 0 ? 0x707070 : 0x787878;
            world.fillQuad(g, leftEdges[i], rightEdges[i], rightEdges[j], leftEdges[j],
                    shade ? 0x404040 : road);
            long line = startProgress - segmentStarts[i];
            if (focusPoint != null && line >= 0 && line < segmentLengths[i]) {
                long half = roadWidth / 2 * 20;
                world.fillQuad(g, pointAt(startProgress, half, i), pointAt(startProgress, -half, i),
                        pointAt(startProgress + (60L << 20), -half, i),
                        pointAt(startProgress + (60L << 20), half, i), 0xF0F0F0);
            }
        }
    }

    private static int vergeColour(int surface, boolean shade) {
        int colour = surface == 1 ? 0xA08050 : surface == 2 ? 0x6080A0 : 0xB0A070;
        return shade ? (colour >> 1) & 0x7F7F7F : colour;
    }
}
