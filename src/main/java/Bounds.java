/**
 * An oriented 2D box in local units (20-bit fixed point): width across and length long,
 * centred on its pose. Height is kept but takes no part in the overlap test. A pose is a
 * centre and an angle in fixed-point degrees; at angle A the length axis is (sin A, cos A)
 * and the width axis (cos A, -sin A), the way CameraMath.rotateDegrees turns (0, 1) and
 * (1, 0). The box holds its current pose and the pose it had at the start of the step;
 * Collider sweeps it from the one to the other.
 */
public final class Bounds {
    final long halfWidth;
    final long height;
    final long halfLength;
    long x;
    long y;
    long angle;
    long startX;
    long startY;
    long startAngle;
    private boolean placed;

    public Bounds(long width, long height, long length) {
        this.halfWidth = width / 2L;
        this.height = height;
        this.halfLength = length / 2L;
    }

    /** Sets the current pose; the first call on a new box sets the start pose as well. */
    public void setTransform(CameraMath centre, long angle) {
        this.x = centre.x;
        this.y = centre.y;
        this.angle = angle;
        if (!placed) {
            placed = true;
            commit();
        }
    }

    /** Puts the current pose back to the start pose. */
    public void reset() {
        x = startX;
        y = startY;
        angle = startAngle;
    }

    /** The current pose becomes the start pose of the next step. */
    void commit() {
        startX = x;
        startY = y;
        startAngle = angle;
    }
}
