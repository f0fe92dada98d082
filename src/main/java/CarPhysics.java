/**
 * A 3x3 rotation with a translation (tx, ty, tz), in 20-bit fixed point. Vectors are rows:
 * transform(v) gives v * M + t, and every rotateX/Y/Z, rotateAxis, mirror and multiply appends
 * its step after the ones already held. All rotations turn the same way as rotateY, which takes
 * (0, 0, -1) at angle a + pi/2 to (cos a, 0, sin a).
 */
public final class CarPhysics {
    public long m00, m01, m02, m10, m11, m12, m20, m21, m22;
    public long tx, ty, tz;

    public CarPhysics() {
        identity();
    }

    public void identity() {
        set(1048576L, 0, 0, 0, 1048576L, 0, 0, 0, 1048576L);
        tx = ty = tz = 0;
    }

    private void set(long a00, long a01, long a02, long a10, long a11, long a12,
            long a20, long a21, long a22) {
        m00 = a00;
        m01 = a01;
        m02 = a02;
        m10 = a10;
        m11 = a11;
        m12 = a12;
        m20 = a20;
        m21 = a21;
        m22 = a22;
    }

    public void copy(CarPhysics o) {
        set(o.m00, o.m01, o.m02, o.m10, o.m11, o.m12, o.m20, o.m21, o.m22);
        tx = o.tx;
        ty = o.ty;
        tz = o.tz;
    }

    /** this = this * o: o's step comes after this one's. */
    public void multiply(CarPhysics o) {
        long ntx = tx * o.m00 + ty * o.m10 + tz * o.m20 >> 20;
        long nty = tx * o.m01 + ty * o.m11 + tz * o.m21 >> 20;
        long ntz = tx * o.m02 + ty * o.m12 + tz * o.m22 >> 20;
        set(m00 * o.m00 + m01 * o.m10 + m02 * o.m20 >> 20,
                m00 * o.m01 + m01 * o.m11 + m02 * o.m21 >> 20,
                m00 * o.m02 + m01 * o.m12 + m02 * o.m22 >> 20,
                m10 * o.m00 + m11 * o.m10 + m12 * o.m20 >> 20,
                m10 * o.m01 + m11 * o.m11 + m12 * o.m21 >> 20,
                m10 * o.m02 + m11 * o.m12 + m12 * o.m22 >> 20,
                m20 * o.m00 + m21 * o.m10 + m22 * o.m20 >> 20,
                m20 * o.m01 + m21 * o.m11 + m22 * o.m21 >> 20,
                m20 * o.m02 + m21 * o.m12 + m22 * o.m22 >> 20);
        tx = ntx + o.tx;
        ty = nty + o.ty;
        tz = ntz + o.tz;
    }

    public void rotateX(long angle) {
        rotateAxis(angle, 1048576L, 0, 0);
    }

    public void rotateY(long angle) {
        rotateAxis(angle, 0, 1048576L, 0);
    }

    public void rotateZ(long angle) {
        rotateAxis(angle, 0, 0, 1048576L);
    }

    /** Turns about the axis (x, y, z), which need not be of unit length. */
    public void rotateAxis(long angle, long x, long y, long z) {
        Vec3 axis = new Vec3(x, y, z);
        axis.normalize();
        long c = FixedMath.cos(angle);
        long s = -FixedMath.sin(angle);
        long t = 1048576L - c;
        long ax = axis.x;
        long ay = axis.y;
        long az = axis.z;
        // Column-vector rotation R about the axis; as rows, v * transpose(R).
        long r00 = c + ((t * ax >> 20) * ax >> 20);
        long r01 = ((t * ax >> 20) * ay >> 20) - (s * az >> 20);
        long r02 = ((t * ax >> 20) * az >> 20) + (s * ay >> 20);
        long r10 = ((t * ax >> 20) * ay >> 20) + (s * az >> 20);
        long r11 = c + ((t * ay >> 20) * ay >> 20);
        long r12 = ((t * ay >> 20) * az >> 20) - (s * ax >> 20);
        long r20 = ((t * ax >> 20) * az >> 20) - (s * ay >> 20);
        long r21 = ((t * ay >> 20) * az >> 20) + (s * ax >> 20);
        long r22 = c + ((t * az >> 20) * az >> 20);
        CarPhysics r = new CarPhysics();
        r.set(r00, r10, r20, r01, r11, r21, r02, r12, r22);
        multiply(r);
    }

    /** Flips x. */
    public void mirror() {
        CarPhysics r = new CarPhysics();
        r.m00 = -1048576L;
        multiply(r);
    }

    /**
     * Flattens along the light direction (lx, ly, lz) onto the plane that lies height below the
     * origin, so a body drawn with this matrix lands as its shadow on the road.
     */
    public void setProjection(long lx, long ly, long lz, long height) {
        identity();
        if (ly == 0) {
            ly = -1048576L;
            lx = lz = 0;
        }
        long kx = (lx << 20) / ly;
        long kz = (lz << 20) / ly;
        m10 = -kx;
        m11 = 0;
        m12 = -kz;
        tx = -(kx * height >> 20);
        tz = -(kz * height >> 20);
    }

    public void transform(Vec3 v) {
        long x = v.x * m00 + v.y * m10 + v.z * m20 >> 20;
        long y = v.x * m01 + v.y * m11 + v.z * m21 >> 20;
        long z = v.x * m02 + v.y * m12 + v.z * m22 >> 20;
        v.set(x + tx, y + ty, z + tz);
    }
}
