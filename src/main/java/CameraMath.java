/**
 * A 2D vector (x, y) in 20-bit fixed point. rotateBy(cos a, sin a) turns it counterclockwise by
 * a; rotateDegrees turns it clockwise.
 */
public final class CameraMath {
    public long x;
    public long y;

    public CameraMath() {
    }

    public CameraMath(long x, long y) {
        set(x, y);
    }

    public void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public void copy(CameraMath v) {
        set(v.x, v.y);
    }

    public void add(CameraMath v) {
        x += v.x;
        y += v.y;
    }

    public void sub(CameraMath v) {
        x -= v.x;
        y -= v.y;
    }

    public void scale(long f) {
        x = x * f >> 20;
        y = y * f >> 20;
    }

    public long dot(CameraMath v) {
        return x * v.x + y * v.y >> 20;
    }

    public long cross(CameraMath v) {
        return x * v.y - y * v.x >> 20;
    }

    public void normalize() {
        setLength(1048576L);
    }

    public void setLength(long length) {
        int shift = 0;
        long m = Math.max(Math.abs(x), Math.abs(y));
        while (m > (1L << 30)) {
            m >>= 1;
            shift++;
        }
        long sx = x >> shift;
        long sy = y >> shift;
        long len = FixedMath.sqrt(sx * sx + sy * sy);
        if (len == 0) {
            return;
        }
        x = (sx << 20) / len * length >> 20;
        y = (sy << 20) / len * length >> 20;
    }

    public void rotateBy(long cos, long sin) {
        long nx = x * cos - y * sin >> 20;
        y = x * sin + y * cos >> 20;
        x = nx;
    }

    /** Turns clockwise by a fixed-point angle in degrees. */
    public void rotateDegrees(long degrees) {
        long angle = degrees * FixedMath.PI / (180L << 20);
        rotateBy(FixedMath.cos(angle), -FixedMath.sin(angle));
    }

    /** The part of this vector along v. */
    public CameraMath project(CameraMath v) {
        CameraMath unit = new CameraMath(v.x, v.y);
        unit.normalize();
        unit.scale(dot(unit));
        return unit;
    }

    /** This vector turned a quarter clockwise. */
    public CameraMath perpendicular() {
        return new CameraMath(y, -x);
    }
}
