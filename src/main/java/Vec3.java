/**
 * A 3D vector in 20-bit fixed point. rotateY turns it the same way as CarPhysics.rotateY.
 */
public final class Vec3 {
    public long x;
    public long y;
    public long z;

    public Vec3() {
    }

    public Vec3(long x, long y, long z) {
        set(x, y, z);
    }

    public void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vec3 v) {
        set(v.x, v.y, v.z);
    }

    public void copy(Vec3 v) {
        set(v.x, v.y, v.z);
    }

    public void add(Vec3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void sub(Vec3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public void scale(long f) {
        x = x * f >> 20;
        y = y * f >> 20;
        z = z * f >> 20;
    }

    public long dot(Vec3 v) {
        return x * v.x + y * v.y + z * v.z >> 20;
    }

    public Vec3 cross(Vec3 v) {
        return new Vec3(y * v.z - z * v.y >> 20, z * v.x - x * v.z >> 20, x * v.y - y * v.x >> 20);
    }

    /** How far to shift the components so that their squares add up without overflow. */
    private int shift() {
        int shift = 0;
        long m = Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z)));
        while (m > (1L << 30)) {
            m >>= 1;
            shift++;
        }
        return shift;
    }

    public long length() {
        int shift = shift();
        return FixedMath.sqrt((x >> shift) * (x >> shift) + (y >> shift) * (y >> shift)
                + (z >> shift) * (z >> shift)) << shift;
    }

    /** Scales to length 1.0; a zero vector stays zero. */
    public void normalize() {
        setLength(1048576L);
    }

    public void setLength(long length) {
        int shift = shift();
        long len = length() >> shift;
        if (len == 0) {
            return;
        }
        x = (x >> shift << 20) / len * length >> 20;
        y = (y >> shift << 20) / len * length >> 20;
        z = (z >> shift << 20) / len * length >> 20;
    }

    public void rotateY(long angle) {
        long c = FixedMath.cos(angle);
        long s = FixedMath.sin(angle);
        long nx = x * c - z * s >> 20;
        z = x * s + z * c >> 20;
        x = nx;
    }

    /**
     * Squared distance in 40-bit fixed point; Long.MAX_VALUE when it does not fit.
     */
    public long distanceSq(Vec3 v) {
        long dx = x - v.x;
        long dy = y - v.y;
        long dz = z - v.z;
        long limit = 1L << 30;
        if (Math.abs(dx) >= limit || Math.abs(dy) >= limit || Math.abs(dz) >= limit) {
            return Long.MAX_VALUE;
        }
        return dx * dx + dy * dy + dz * dz;
    }
}
