/**
 * How far the follow camera swings out behind a car: the angle leans with the car's turn and
 * slide. swingCos and swingSin give its cosine and sine for the drivetrain's gear (1 forward,
 * -1 backing up, which mirrors the swing).
 */
public final class ShiftCurves {
    private long swing;

    /** Eases the swing toward target (radians) at four times a second. */
    void follow(long target, long dt) {
        target = Math.max(-524288L, Math.min(524288L, target));
        swing += (target - swing) * Math.min(1048576L, 4L * dt) >> 20;
    }

    public long swingCos(int gear) {
        return FixedMath.cos(swing * gear);
    }

    public long swingSin(int gear) {
        return FixedMath.sin(swing * gear);
    }
}
