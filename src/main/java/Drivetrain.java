/**
 * A car's planar dynamics in its local plane (x, y) = (pos.x, -pos.z), one unit a metre.
 * heading is where the car points and velocityDir where it moves, both unit vectors; speed is
 * signed along velocityDir (units per second) and velocity is that speed along the heading.
 * A positive steer angle (degrees) turns counterclockwise in this plane, which is to the right
 * as the world is drawn.
 * state: 0 stopped, 1 driving, 2 braking, 3 sliding on the handbrake, 4 in the air.
 * pitch is the body's lean on its springs from the sideways acceleration.
 */
public final class Drivetrain {
    public CameraMath heading = new CameraMath(0L, -1048576L);
    public CameraMath velocityDir = new CameraMath(0L, -1048576L);
    public long speed;
    public long velocity;
    public int state;
    public long pitch;
    public long lookDistance;
    public int gear = 1;
    public ShiftCurves shiftCurves = new ShiftCurves();
    public long damperK;
    public long suspensionDamp;
    public long suspensionBumpK;
    private long[] suspension;
    private long wheelBase;
    /** The most sideways acceleration the tyres hold: wider cars hold more. */
    private long grip;
    /** The most the pushes of one step may add to the speed: one unit per second. */
    private static final long PUSH = 1048576L;
    private CameraMath position = new CameraMath();
    private CameraMath move = new CameraMath();
    private long pitchRate;
    private long yawRate;
    /** What pushes have added to the speed since the last step. */
    private long pushed;

    public Drivetrain(long wheelBase, long tread) {
        this.wheelBase = wheelBase;
        this.grip = tread * 13L;
        this.lookDistance = wheelBase;
    }

    public void setPosition(long x, long y) {
        position.set(x, y);
    }

    public void setDirection(long x, long y) {
        heading.set(x, y);
        heading.normalize();
    }

    public void setHeading(CameraMath direction) {
        heading.copy(direction);
        heading.normalize();
    }

    public void setSuspension(long[] stiffness) {
        suspension = stiffness;
    }

    /** The player's drive: the wheels turn the car as far as the tyres' grip allows. */
    public void drive(long accel, long steer, long dt) {
        speed += accel * dt >> 20;
        long rate = speed * curvature(steer) >> 20;
        if (Math.abs(speed) > 1048576L) {
            long limit = (grip << 20) / Math.abs(speed);
            rate = Math.max(-limit, Math.min(limit, rate));
        }
        turn(rate, dt);
        velocityDir.copy(heading);
        finish(accel, dt, 1);
    }

    /**
     * The AI's drive: steer is the angle to a point about 12 units plus one step ahead, and the
     * car follows the arc through it; when that arc needs more grip than the tyres have, they
     * scrub speed until it fits.
     */
    public void driveAI(long accel, long steer, long dt) {
        speed += accel * dt >> 20;
        long ahead = (12L << 20) + (Math.abs(speed) * dt >> 20);
        long arc = (2L * FixedMath.sin(radians(steer)) << 20) / ahead;
        int scrub = 1;
        if ((speed * speed >> 20) * Math.abs(arc) >> 20 > grip && speed > 0) {
            speed = Math.max(0L, speed - (grip * dt >> 20));
            scrub = 2;
        }
        // Pulling away, the car turns as it will move in the next second, so one held at a
        // standstill (against the road's hard edge) still turns toward its line.
        turn(Math.max(speed, accel) * arc >> 20, dt);
        velocityDir.copy(heading);
        finish(accel, dt, scrub);
    }

    /** Sliding on the handbrake: the car turns freely and its path follows the nose slowly. */
    public void driveHandbrake(long accel, long steer, long dt) {
        speed += accel * dt >> 20;
        turn(speed * curvature(steer) >> 20, dt);
        CameraMath toward = new CameraMath();
        toward.copy(heading);
        toward.sub(velocityDir);
        toward.scale(Math.min(1048576L, 2L * dt));
        velocityDir.add(toward);
        velocityDir.normalize();
        finish(accel, dt, 3);
    }

    public CameraMath driveStep() {
        return move;
    }

    public CameraMath handbrakeStep() {
        return move;
    }

    /** Leaves the ground: only the part of the speed along the level is kept. */
    public void takeOff(long gripCos) {
        speed = speed * gripCos >> 20;
        state = 4;
    }

    public void updateAirborne(long dt) {
        state = 4;
        step(dt);
    }

    public CameraMath airborneStep() {
        return move;
    }

    /** The nose drops while in the air, 0.4 radians a second. */
    public long airbornePitchStep(long dt) {
        return 419430L * dt >> 20;
    }

    /**
     * Slows the car by amount (units per second), never past a stop. A negative amount, a slope
     * down or a knock from behind, speeds up a car going forward or standing, but all the pushes
     * of one step add at most PUSH, since a knock moves the car and is not its engine. Contacts
     * are measured along the heading, so for a reversing car a negative amount is a contact
     * behind it: it slows the car as one in front slows a car going forward.
     */
    public void applyDrag(long amount) {
        long before = speed;
        if (speed < 0) {
            speed = Math.min(0L, speed + Math.abs(amount));
        } else {
            if (amount < 0) {
                amount = -Math.min(-amount, PUSH - pushed);
                pushed -= amount;
            }
            speed = amount > speed ? 0 : speed - amount;
        }
        if (suspensionBumpK != -911) {
            pitchRate += (Math.abs(before) - Math.abs(speed)) * suspensionBumpK >> 20;
        }
    }

    public void stop() {
        speed = 0;
        velocity = 0;
        state = 0;
    }

    private static long radians(long degrees) {
        return degrees * FixedMath.PI / (180L << 20);
    }

    /** 1 / turning radius for a steer angle in degrees. */
    private long curvature(long steer) {
        long angle = radians(steer);
        return (FixedMath.sin(angle) << 20) / FixedMath.cos(angle) * 1048576L / wheelBase;
    }

    /** Turns the heading counterclockwise at rate radians per second. */
    private void turn(long rate, long dt) {
        yawRate = rate;
        long angle = rate * dt >> 20;
        heading.rotateBy(FixedMath.cos(angle), FixedMath.sin(angle));
        heading.normalize();
    }

    private void step(long dt) {
        pushed = 0;
        move.copy(velocityDir);
        move.scale(speed * dt >> 20);
        position.add(move);
        velocity = speed * velocityDir.dot(heading) >> 20;
    }

    private void finish(long accel, long dt, int driving) {
        state = driving == 1 && (accel < 0 && speed > 0 || accel > 0 && speed < 0) ? 2 : driving;
        gear = speed < 0 ? -1 : 1;
        step(dt);
        // The body leans on its springs against the sideways acceleration.
        long lateral = speed * yawRate >> 20;
        if (damperK != -911 && suspension != null && suspensionDamp != -911) {
            long target = lateral * damperK >> 20;
            long spring = (target - pitch) * suspension[0] >> 20;
            pitchRate += (spring - (pitchRate * suspensionDamp >> 20)) * dt >> 20;
            pitch += pitchRate * dt >> 20;
        }
        shiftCurves.follow(heading.cross(velocityDir) + (yawRate >> 2), dt);
    }
}
