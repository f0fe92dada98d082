/**
 * Simulates one race car in 20-bit fixed point, where 1048576 is 1.0, and keeps its render models
 * in step with that state. tick runs one step, either from driver input (mode 0) or self-steering
 * (mode 1): it moves pos through the Drivetrain, reads track progress and surfaces, pushes the car
 * back inside the road, and registers Bounds with the shared Collider. lateUpdate answers a
 * Collider contact, and update can rewind to the saved pose before updatePose derives orientation,
 * airborne state and model placement. Every method except the constructors first compares a static
 * check value with a Guard.checks entry and does nothing, or returns zero or false, when they
 * differ.
 */
public final class Car extends Entity {
    /**
     * Shared by all cars: while false, integrate passes zero drive and steer commands to the
     * Drivetrain and isStuck never reports a stuck car.
     */
    public static boolean enabled;
    public Track track;
    public Driver driver = null;
    public RaceScreen game = RaceScreen.instance;
    public int racePosition;
    public int lap;
    public boolean lapArmed;
    public boolean stalled = false;
    public Car leader;
    public Car rival;
    /**
     * 0 makes tick run tickPlayer from driver input, 1 makes it run tickAI; any other value makes
     * tick do nothing.
     */
    public int mode = 0;
    /**
     * When 1, holding the handbrake bit switches to manual gears and the 0x1000 bit switches back;
     * any other value recomputes the gear from speed on every handleInput call.
     */
    public int autoMode = 1;
    public int gearCount = 6;
    public int gear = 1;
    public boolean autoGear = true;
    /**
     * Physics position at 1/20 of Entity.position's scale with x and z swapped: pos.x pairs with
     * position.z and pos.z with position.x, as copyStateFrom and updatePose convert. The
     * Drivetrain sees it as the 2D point (pos.x, -pos.z).
     */
    private Vec3 pos = new Vec3();
    /**
     * Pose at the start of the current step, written by saveState; restoreState and
     * interpolateState rewind towards it.
     */
    private Vec3 prevPos = new Vec3();
    /**
     * syncYaw derives it from the Drivetrain heading; syncDrivetrain and updateBounds scale it by
     * 60078991 (20-bit) before rotating.
     */
    private long yaw;
    private long prevYaw;
    public Bounds bounds;
    /**
     * Refreshed from progress in updateSensors and passed as the starting hint to the track
     * lookups.
     */
    public int segIndex = 0;
    /**
     * Distance along the track from track.progressAt, in the ×20 world scale; prevProgress keeps
     * the previous step's value.
     */
    public long progress = 0L;
    public long prevProgress = 0L;
    /**
     * Signed sideways distance from the track centre in ×20 units, as the comparisons against the
     * road width × 20 show; its sign picks the left or right surface and shade.
     */
    public long lateralOffset = 0L;
    public long speed = 0L;
    /**
     * Each index caches the position found in the matching starts array on the last lookup and is
     * passed back as the hint; the surface and shade values are the types stored at those indices.
     */
    public int leftSurfaceIndex = 0;
    public int rightSurfaceIndex = 0;
    public int leftSurface = 0;
    public int rightSurface = 0;
    public int leftShadeIndex = 0;
    public int leftShade = 0;
    public int rightShadeIndex = 0;
    public int rightShade = 0;
    /**
     * Filled only for mode 0 by updateCurve: curveIndex and curveSign are the current curve entry
     * and its type.
     */
    public int curveIndex;
    public long curveFraction;
    public int curveSign;
    /**
     * Hint for findSegment, kept up to date only for mode 1 and used by computeTrackOffset.
     */
    public int aiSegment = 0;
    /**
     * Static scratch objects such as this one are shared by every Car, so a method must fill one
     * before reading it and can't expect a value to survive another car's update.
     */
    private static CameraMath tmpFrontA;
    private static CameraMath tmpFrontB;
    /**
     * Eight particle slots: even slots trail models[4] and odd slots models[3]; smokeOffsets holds
     * each puff's random turn about the Y axis.
     */
    private Particle[] smokes = new Particle[8];
    private long[] smokeOffsets = new long[8];
    private static Vec3 tmpForce;
    /**
     * braking is true whenever the drivetrain state isn't 1; skidding whenever the absolute speed
     * exceeds 15.0.
     */
    public boolean braking;
    public boolean skidding;
    private boolean sunlit = true;
    private static CameraMath tmpLocal;
    public long slipAngle = 0L;
    public long lateralVel = 0L;
    public long sideForce = 0L;
    public long sideAccel = 0L;
    /**
     * Pitch built up from airbornePitchStep while airborne, zeroed on take-off, and applied as the
     * X rotation in applyAirTransform.
     */
    private long driftAccum = 0L;
    public long trackEdge = 0L;
    public long forwardSlip = 0L;
    public long lateralSlip = 0L;
    /**
     * Cosine of forwardSlip; updatePose divides by it and skips that division when it is zero.
     */
    public long gripLimit = 1048576L;
    public long lateralAccel = 0L;
    public long angularVel = 0L;
    /**
     * Dot product of the car's direction with trackHeading: 1.0 means facing straight along the
     * track, and below zero marks reverse.
     */
    public long headingDot = 1048576L;
    /**
     * Vertical velocity: integrate subtracts gravity from it and adds it times dt to pos.y, and
     * updatePose raises it on the ground to follow a rising slope.
     */
    public long accelBudget = 0L;
    /**
     * Track frame at the car, refreshed by updatePose; trackHeading is trackDirection's x and z
     * normalised as a 2D vector.
     */
    public Vec3 trackNormal = new Vec3(0L, 1048576L, 0L);
    public Vec3 trackDirection = new Vec3(0L, 0L, -1048576L);
    public CameraMath trackHeading = new CameraMath(0L, -1048576L);
    public boolean reverse;
    private static CameraMath tmpVel;
    /**
     * trailMatrix tilts the body to slope and side tilt; sideMatrix keeps the last copy taken on
     * the ground, which applyAirTransform uses while airborne.
     */
    private CarPhysics trailMatrix = new CarPhysics();
    private CarPhysics sideMatrix = new CarPhysics();
    /**
     * Landing rock: startLandingRoll sets both, and updateRoll swings rollAngle towards rollTarget
     * with shrinking swings.
     */
    private long rollAngle;
    private long rollTarget;
    /**
     * Accumulated steer-key time; steerIndex reads it at ten table entries per 1.0 to pick the
     * steerAngles entry.
     */
    private long steerAmount = 0L;
    /**
     * Press-edge flags: each stays true while its key is held, so one press acts only once.
     */
    private boolean wasAutoKey = false;
    private boolean wasHandbrake = false;
    /**
     * Created in setup only if still null, so only cars built with the track constructor have one.
     */
    public Drivetrain drivetrain;
    public long steerAngle = 0L;
    /**
     * 20-bit rate from tretk that sets how fast steerAmount decays once no steer key is held.
     */
    private long steerReturnRate;
    public boolean handbrake = false;
    public boolean drifting = false;
    public boolean onTrack = true;
    private boolean wasOnTrack = true;
    /**
     * Tuning values: maxSpeed comes from mv × 10 / 36 and accel from acc; the body sizes come from
     * bw, bh and be in the config's scale, 20 times the pos scale.
     */
    public long maxSpeed;
    public long accel;
    public long wheelBase;
    public long bodyWidth;
    public long bodyHeight;
    public long bodyLength;
    public long tread;
    /**
     * Steering angle table from td, indexed by steerIndex; its length sets how far steerAmount can
     * climb.
     */
    private long[] steerAngles = null;
    /**
     * Suspension values copied into the Drivetrain when setup creates it.
     */
    private long damperK;
    private long[] suspensionK;
    private long suspensionBumpK;
    private long suspensionDamp;
    /**
     * AI speed percentage for getMaxSpeed, eased an eighth of the way to its target on each call.
     */
    private int pace = 100;
    /**
     * Starts true; getMaxSpeed clears it once the car is more than a track length from the player
     * while lapDiff is negative, and nothing in this class sets it true again.
     */
    private boolean aheadOfRival = true;
    private static CameraMath tmpA;
    private static CameraMath tmpB;
    /**
     * Set by clampLateral, applyContactForces and applyContact; update consumes it, vibrating for
     * mode 0, and clears it.
     */
    private boolean hasContact;
    private CameraMath tmpImpulse = new CameraMath();
    /**
     * models[0] is the body and models[1..4] the wheels built from one mesh; wheelOffsets pairs
     * with them, the body's offset being zero. updateWheels steers wheels 1 and 2 and mirrors 2
     * and 4.
     */
    public Model[] models = new Model[5];
    public Vec3[] wheelOffsets = new Vec3[5];
    /**
     * Body bounce: updateRender zeroes elapsed and sets limit to 0.1 while off the road;
     * updateWheels alternates wobble until elapsed reaches limit.
     */
    private long elapsed;
    private long limit;
    private long wobble;
    private long wobbleSign = 1L;
    /**
     * updatePose sets 0 on the ground and 1 in the air; 2 makes updateRender place the wheels but
     * skip lights, marks and shadow.
     */
    public int animState = 0;
    private long wheelSpin;
    /**
     * Wheel radius from whr; wheelSpin grows by speed / wheelRadius on each updateWheels call.
     */
    private long wheelRadius;
    /**
     * Left and right taillight offsets from the six values of lightp, in the body's local frame.
     */
    public Vec3[] lightPos = new Vec3[2];
    private Model taillightL;
    private Model taillightR;
    /**
     * Set in updatePose while the car is past half the road width on that side; each adds tyre
     * marks on its own side.
     */
    public boolean offRoadLeft = false;
    public boolean offRoadRight = false;
    private boolean offTrack = false;
    /**
     * Drawing position: Entity.position lifted by sideAccel while grounded.
     */
    private Vec3 renderPos = new Vec3();
    private Sprite tyreMarkL;
    private Sprite tyreMarkR;
    /**
     * Keeps attachModels from adding the body and wheels to the scene more than once.
     */
    private boolean modelsAdded;
    private static Vec3 tmpPos;
    private static Vec3 shadowPos;
    private static Vec3 lightDir;
    private static CameraMath tmpHeading;
    private static CameraMath tmpToTarget;
    /**
     * AI state: 0 follows the target point, 1 drifts back towards the track heading after isStuck.
     */
    public int driftState = 0;
    /**
     * Multiplies the AI speed cap; set from gainPercents by setGainIndex.
     */
    public long throttleGain = 1048576L;
    /**
     * Scales the AI line offsets from 0 to 1.0 in fifths via setLineIndex; 0 keeps the AI on the
     * track centre line.
     */
    public long lineScale = 1048576L;
    /**
     * Six throttle steps for setGainIndex; indices outside 0 to 5 are clamped.
     */
    private static final int[] gainPercents;
    /**
     * AI aim point in Entity coordinates; targetProgress and targetOffset are the progress and
     * lateral offset it was built from.
     */
    private Vec3 targetPos = new Vec3();
    private long targetProgress = 0L;
    private long targetOffset = 0L;
    private static CameraMath tmpCorrect;
    /**
     * isStuck's window: driftRef is the target position when the current window began and
     * driftTimer the time spent in it.
     */
    private long driftTimer = 0L;
    private Vec3 driftRef = new Vec3();
    /**
     * Exists only when shadows were enabled at load; updateShadow rebuilds its matrix on each
     * drawn frame.
     */
    private Model shadowModel;
    private static CarPhysics shadowMatrix;
    /**
     * Compared with Guard.checks entries 14 to 17 at the top of each method; a mismatch makes that
     * method do nothing.
     */
    public static int checkA = 4086;
    public static int checkB = 54292;
    public static int checkC = 4094;
    public static int checkD = 26338;

    static {
        enabled = false;
        tmpFrontA = new CameraMath();
        tmpFrontB = new CameraMath();
        tmpForce = new Vec3();
        tmpLocal = new CameraMath();
        tmpVel = new CameraMath();
        tmpA = new CameraMath();
        tmpB = new CameraMath();
        tmpPos = new Vec3();
        shadowPos = new Vec3();
        lightDir = new Vec3();
        tmpHeading = new CameraMath();
        tmpToTarget = new CameraMath();
        gainPercents = new int[]{50, 60, 70, 80, 90, 100};
        tmpCorrect = new CameraMath();
        shadowMatrix = new CarPhysics();
    }

    /**
     * Builds a drivable car. scene must be taken from the game's world before setup, because
     * loadModels adds the taillights to it at once.
     */
    public Car(Track track, String configFile, Driver driver, String tuningFile, int mode) {
        this.mode = mode;
        scene = this.game.world;
        setup(track, configFile, driver, tuningFile);
    }

    /**
     * Builds a model-only car: no tuning, bounds, drivetrain, track or driver is set and only the
     * body and wheels load, so only the model methods can be used on it.
     */
    public Car(String configFile) {
        scene = this.game.world;
        loadDefinition(configFile);
    }

    private void loadDefinition(String configFile) {
        if (checkB != Guard.checks[15])
            return;
        Config config = new Config(configFile);
        loadModels(config, null, false);
    }

    /**
     * readTuning must run before the Drivetrain is built, since it supplies wheelBase, tread and
     * the suspension values. pos is still zero here, so the Drivetrain starts at the origin facing
     * (-1, 0) until copyStateFrom or syncDrivetrain moves it.
     */
    private void setup(Track track, String configFile, Driver driver, String tuningFile) {
        if (checkD != Guard.checks[17])
            return;
        this.track = track;
        this.driver = driver;
        Config config = new Config(configFile);
        readTuning(config);
        readBounds(config);
        if (tuningFile != null) {
            loadModels(config, tuningFile, true);
        } else {
            loadModels(config, null, true);
        }

        if (this.drivetrain == null) {
            this.drivetrain = new Drivetrain(this.wheelBase, this.tread);
            this.drivetrain.setPosition(this.pos.x, -this.pos.z);
            this.drivetrain.setDirection(-1048576L, 0L);
            this.drivetrain.damperK = this.damperK;
            this.drivetrain.setSuspension(this.suspensionK);
            this.drivetrain.suspensionDamp = this.suspensionDamp;
            this.drivetrain.suspensionBumpK = this.suspensionBumpK;
        }

    }

    /**
     * Snapshots pos and yaw; integrate calls it before any movement, so the snapshot holds the
     * pose from before the latest step.
     */
    public final void saveState() {
        if (checkC != Guard.checks[16])
            return;
        this.prevPos.copy(this.pos);
        this.prevYaw = this.yaw;
    }

    /**
     * Puts the car back at the snapshot without touching the Drivetrain, so callers follow it with
     * syncDrivetrain, as update does.
     */
    public final void restoreState() {
        if (checkC != Guard.checks[16])
            return;
        this.pos.copy(this.prevPos);
        this.yaw = this.prevYaw;
    }

    // Moves the state back towards the previous one by the given 20-bit fixed point fractions.
    public final void interpolateState(long fraction, long yawFraction) {
        if (checkC != Guard.checks[16])
            return;
        // Computes prev + (pos - prev) × fraction, so 0 gives the snapshot and 1.0 keeps the
        // current pose: pos.x 100, prevPos.x 60 and fraction 524288 give 80. Yaw follows the same
        // formula with yawFraction.
        this.pos.sub(this.prevPos);
        this.pos.scale(fraction);
        this.pos.add(this.prevPos);
        this.yaw -= this.prevYaw;
        this.yaw = this.yaw * yawFraction >> 20;
        this.yaw += this.prevYaw;
    }

    private void readBounds(Config config) {
        if (checkB != Guard.checks[15])
            return;
        // Bounds is built at 1/20 of the config sizes to match the pos scale.
        this.bodyWidth = config.getLong("bw");
        this.bodyHeight = config.getLong("bh");
        this.bodyLength = config.getLong("be");
        this.bounds = new Bounds(this.bodyWidth / 20L, this.bodyHeight / 20L, this.bodyLength / 20L);
    }

    private void readTuning(Config tuningConfig) {
        if (checkB != Guard.checks[15])
            return;
        // For example mv 360 gives 100; integer division drops any remainder.
        this.maxSpeed = tuningConfig.getLong("mv") * 10L / 36L;
        this.accel = tuningConfig.getLong("acc");
        this.wheelBase = tuningConfig.getLong("wb");
        this.tread = tuningConfig.getLong("tread");
        this.steerReturnRate = tuningConfig.getLong("tretk");
        this.steerAngles = tuningConfig.getLongArray("td");
        this.gearCount = tuningConfig.getInt("gearLevel");
        if (this.gearCount == -911)
            this.gearCount = 6;
        this.damperK = tuningConfig.getLong("dsdk");
        this.suspensionK = tuningConfig.getLongArray("sfk");
        this.suspensionBumpK = tuningConfig.getLong("sfbk");
        this.suspensionDamp = tuningConfig.getLong("sfbd");
    }

    /**
     * Starting at the hint, walks forward to the first AI line start at or past progress,
     * restarting from 0 when progress lies before the hint's start. For starts {0, 100, 250} and
     * progress 120 it returns 2; progress equal to a start returns that index, and progress past
     * the last start returns 0.
     */
    public final int findSegment(long progress, int segIndex) {
        if (checkC != Guard.checks[16])
            return 0;
        long start = this.track.aiLineStarts[segIndex];
        if (progress < start) {
            segIndex = 0;
            start = this.track.aiLineStarts[0];
        }

        int n = this.track.aiLineStarts.length;

        while (progress > start) {
            ++segIndex;
            if (segIndex >= n) {
                return 0;
            }

            start = this.track.aiLineStarts[segIndex];
        }

        return segIndex;
    }

    public final long getSegmentStart(int index) {
        if (checkD != Guard.checks[17])
            return 0L;
        return this.track.aiLineStarts[index];
    }

    public final long getSegmentOffset(int index) {
        if (checkA != Guard.checks[14])
            return 0L;
        return this.track.aiLineOffsets[index];
    }

    public final void updateSensors(long dt) {
        if (checkB != Guard.checks[15])
            return;
        // Order matters: progress must be fresh before segIndex is looked up from it, and segIndex
        // before the lateral lookup that takes it as a hint. Coordinates go in as (pos.z, pos.x) ×
        // 20, the world axes.
        this.prevProgress = this.progress;
        this.progress = this.track.progressAt(this.pos.z * 20L, this.pos.x * 20L, this.segIndex);
        this.segIndex = this.track.segmentAt(this.progress, this.segIndex);
        this.lateralOffset = this.track.lateralOffsetAt(this.pos.z * 20L, this.pos.x * 20L, this.segIndex);
        this.speed = this.drivetrain.speed;
        // Each index passes its previous value back as the search hint.
        this.leftSurfaceIndex = this.track.indexAt(this.track.leftSurfaceStarts, this.progress, this.leftSurfaceIndex);
        this.rightSurfaceIndex = this.track.indexAt(this.track.rightSurfaceStarts, this.progress, this.rightSurfaceIndex);
        this.leftSurface = this.track.typeAt(this.track.leftSurfaceTypes, this.leftSurfaceIndex);
        this.rightSurface = this.track.typeAt(this.track.rightSurfaceTypes, this.rightSurfaceIndex);
        this.leftShadeIndex = this.track.indexAt(this.track.leftShadeStarts, this.progress, this.leftShadeIndex);
        this.leftShade = this.track.typeAt(this.track.leftShadeTypes, this.leftShadeIndex);
        this.rightShadeIndex = this.track.indexAt(this.track.rightShadeStarts, this.progress, this.rightShadeIndex);
        this.rightShade = this.track.typeAt(this.track.rightShadeTypes, this.rightShadeIndex);
        // Only mode 0 tracks the curve run and only mode 1 tracks its AI line segment.
        if (this.mode == 0) {
            this.updateCurve();
        }

        if (this.mode == 1) {
            this.aiSegment = this.findSegment(this.progress, this.aiSegment);
        }

    }

    /**
     * curveFraction is the 20-bit fraction of the way through the run of consecutive curve entries
     * that share the current type, wrapped on track length. It is 1.0 when the type is not
     * positive or the run starts and ends at the same point.
     */
    private void updateCurve() {
        if (checkD != Guard.checks[17])
            return;
        this.curveIndex = this.track.indexAt(this.track.curveStarts, this.progress, this.curveIndex);
        this.curveSign = this.track.typeAt(this.track.curveTypes, this.curveIndex);
        this.curveFraction = 1048576L;
        if (this.curveSign > 0) {
            // Walk backwards, wrapping below zero, until the entry before n has a different type;
            // n is then the first entry of the run.
            int n = this.curveIndex;

            int i;
            while (true) {
                i = n - 1;
                if (i < 0) {
                    i += this.track.curveStarts.length;
                }

                if (this.track.typeAt(this.track.curveTypes, i) != this.curveSign) {
                    // Then walk forwards, wrapping at the end, to the first entry after the run.
                    int next = (this.curveIndex + 1) % this.track.curveStarts.length;

                    while (this.track.typeAt(this.track.curveTypes, next) == this.curveSign) {
                        next = (next + 1) % this.track.curveStarts.length;
                    }

                    long runStart = this.track.curveStarts[n];
                    long runEnd = this.track.curveStarts[next];
                    if (runStart != runEnd) {
                        // Both differences wrap on track.length: with length 1000, a run from 900
                        // to 100 is 200 long and progress 950 sits 50 into it. A run from 200 to
                        // 800 at progress 350 gives (150 << 20) / 600 = 262144, a quarter.
                        long runLength = (runEnd - runStart + this.track.length) % this.track.length;
                        this.curveFraction = (this.progress - runStart + this.track.length) % this.track.length << 20;
                        this.curveFraction /= runLength;
                    }

                    return;
                }

                n = i;
            }
        }
    }

    private void clampLateral(long dt) {
        if (checkB != Guard.checks[15])
            return;
        // Half the drivable width including one shoulder, then scaled by 20 to match
        // lateralOffset: roadWidth 200 and shoulderWidth 20 give 120, compared as 2400.
        long halfRoad = this.track.roadWidth / 2L + this.track.shoulderWidth;
        halfRoad *= 20L;
        if (Math.abs(this.lateralOffset) > halfRoad) {
            this.hasContact = true;
            if (this.lateralOffset > 0L) {
                this.lateralOffset = halfRoad;
            } else {
                this.lateralOffset = -halfRoad;
            }

            Vec3 pos;
            // The point is fetched at the negated offset and its z and x are swapped into pos,
            // matching the axis swap between pos and world space.
            pos = this.track.pointAt(this.progress, -this.lateralOffset, this.segIndex);
            this.pos.x = pos.z / 20L;
            this.pos.z = pos.x / 20L;
            // Resync before the drag so the Drivetrain continues from the clamped point; the drag
            // grows with dt.
            this.syncDrivetrain();
            this.drivetrain.applyDrag(1024L * dt);
        }

    }

    private void applyContactForces() {
        if (checkB != Guard.checks[15])
            return;
        boolean inverted;
        // Picks the two body corners on the side the car is offset towards, flipping sides when
        // facing against the track; both are then turned by the car's angle to the track heading.
        if (inverted = (this.lateralOffset > 0L && !this.reverse) || (this.lateralOffset < 0L && this.reverse)) {
            tmpFrontA.set(this.bodyWidth / 2L / 20L, -this.bodyHeight / 20L);
            tmpFrontB.set(this.bodyWidth / 2L / 20L, this.bodyLength / 20L);
        } else {
            tmpFrontA.set(-this.bodyWidth / 2L / 20L, -this.bodyHeight / 20L);
            tmpFrontB.set(-this.bodyWidth / 2L / 20L, this.bodyLength / 20L);
        }

        tmpFrontA.rotateBy(this.headingDot, this.angularVel);
        tmpFrontB.rotateBy(this.headingDot, this.angularVel);
        // farA and farB are each corner's sideways distance from the centre; cropA and cropB are
        // halfRoad / |far| as 20-bit fractions, below 1.0 only for a corner past the edge.
        long wallA = this.lateralOffset / 20L;
        long wallB = this.lateralOffset / 20L;
        long farA = wallA + tmpFrontA.x;
        long farB = wallB + tmpFrontB.x;
        long halfRoad = this.track.roadWidth / 2L + this.track.shoulderWidth;
        long cropA = halfRoad * 1048576L / Math.abs(farA);
        long cropB = halfRoad * 1048576L / Math.abs(farB);
        long damping = 0L;
        boolean clampA = false;
        // Only the corner that overshoots further is used, and damping is minus its overshoot:
        // halfRoad 120 and farA 150 give cropA 0.8 and damping -150 × 0.2 = -30. When both crops
        // are equal, neither branch runs.
        if (cropA < cropB && cropA < 1048576L) {
            damping = -farA * (1048576L - cropA) >> 20;
            clampA = true;
        }

        if (cropB < cropA && cropB < 1048576L) {
            damping = -farB * (1048576L - cropB) >> 20;
            clampA = false;
        }

        if (damping != 0L) {
            this.hasContact = true;
            // pos moves by trackHeading scaled by damping, with its y flipped into pos.z, and the
            // same vector goes to applyImpulse with mass 128.
            tmpB.copy(this.trackHeading);
            tmpB.scale(damping);
            this.pos.x += tmpB.x;
            this.pos.z -= tmpB.y;
            this.applyImpulse(tmpB, 128);
            if (clampA) {
                // Corner A also nudges yaw by an amount growing with speed: an absolute speed of
                // 75.0 gives 146408, negated when the car is offset to the positive side.
                long corr2 = Math.abs(this.speed) / 75L * 146408L >> 20;
                if (this.lateralOffset > 0L) {
                    corr2 = -corr2;
                }

                this.yaw += corr2;
            }

            // Yaw has just changed, so the Drivetrain is resynced before its heading is blended.
            this.syncDrivetrain();
            // Turn the heading a sixth of the way towards the direction of travel.
            tmpA.copy(this.drivetrain.heading);
            tmpA.sub(this.drivetrain.velocityDir);
            tmpA.scale(174762L);
            tmpA.add(this.drivetrain.velocityDir);
            this.drivetrain.setHeading(tmpA);
        }

    }

    private void updateSmoke(int surface) {
        if (checkC != Guard.checks[16])
            return;
        // Empty slots are refilled only when the surface code has a particle kind and its
        // PhysicsWorld flag is on: 1 dust, 2 spray, 3 and 9 smoke; surface 0 leaves them empty.
        for (int i = 0; i < this.smokes.length; ++i) {
            if (this.smokes[i] == null) {
                if (surface == 1 && PhysicsWorld.dustEnabled) {
                    this.smokes[i] = Particle.createDust(super.position);
                }

                if (surface == 2 && PhysicsWorld.sprayEnabled) {
                    this.smokes[i] = Particle.createSpray(super.position);
                }

                if (surface == 3 && PhysicsWorld.smokeEnabled) {
                    this.smokes[i] = Particle.createSmoke(super.position);
                }

                if (surface == 9 && PhysicsWorld.skidSmokeEnabled) {
                    this.smokes[i] = Particle.createSmoke(super.position);
                }
            }

            Particle puff;
            if ((puff = this.smokes[i]) != null) {
                // A finished puff frees its slot, which is refilled on the next call rather than
                // this one.
                if (puff.finished) {
                    this.smokes[i] = null;
                } else {
                    // Size and turn offset are chosen once, on the puff's first frame.
                    if (puff.age == 0L) {
                        puff.size = 524288L * (5 + FixedMath.random(5)) / 10L;
                        this.smokeOffsets[i] = (FixedMath.random(10) - 5) * 1048576L;
                    }

                    // The offset points sideways to the velocity, tilted upwards, and lengthens
                    // with age: 20971520 at age 0 and 20971520 + 41943040 at age 262144; it is
                    // then turned by the puff's own offset.
                    tmpForce.set(this.drivetrain.velocityDir.y, 262144L, -this.drivetrain.velocityDir.x);
                    tmpForce.setLength(20971520L + 83886080L * puff.age / 524288L);
                    tmpForce.rotateY(this.smokeOffsets[i]);
                    if ((i & 1) == 1) {
                        puff.position.copy(this.models[3].position);
                    } else {
                        puff.position.copy(this.models[4].position);
                    }

                    puff.position.add(tmpForce);
                }
            }
        }

    }

    private void updateEffects(long dt) {
        if (checkC != Guard.checks[16])
            return;
        this.braking = this.drivetrain.state != 1;
        this.skidding = Math.abs(this.speed) > 15728640L;
        // Surface 0 creates no puffs, and airborne cars keep it.
        int surface = 0;
        if (this.onTrack) {
            if (this.lateralOffset < 0L) {
                surface = this.leftSurface;
            } else {
                surface = this.rightSurface;
            }

            // Where that side has no surface type, leaving the road or braking gives skid smoke,
            // code 9.
            if (surface <= 0) {
                if (this.offTrack) {
                    surface = 9;
                }

                if (this.braking) {
                    surface = 9;
                }
            }
        }

        this.updateSmoke(surface);
    }

    /**
     * A positive shade type switches the body to variant 1 and clears sunlit, which also
     * stops the shadow from being drawn in updateLights.
     */
    private void updateShade() {
        if (checkC != Guard.checks[16])
            return;
        if (!PhysicsWorld.bodyVariantsEnabled)
            return;
        int v;
        // An offset of exactly zero counts as the right side.
        if (this.lateralOffset < 0L) {
            v = this.leftShade;
        } else {
            v = this.rightShade;
        }

        if (v <= 0) {
            this.sunlit = true;
            this.models[0].setVariant(0);
        } else {
            this.sunlit = false;
            this.models[0].setVariant(1);
        }

    }

    public final void integrate(long dt) {
        if (checkA != Guard.checks[14])
            return;
        // Reverse speed is capped at -13.0.
        if (this.speed < -13631488L) {
            this.drivetrain.speed = -13631488L;
        }

        // A finished car coasts down under extra drag and, once below 1.0, stops and skips all
        // movement.
        if (this.finished) {
            if (Math.abs(this.speed) < 1048576L) {
                this.drivetrain.stop();
                return;
            }

            this.drivetrain.applyDrag(8L * dt);
        }

        // Snapshot first so restoreState and applyContact can rewind this step.
        this.saveState();
        this.correctSteerForReverse();
        long speedChange = 0L;
        long steerCmd = 0L;
        // wasOnTrack is the result of the last updatePose; airborne cars get no drive or steer
        // command.
        if (this.wasOnTrack) {
            if (this.drifting) {
                long v;
                // Drifting accelerates from min(speed, 0) with negative time, giving a negative
                // speed change; the handbrake brakes from max(speed, 0) at 8 × dt and halves the
                // change.
                v = Math.min(this.speed, 0L);
                speedChange = this.accelerate(v, -dt) - v;
                steerCmd = this.steerAngle;
            } else if (this.handbrake) {
                long v;
                v = Math.max(this.speed, 0L);
                speedChange = (this.accelerate(v, -8L * dt) - v) / 2L;
                steerCmd = this.steerAngle;
            } else {
                long v;
                v = Math.max(this.speed, 0L);
                speedChange = this.accelerate(v, dt) - v;
                // For the player, the acceleration command is doubled in gear 1 and multiplied by
                // 1.5 in gear 2.
                if (this.mode == 0) {
                    if (this.gear == 1) {
                        speedChange = speedChange * 4L / 2L;
                    }

                    if (this.gear == 2) {
                        speedChange = speedChange * 3L / 2L;
                    }
                }

                steerCmd = this.steerAngle;
            }
        }

        // Turns the speed change into a 20-bit rate: a change of 2.0 over dt 0.5 gives 4.0.
        long driveCmd = speedChange * 1048576L / dt;
        if (!enabled) {
            driveCmd = 0L;
            steerCmd = 0L;
        }

        if (!this.onTrack) {
            // Gravity of 9.8 per time unit, scaled by the screen's flyScaleGain only while
            // airborne.
            this.accelBudget -= dt * 98L / 10L * this.game.flyScaleGain >> 20;
        } else {
            // On the ground gravity is unscaled: dt 1.0 removes 10276044, and updatePose may raise
            // the budget again to follow a slope.
            this.accelBudget -= dt * 98L / 10L;
        }

        // Vertical motion is accelBudget × dt, so a budget of 9.8 over dt 0.5 moves 4.9.
        this.pos.y += this.accelBudget * dt >> 20;
        // Airborne cars take the Drivetrain's flight step and pitch, then return before any ground
        // driving.
        if (!this.onTrack) {
            this.drivetrain.updateAirborne(dt);
            CameraMath man = this.drivetrain.airborneStep();
            // Each step vector is in the Drivetrain's (x, -z) frame, so its y is negated into
            // pos.z.
            this.pos.x += man.x;
            this.pos.z += -man.y;
            this.syncYaw();
            long ds = this.drivetrain.airbornePitchStep(dt);
            this.driftAccum += ds;
            return;
        }

        CameraMath man;
        if (this.drifting) {
            this.drivetrain.drive(driveCmd, steerCmd, dt);
            man = this.drivetrain.driveStep();
            this.pos.x += man.x;
            this.pos.z += -man.y;
            this.syncYaw();
        } else if (this.handbrake) {
            this.drivetrain.driveHandbrake(driveCmd, steerCmd, dt);
            man = this.drivetrain.handbrakeStep();
            this.pos.x += man.x;
            this.pos.z += -man.y;
            this.syncYaw();
        } else {
            // Normal driving calls drive for mode 0 and driveAI for any other mode.
            if (this.mode == 0) {
                this.drivetrain.drive(driveCmd, steerCmd, dt);
            } else {
                this.drivetrain.driveAI(driveCmd, steerCmd, dt);
            }

            man = this.drivetrain.driveStep();
            this.pos.x += man.x;
            this.pos.z += -man.y;
            this.syncYaw();
        }

    }

    /**
     * Acts only when facing against the track at an angle to it: steering that opposes the sign of
     * angularVel × speed is forced to full lock, ±10.0, with that sign, while steering already
     * matching it or zero is kept.
     */
    public final void correctSteerForReverse() {
        if (checkC != Guard.checks[16])
            return;
        if (this.reverse) {
            if (this.angularVel > 0L) {
                if (this.speed > 0L && this.steerAngle < 0L) {
                    this.steerAngle = 10485760L;
                }

                if (this.speed < 0L && this.steerAngle > 0L) {
                    this.steerAngle = -10485760L;
                }
            }

            if (this.angularVel < 0L) {
                if (this.speed > 0L && this.steerAngle > 0L) {
                    this.steerAngle = -10485760L;
                }

                if (this.speed < 0L && this.steerAngle < 0L) {
                    this.steerAngle = 10485760L;
                }
            }
        }

    }

    public final void copyStateFrom(Entity other) {
        if (checkA != Guard.checks[14])
            return;
        // Converts from Entity space by dividing by 20 and swapping x and z; the yaw is atan2 of
        // the direction less 1647099, negated.
        this.pos.set(other.position.z / 20L, other.position.y / 20L, other.position.x / 20L);
        this.yaw = -(FixedMath.atan2(other.direction.x, other.direction.z) - 1647099L);
        // Saving here makes the next restoreState return to this pose; the Drivetrain, bounds and
        // sensors are then rebuilt from it with dt 0.
        this.saveState();
        this.syncDrivetrain();
        this.updateBounds();
        this.updateSensors(0L);
    }

    /**
     * Must follow any direct change to pos or yaw, or the Drivetrain keeps driving from the old
     * pose. The heading is reset to (-1, 0) before rotating, so the result depends only on yaw.
     */
    private void syncDrivetrain() {
        if (checkA != Guard.checks[14])
            return;
        this.drivetrain.setPosition(this.pos.x, -this.pos.z);
        this.drivetrain.setDirection(-1048576L, 0L);
        this.drivetrain.heading.rotateDegrees(-((this.yaw * 60078991L >> 20) + 94371840L));
    }

    /**
     * Reads yaw back from the Drivetrain heading after each driven step.
     */
    private void syncYaw() {
        if (checkD != Guard.checks[17])
            return;
        this.yaw = -(FixedMath.atan2(-this.drivetrain.heading.y, this.drivetrain.heading.x) - FixedMath.atan2(1L, 0L));
    }

    private void updateBounds() {
        if (checkA != Guard.checks[14])
            return;
        // Bounds use the Drivetrain's frame, (pos.x, -pos.z), with the scaled yaw negated.
        tmpLocal.set(this.pos.x, -this.pos.z);
        long angle = this.yaw * 60078991L >> 20;
        this.bounds.setTransform(tmpLocal, -angle);
    }

    /**
     * Bounds go into the shared Collider after all of this step's movement, so lateUpdate tests
     * the final pose.
     */
    public final void registerCollision(long dt) {
        if (checkB != Guard.checks[15])
            return;
        updateBounds();
        Collider ix = this.game.collisions;
        ix.add(this.bounds);
    }

    public final void updatePose(long dt) {
        if (checkB != Guard.checks[15])
            return;
        // Track direction is sampled ahead by the Drivetrain's lookDistance, × 20 into world
        // units.
        this.trackDirection.copy(this.track.directionAt(this.progress, this.segIndex, this.drivetrain.lookDistance * 20L));
        this.trackDirection.normalize();
        this.trackNormal.copy(this.track.normalAt(this.trackDirection));
        tmpVel.set(super.direction.x, super.direction.z);
        this.trackHeading.set(this.trackDirection.x, this.trackDirection.z);
        this.trackHeading.normalize();
        // headingDot and angularVel are the dot and cross of the car's direction with the track
        // heading; lateralAccel gets the angle between them from acos, scaled by 60078991 and
        // signed by the cross.
        this.headingDot = tmpVel.dot(this.trackHeading);
        this.lateralAccel = 0L;
        if (this.headingDot < 1048576L) {
            this.lateralAccel = FixedMath.acos(this.headingDot) * 60078991L >> 20;
        }

        this.angularVel = tmpVel.cross(this.trackHeading);
        if (this.angularVel < 0L) {
            this.lateralAccel = -this.lateralAccel;
        }

        // The slope terms come from trackDirection.y: lateralVel is that y and slipAngle is
        // 1647099 minus its acos, and both flip sign into forwardSlip and lateralSlip when
        // reversing.
        this.reverse = this.headingDot < 0L;
        this.lateralVel = this.trackDirection.y;
        this.slipAngle = 1647099L - FixedMath.acos(this.lateralVel);
        this.forwardSlip = this.reverse ? -this.slipAngle : this.slipAngle;
        this.lateralSlip = this.reverse ? -this.lateralVel : this.lateralVel;
        this.gripLimit = FixedMath.cos(this.forwardSlip);
        this.trackEdge = this.track.groundAt(this.progress, this.segIndex).y / 20L;
        // A grounded car stays grounded up to 0.5 above the ground, while an airborne one must
        // come down to it; without supportsFlight the car never leaves the ground.
        if (this.game.supportsFlight) {
            if (this.onTrack) {
                this.onTrack = this.pos.y <= this.trackEdge + 524288L;
            } else {
                this.onTrack = this.pos.y <= this.trackEdge;
            }
        } else {
            this.onTrack = true;
        }

        long budget;
        if (this.onTrack) {
            if (this.gripLimit != 0L) {
                // On the ground the vertical speed is raised to at least speed × lateralSlip /
                // gripLimit, so climbing a slope lifts the car; the max never lowers the budget.
                budget = this.speed * this.lateralSlip / this.gripLimit;
                this.accelBudget = Math.max(this.accelBudget, budget);
            }

            // Landing starts a roll; take-off clears the air pitch and hands gripLimit to the
            // Drivetrain.
            if (!this.wasOnTrack) {
                this.startLandingRoll(dt);
            }
        } else if (this.wasOnTrack) {
            this.driftAccum = 0L;
            this.drivetrain.takeOff(this.gripLimit);
        }

        this.wasOnTrack = this.onTrack;
        // pos.y never goes below the ground, and the height gained since the snapshot goes to
        // applyDrag.
        this.pos.y = Math.max(this.trackEdge, this.pos.y);
        this.drivetrain.applyDrag(this.pos.y - this.prevPos.y);
        // Writes the pose back to Entity.position, × 20 with x and z swapped.
        super.position.x = this.pos.z * 20L;
        super.position.y = this.pos.y * 20L;
        super.position.z = this.pos.x * 20L;
        this.setAngles(0L, this.yaw, -this.drivetrain.pitch);
        // These off-road outputs are reset on each call and set again only while past the road
        // edge.
        this.offTrack = false;
        this.sideAccel = 0L;
        this.sideForce = 0L;
        this.offRoadLeft = false;
        this.offRoadRight = false;
        long laneX;
        // Past half the road width, off-road drag applies above offRoadSpeed. sideAccel grows with
        // the overshoot and lifts the body in updateRender. The off-road side swaps when driving
        // in reverse.
        if (Math.abs(laneX = this.lateralOffset / 20L) > this.track.roadWidth / 2L) {
            if (this.speed > this.track.offRoadSpeed) {
                this.drivetrain.applyDrag(this.track.offRoadDrag * dt >> 20);
            }

            this.offTrack = true;
            // For example roadWidth 200 and laneX -130 give an overshoot of 30, times bumpScale.
            this.sideAccel = (Math.abs(laneX) - this.track.roadWidth / 2L) * this.track.bumpScale >> 20;
            if (!this.reverse) {
                if (laneX < 0L) {
                    this.sideForce = -this.track.tiltAngle;
                    this.offRoadLeft = true;
                } else {
                    this.sideForce = this.track.tiltAngle;
                    this.offRoadRight = true;
                }
            } else if (laneX < 0L) {
                this.sideForce = -this.track.tiltAngle;
                this.offRoadRight = true;
            } else {
                this.sideForce = this.track.tiltAngle;
                this.offRoadLeft = true;
            }
        }

        // The trail matrix must be ready before either transform multiplies it in.
        this.updateTrailMatrix(dt);
        if (this.onTrack) {
            this.applyGroundTransform(dt);
            this.animState = 0;
        } else {
            this.applyAirTransform(dt);
            this.animState = 1;
        }

        this.updateRender(dt);
    }

    public final void updateTrailMatrix(long dt) {
        if (checkB != Guard.checks[15])
            return;
        this.trailMatrix.identity();
        Vec3 atc = this.trackDirection.cross(this.trackNormal);
        // Angles of 18301 or less are skipped. The slope tilts about the track's side axis,
        // trackDirection × trackNormal, and sideForce about trackDirection.
        if (Math.abs(this.slipAngle) > 18301L) {
            this.trailMatrix.rotateAxis(-this.slipAngle, atc.x, atc.y, atc.z);
        }

        if (Math.abs(this.sideForce) > 18301L) {
            this.trailMatrix.rotateAxis(this.sideForce, this.trackDirection.x, this.trackDirection.y, this.trackDirection.z);
        }

        // Only grounded frames update sideMatrix, so in flight the body keeps its last ground
        // tilt.
        if (this.onTrack) {
            this.sideMatrix.copy(this.trailMatrix);
        }

    }

    public final void applyGroundTransform(long dt) {
        if (checkB != Guard.checks[15])
            return;
        super.transform.identity();
        // Order: Entity tilt about Z, landing roll about X, heading about Y offset by 1647099,
        // then the trail tilt.
        if (Math.abs(this.tilt) > 18301L) {
            super.transform.rotateZ(this.tilt);
        }

        this.updateRoll(dt);
        super.transform.rotateX(-this.rollAngle);
        super.transform.rotateY(this.heading + 1647099L);
        super.transform.multiply(this.trailMatrix);
    }

    public final void applyAirTransform(long dt) {
        if (checkD != Guard.checks[17])
            return;
        super.transform.identity();
        // In flight the body pitches by driftAccum instead of rolling and uses the frozen
        // sideMatrix.
        super.transform.rotateX(this.driftAccum);
        super.transform.rotateY(this.heading + 1647099L);
        super.transform.multiply(this.sideMatrix);
    }

    private void startLandingRoll(long dt) {
        if (checkC != Guard.checks[16])
            return;
        // The sign of the transform's tx picks the direction of the first swing; the target is the
        // mirror angle.
        this.rollAngle = super.transform.tx > 0L ? 137258L : -137258L;
        this.rollTarget = -this.rollAngle;
    }

    private void updateRoll(long dt) {
        if (checkC != Guard.checks[16])
            return;
        if (this.rollTarget != 0L) {
            long delta;
            long step;
            // The step is 16 × dt of the remaining gap, so dt 32768 (1/32) closes half of it: from
            // -137258 towards 137258 it reaches 0.
            step = ((delta = this.rollTarget - this.rollAngle) * 16777216L >> 20) * dt >> 20;
            this.rollAngle += step;
            // Within 18301 the roll snaps to its target and the next target is about -0.8 of it,
            // 137258 giving -109806, so swings shrink until the product rounds to zero and rolling
            // stops.
            if (Math.abs(this.rollTarget - this.rollAngle) < 18301L) {
                this.rollAngle = this.rollTarget;
                this.rollTarget = -(this.rollTarget * 838860L >> 20);
            }
        }

    }

    /**
     * Caps steerAmount just below angles.length / 10 and maps it at ten entries per 1.0, keeping
     * the index inside the table: with six entries the cap is 629144 and the largest index 5, and
     * steerAmount 0.35 gives index 3.
     */
    public final int steerIndex(long[] angles) {
        if (checkA != Guard.checks[14])
            return 0;
        long max;
        max = angles.length * 1048576L / 10L - 1L;
        if (this.steerAmount > max) {
            this.steerAmount = max;
        }

        int index;
        index = (int) (this.steerAmount * 10L >> 20);
        return index;
    }

    /**
     * Input bits: 0x2000 is handbrake, which also selects manual gears and drops one gear on its
     * press edge. 0x1000 returns to automatic gears. 0x4000 and 0x8000 steer with opposite signs.
     * A finished car ignores input and holds the handbrake.
     */
    public final void handleInput(int input, long dt) {
        if (checkC != Guard.checks[16])
            return;
        if (this.finished) {
            this.handbrake = true;
            this.drifting = false;
            return;
        }

        long[] angles;
        if (this.autoMode == 1) {
            // At speed 1.0 or less the handbrake also sets drifting, which makes integrate command
            // a negative speed change.
            if ((input & 0x2000) != 0) {
                this.autoGear = false;
                if (!this.wasHandbrake) {
                    this.wasHandbrake = true;
                    this.gear = Math.max(1, this.gear - 1);
                }

                this.handbrake = true;
                if (this.speed <= 1048576L) {
                    this.drifting = true;
                }
            } else {
                this.wasHandbrake = false;
                this.handbrake = false;
                this.drifting = false;
            }

            if ((input & 0x1000) != 0) {
                this.autoGear = true;
                if (!this.wasAutoKey) {
                    this.wasAutoKey = true;
                }
            } else {
                this.wasAutoKey = false;
            }

            // Automatic gears split 0 to maxSpeed into gearCount bands: with six gears, half of
            // maxSpeed gives 4 and maxSpeed itself gives 7, clamped to 6.
            if (this.autoGear) {
                this.gear = (int) (this.gearCount * this.speed / this.maxSpeed) + 1;
                this.gear = Math.max(this.gear, 1);
                this.gear = Math.min(this.gear, this.gearCount);
            }
        } else {
            if ((input & 0x2000) != 0) {
                this.handbrake = true;
                if (this.speed <= 1048576L) {
                    this.drifting = true;
                }
            } else {
                this.handbrake = false;
                this.drifting = false;
            }

            this.gear = (int) (this.gearCount * this.speed / this.maxSpeed) + 1;
            this.gear = Math.max(this.gear, 1);
            this.gear = Math.min(this.gear, this.gearCount);
        }

        angles = this.steerAngles;
        // When both steer bits are set, 0x4000 wins; holding either adds dt to steerAmount, which
        // steerIndex caps.
        if ((input & 0x4000) != 0) {
            this.steerAmount += dt;
            this.steerAngle = angles[steerIndex(angles)];
        } else if ((input & 0x8000) != 0) {
            this.steerAmount += dt;
            this.steerAngle = -angles[steerIndex(angles)];
        } else {
            // Released: steerAmount decays by steerReturnRate × dt down to 0, and the angle keeps
            // its last sign as it shrinks back through the table.
            this.steerAmount -= dt * this.steerReturnRate >> 20;
            this.steerAmount = Math.max(this.steerAmount, 0L);
            if (this.steerAmount == 0L) {
                this.steerAngle = 0L;
            } else if (this.steerAngle > 0L) {
                this.steerAngle = angles[steerIndex(angles)];
            } else {
                this.steerAngle = -angles[steerIndex(angles)];
            }
        }
    }

    public final long getMaxSpeed() {
        if (checkB != Guard.checks[15])
            return 0L;
        if (this.mode == 0) {
            return this.maxSpeed;
        }

        // Rubber band: speed the AI up or down depending on its distance to the player.
        int paceTarget = 100;
        // lapDiff is this car's racePosition minus the player's, and d is the absolute gap in
        // total distance, laps included.
        int lapDiff = this.racePosition - this.game.player.racePosition;
        long d = Math.abs(this.game.player.progress + this.game.player.lap * this.track.length - (this.progress + this.lap * this.track.length));
        // lapDiff 2 with d above 4194304000 gives 100 + 60 / 2 = 130, and lapDiff -1 with d
        // 2000000000 gives 100 - 30 = 70. lapDiff 0 keeps 100, so the divisions never see zero.
        if (lapDiff > 0 || (lapDiff < 0 && this.aheadOfRival)) {
            // Being more than a track length from the player while lapDiff is negative clears
            // aheadOfRival and leaves the position-based target at 100 for this call.
            if (d > this.track.length && lapDiff < 0) {
                this.aheadOfRival = false;
            } else if (d > 4194304000L) {
                paceTarget = 100 + 60 / lapDiff;
            } else if (d > 1048576000L) {
                paceTarget = 100 + 30 / lapDiff;
            } else {
                paceTarget = 100 + 15 / lapDiff;
            }
        }

        // Once cleared, the car gets a flat boost, larger when closer: +60 when lapDiff is
        // positive, otherwise +30 under 1048576000 and +15 under 4194304000.
        if (!this.aheadOfRival) {
            if (lapDiff > 0) {
                paceTarget += 60;
            } else if (d < 1048576000L) {
                paceTarget += 30;
            } else if (d < 4194304000L) {
                paceTarget += 15;
            }
        }

        // Moves pace an eighth of the way to the new target each call, with integer division.
        // For example, pace 100 and target 160 give 107.
        paceTarget = this.pace + (paceTarget - this.pace) / 8;
        this.pace = paceTarget;
        long cap;
        // The cap is maxSpeed × throttleGain (both 20-bit) × pace percent. For example,
        // throttleGain 0.5 with pace 120 gives 60% of maxSpeed.
        cap = (this.maxSpeed * this.throttleGain >> 20) * this.pace / 100L;
        return cap;
    }

    /**
     * Adds a fixed step divided by accel, times dt, to the target speed, so a larger acc value
     * gives a smaller gain and negative dt lowers the speed; the result is capped only from above.
     */
    public final long accelerate(long target, long dt) {
        if (checkD != Guard.checks[17])
            return 0L;
        long v;
        v = target + (30541989543936L / this.accel * dt >> 20);
        long max = this.getMaxSpeed();
        // Manual gears cap speed in proportion to the gear: gear 3 of 6 allows half the cap.
        if (this.autoMode == 1 && !this.autoGear) {
            max = max * this.gear / this.gearCount;
        }

        if (v > max) {
            v = max;
        }

        return v;
    }

    /**
     * Handles at most one Collider contact per call.
     */
    public final void lateUpdate(long dt) {
        if (checkC != Guard.checks[16])
            return;
        Collider ix = this.game.collisions;
        Collider.Contact contact;
        if ((contact = ix.findContact(this.bounds)) != null) {
            this.applyContact(contact, dt);
        }

    }

    private void applyContact(Collider.Contact ca, long dt) {
        if (checkD != Guard.checks[17])
            return;
        this.hasContact = true;
        // tmpImpulse first holds the post-step point in the Drivetrain frame; after rewinding to
        // the contact fraction it holds the motion left over.
        this.tmpImpulse.set(this.pos.x, -this.pos.z);
        this.bounds.reset();
        this.interpolateState(ca.fraction, ca.fraction);
        this.tmpImpulse.x = this.tmpImpulse.x - this.pos.x;
        this.tmpImpulse.y = this.tmpImpulse.y + this.pos.z;
        // Keeps only the part of that motion along the contact surface, perpendicular to the
        // normal, so the car slides instead of stopping.
        this.tmpImpulse.copy(this.tmpImpulse.project(ca.normal.perpendicular()));
        this.pos.x += this.tmpImpulse.x;
        this.pos.z -= this.tmpImpulse.y;
        // Then pushes out along the normal by 0.125 and feeds the unit normal to applyImpulse with
        // mass 512.
        tmpB.copy(ca.normal);
        tmpB.setLength(1048576L);
        this.pos.x += tmpB.x / 8L;
        this.pos.z -= tmpB.y / 8L;
        this.applyImpulse(tmpB, 512);
        // pos changed directly, so the Drivetrain and bounds are resynced.
        this.syncDrivetrain();
        this.updateBounds();
    }

    /**
     * Only the impulse's component along the velocity counts: a unit vector straight against
     * velocityDir gives dot -1.0 and, with mass 512, passes 536870912 to applyDrag.
     */
    private void applyImpulse(CameraMath imp, int mass) {
        if (checkD != Guard.checks[17])
            return;
        long av = -mass * imp.dot(this.drivetrain.velocityDir);
        this.drivetrain.applyDrag(av);
    }

    public final void update(long dt, boolean updatePhysics) {
        if (checkD != Guard.checks[17])
            return;
        // With updatePhysics, the step since the last saveState is discarded and the Drivetrain
        // and bounds are rebuilt from the snapshot.
        if (updatePhysics) {
            this.restoreState();
            this.syncDrivetrain();
            this.updateBounds();
        }

        // Vibrates for mode 0 on any contact since the last update, then clears the flag.
        if (this.hasContact) {
            if (this.mode == 0) {
                BaseCanvas.vibrate(100);
            }

            this.hasContact = false;
        }

        // updatePose also runs updateRender, so updateEffects reads the wheel positions it has
        // just placed.
        this.updatePose(dt);
        if (this.mode == 0) {
            this.updateEffects(dt);
        }

        this.updateShade();
    }

    public final void setCamera(Event ca, long dt) {
        if (checkC != Guard.checks[16])
            return;
        // The player's car is hidden in camera mode 1. Other cars show only between the camera's
        // start and end progress.
        if (this.mode == 0 && ca.mode == 1) {
            super.visible = false;
        } else {
            RaceScreen rs = RaceScreen.instance;
            if (this.track.isAhead(this.progress, rs.cameraStart) && this.track.isAhead(rs.cameraEnd, this.progress)) {
                super.visible = true;
            } else {
                super.visible = false;
            }

        }
    }

    private void loadModels(Config config, String suffix, boolean loadCommon) {
        if (checkD != Guard.checks[17])
            return;
        // loadCommon loads the taillights, shadow and tyre-mark sprites; the model-only
        // constructor skips them.
        if (loadCommon) {
            if (PhysicsWorld.taillightsEnabled) {
                // lightp holds six values, left x, y, z then right x, y, z. The taillights join
                // the scene at once and updateRender hides them until needed.
                long[] lp = config.getLongArray("lightp");
                this.lightPos[0] = new Vec3(lp[0], lp[1], lp[2]);
                this.lightPos[1] = new Vec3(lp[3], lp[4], lp[5]);
                this.taillightL = new Model(config.getString("taillightmod"), config.getString("taillighttex"));
                this.taillightL.transform = new CarPhysics();
                this.taillightL.setRenderMode(2);
                this.taillightL.flags = 272;
                scene.add(this.taillightL);
                this.taillightR = new Model(config.getString("taillightmod"), config.getString("taillighttex"));
                this.taillightR.transform = new CarPhysics();
                this.taillightR.setRenderMode(2);
                this.taillightR.flags = 272;
                scene.add(this.taillightR);
            }

            this.setShadow(config.getString("shadowmod"), config.getString("shadowtex"));
            // Tyre-mark sprites exist only when the config names a tyretex.
            if (PhysicsWorld.tyreMarksEnabled && config.getString("tyretex") != null) {
                this.tyreMarkL = new Sprite("/effects", 224, 224, 32, 32);
                this.tyreMarkR = new Sprite("/effects", 224, 224, 32, 32);
            }
        }

        this.wheelRadius = config.getLong("whr");
        this.models[0] = new Model(config.getString("bodymod"), config.getString("bodytxt"));
        this.models[0].flags = 16;

        int i;
        // All four wheels share wheelmod and wheeltxt; the offsets read whfl, whfr, whrl and whrr
        // into slots 1 to 4.
        for (i = 1; i <= 4; ++i) {
            this.models[i] = new Model(config.getString("wheelmod"), config.getString("wheeltxt"));
            this.models[i].flags = 16;
        }

        for (i = 0; i < 5; ++i) {
            this.models[i].transform = new CarPhysics();
        }

        this.wheelOffsets[0] = new Vec3(0L, 0L, 0L);
        long[] r1 = config.getLongArray("whfl");
        long[] r2 = config.getLongArray("whfr");
        long[] r3 = config.getLongArray("whrl");
        long[] r4 = config.getLongArray("whrr");
        this.wheelOffsets[1] = new Vec3(r1[0], r1[1], r1[2]);
        this.wheelOffsets[2] = new Vec3(r2[0], r2[1], r2[2]);
        this.wheelOffsets[3] = new Vec3(r3[0], r3[1], r3[2]);
        this.wheelOffsets[4] = new Vec3(r4[0], r4[1], r4[2]);
    }

    /**
     * Adds the wheels and then the body once, on the first updateRender that finds a scene.
     */
    private void attachModels() {
        if (checkA != Guard.checks[14])
            return;
        if (scene != null && !this.modelsAdded) {
            for (int i = 1; i <= 4; ++i) {
                scene.add(this.models[i]);
            }

            scene.add(this.models[0]);
            this.modelsAdded = true;
        }
    }

    public final void updateRender(long dt) {
        if (checkD != Guard.checks[17])
            return;
        this.attachModels();

        int i;
        // Every model follows the Entity's visibility; taillights and shadow are hidden or removed
        // here and shown again only by updateLights.
        for (i = 0; i < this.models.length; ++i) {
            this.models[i].visible = super.visible;
        }

        if (this.taillightL != null) {
            this.taillightL.visible = false;
        }

        if (this.taillightR != null) {
            this.taillightR.visible = false;
        }

        this.removeShadow();
        if (super.visible) {
            this.renderPos.copy(super.position);
            // Grounded cars are drawn lifted by sideAccel, × 20 into world scale.
            if (this.animState == 0) {
                this.renderPos.y += this.sideAccel * 20L;
            }

            switch (this.animState) {
                case 0:
                    // Being off the road restarts the 0.1 bounce window on each call, so the body
                    // keeps wobbling while off road.
                    if (this.offTrack) {
                        this.elapsed = 0L;
                        this.limit = 104857L;
                    }
                    // falls through
                case 1:
                    this.updateWheels(dt);
                    this.updateLights(dt);
                    break;
                case 2:
                    this.updateWheels(dt);
                    return;
                default:
                    break;
            }

        }
    }

    private void updateLights(long dt) {
        if (checkC != Guard.checks[16])
            return;
        // Taillights show only under handbrake or drift, at lightPos turned by the body transform,
        // and share that transform object.
        if (this.handbrake || this.drifting) {
            if (this.taillightL != null) {
                tmpPos.copy(this.lightPos[0]);
                super.transform.transform(tmpPos);
                this.taillightL.position.copy(this.renderPos);
                this.taillightL.position.add(tmpPos);
                this.taillightL.transform = super.transform;
                this.taillightL.visible = true;
            }

            if (this.taillightR != null) {
                tmpPos.copy(this.lightPos[1]);
                super.transform.transform(tmpPos);
                this.taillightR.position.copy(this.renderPos);
                this.taillightR.position.add(tmpPos);
                this.taillightR.transform = super.transform;
                this.taillightR.visible = true;
            }
        }

        if (PhysicsWorld.tyreMarksEnabled && this.onTrack) {
            // Marks appear on both sides under a handbrake skid or braking, and on one side when
            // off road there; left marks follow models[1] and right ones models[2].
            boolean marking = (this.handbrake && this.skidding) || this.braking;
            boolean markLeft = marking | this.offRoadLeft;
            boolean markRight = marking | this.offRoadRight;
            if (markLeft && this.tyreMarkL != null) {
                this.tyreMarkL.addTrail(this.models[1].position, super.direction, 4194304L, scene);
            }

            if (markRight && this.tyreMarkR != null) {
                this.tyreMarkR.addTrail(this.models[2].position, super.direction, 4194304L, scene);
            }
        }

        // The shadow is re-added on each drawn frame and projected along the PhysicsWorld light
        // onto the ground height plus sideAccel.
        if (PhysicsWorld.shadowsEnabled && this.sunlit) {
            this.addShadow();
            long height = this.trackEdge + this.sideAccel;
            shadowPos.set(super.position.x, height * 20L, super.position.z);
            lightDir.set(PhysicsWorld.lightX, PhysicsWorld.lightY, PhysicsWorld.lightZ);
            this.updateShadow(shadowPos, super.position, lightDir, super.transform, this.trailMatrix);
        }

    }

    private void updateWheels(long dt) {
        if (checkA != Guard.checks[14])
            return;
        long str;
        // Front-wheel turn is -8 × steerAngle × dt clamped to ±50.0, then multiplied by 18301 as a
        // 20-bit factor.
        if ((str = -8L * this.steerAngle * dt >> 20) > 52428800L) {
            str = 52428800L;
        }

        if (str < -52428800L) {
            str = -52428800L;
        }

        long lNormal = str * 18301L >> 20;
        // Spin per call is speed / wheelRadius in 20-bit.
        long rNormal = (this.speed << 20) / this.wheelRadius;
        long scr;
        // Within the bounce window wobble alternates: an absolute speed of 75.0 gives scr 1.0, and
        // wobble runs 1.0, 0, 1.0 as the sign flips; outside it wobble is 0.
        if (this.elapsed < this.limit) {
            this.elapsed += dt;
            scr = Math.abs(this.speed) / 75L;
            this.wobble += this.wobbleSign * scr;
            this.wobbleSign = -this.wobbleSign;
        } else {
            this.wobble = 0L;
        }

        this.models[0].transform.copy(super.transform);
        this.models[0].position.copy(this.renderPos);
        this.models[0].position.y += this.wobble;
        this.wheelSpin += rNormal;
        // Rear wheels spin about X, models[4] mirrored first; the front wheels copy them and add
        // the steer turn about Y.
        this.models[3].transform.identity();
        this.models[3].transform.rotateX(-this.wheelSpin);
        this.models[4].transform.identity();
        this.models[4].transform.mirror();
        this.models[4].transform.rotateX(-this.wheelSpin);
        this.models[1].transform.copy(this.models[3].transform);
        this.models[1].transform.rotateY(lNormal);
        this.models[2].transform.copy(this.models[4].transform);
        this.models[2].transform.rotateY(lNormal);

        // Each wheel sits at its offset turned by the body transform, and its own transform is
        // finished by the body's.
        for (int i = 1; i <= 4; ++i) {
            tmpPos.copy(this.wheelOffsets[i]);
            super.transform.transform(tmpPos);
            this.models[i].position.copy(this.renderPos);
            this.models[i].position.add(tmpPos);
            this.models[i].transform.multiply(super.transform);
        }

    }

    public final void tick(long dt) {
        if (checkB != Guard.checks[15])
            return;
        switch (this.mode) {
            case 0:
                this.tickPlayer(dt);
                return;
            case 1:
                this.tickAI(dt);
                break;
            default:
                break;
        }

    }

    /**
     * Input, then movement, then sensors: applyContactForces needs this step's lateralOffset, and
     * the bounds go to the Collider after every position change.
     */
    public final void tickPlayer(long dt) {
        if (checkA != Guard.checks[14])
            return;
        this.handleInput(this.driver.input, dt);
        this.integrate(dt);
        this.updateSensors(dt);
        this.applyContactForces();
        this.registerCollision(dt);
    }

    /**
     * The AI sets its steering and drift before moving and uses clampLateral, a hard clamp with
     * drag, instead of the corner forces.
     */
    public final void tickAI(long dt) {
        if (checkA != Guard.checks[14])
            return;
        this.updateDriftState(dt);
        this.integrate(dt);
        this.updateSensors(dt);
        this.clampLateral(dt);
        this.registerCollision(dt);
    }

    public final void computeSteering(long dt) {
        if (checkC != Guard.checks[16])
            return;
        // Both vectors use Entity's x and z; the target's side comes from the cross product and
        // the angle from acos of the dot, then the angle is scaled like lateralAccel and clamped
        // to ±10.0.
        tmpHeading.set(super.direction.x, super.direction.z);
        tmpToTarget.set(this.targetPos.x, this.targetPos.z);
        tmpToTarget.x -= super.position.x;
        tmpToTarget.y -= super.position.z;
        tmpToTarget.normalize();
        long side = tmpHeading.cross(tmpToTarget);
        long angle = FixedMath.acos(tmpHeading.dot(tmpToTarget));
        if (side < 0L) {
            angle = -angle;
        }

        this.steerAngle = angle * 60078991L >> 20;
        this.steerAngle = Math.min(this.steerAngle, 10485760L);
        this.steerAngle = Math.max(this.steerAngle, -10485760L);
    }

    public final void updateDriftState(long dt) {
        if (checkC != Guard.checks[16])
            return;
        // A finished AI car holds the handbrake.
        if (this.finished) {
            this.handbrake = true;
            this.drifting = false;
        } else {
            switch (this.driftState) {
                case 0:
                    // isStuck can answer true only at the end of a 10.0 window, so each state
                    // lasts at least until then unless resetSteer ends state 1.
                    if (this.isStuck(dt)) {
                        this.driftState = 1;
                    } else {
                        this.computeTargetPos(dt);
                        this.computeSteering(dt);
                        this.handbrake = false;
                        this.drifting = false;
                    }
                    break;
                case 1:
                    if (this.isStuck(dt)) {
                        this.driftState = 0;
                    } else {
                        this.resetSteer();
                        this.handbrake = false;
                        this.drifting = true;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    public final void setGainIndex(int index) {
        if (checkA != Guard.checks[14])
            return;
        this.throttleGain = this.gainFromIndex(index);
    }

    public final void setLineIndex(int index) {
        if (checkD != Guard.checks[17])
            return;
        this.lineScale = this.lineScaleFromIndex(index);
    }

    /**
     * Clamps to 0 to 5 and returns the percent in 20-bit: index 2 gives 734003, 0.7.
     */
    private long gainFromIndex(int index) {
        if (checkA != Guard.checks[14])
            return 0L;
        if (index < 0) {
            index = 0;
        }

        if (index > gainPercents.length - 1) {
            index = gainPercents.length - 1;
        }

        return 1048576L * gainPercents[index] / 100L;
    }

    /**
     * Fifths of 1.0: index 3 gives 629145, and out-of-range indices clamp to 0 or 5.
     */
    private long lineScaleFromIndex(int index) {
        if (checkB != Guard.checks[15])
            return 0L;
        if (index < 0) {
            index = 0;
        }

        if (index > 5) {
            index = 5;
        }

        return 1048576L * index / 5L;
    }

    public final void computeTargetPos(long dt) {
        if (checkA != Guard.checks[14])
            return;
        // The target lies 12.0 plus one step of travel ahead, in progress units (× 20), on the AI
        // line scaled by lineScale and shifted around the rival.
        long lookAhead = 12582912L + (this.speed * dt >> 20);
        // For speed 30.0 and dt 0.1 the look-ahead is 15.0 before the ×20 scaling.
        this.targetProgress = this.progress + lookAhead * 20L;
        this.targetOffset = this.computeTrackOffset(this.targetProgress);
        this.targetOffset = this.adjustForRival(this.targetProgress, this.targetOffset, dt);
        // The offset goes across the car's current trackHeading, not the heading at the target,
        // and is added to the track centre there.
        tmpCorrect.copy(this.trackHeading.perpendicular());
        tmpCorrect.scale(-this.targetOffset);
        this.targetPos.copy(this.track.centerAt(this.targetProgress, this.segIndex));
        this.targetPos.x += tmpCorrect.x;
        this.targetPos.z += tmpCorrect.y;
    }

    private long computeTrackOffset(long progress) {
        if (checkA != Guard.checks[14])
            return 0L;
        // Segment i is the first whose start is at or past progress and prev the one before it,
        // wrapping to the last index of track.aiSegments; the offset is eased between the two and
        // scaled by lineScale.
        int i = this.findSegment(progress, this.aiSegment);
        long hi = this.getSegmentStart(i);
        long scr = this.getSegmentOffset(i);
        int prev;
        if ((prev = i - 1) < 0) {
            prev = this.track.aiSegments.length - 1;
        }

        return this.interpolate(progress, this.getSegmentStart(prev), this.getSegmentOffset(prev), hi, scr) * this.lineScale >> 20;
    }

    // Sine-eased interpolation between (x1, y1) and (x2, y2) along the looping track.
    private long interpolate(long x, long x1, long y1, long x2, long y2) {
        if (checkD != Guard.checks[17])
            return 0L;
        long t;
        // t is the 20-bit fraction from x1 to x2 with both differences wrapped on track length: x1
        // 900, x2 100, length 1000 and x 0 give t 0.5. At t 0.5 the angle is 0 and the weight 0.5,
        // giving the midpoint.
        t = (x - x1 + this.track.length) % this.track.length << 20;
        t /= (x2 - x1 + this.track.length) % this.track.length;
        long angle = (t * 3294198L >> 20) + -1647099L;
        long weight = FixedMath.sin(angle) + 1048576L >> 1;
        return ((y2 - y1) * weight >> 20) + y1;
    }

    private long adjustForRival(long progress, long laneOffset, long dt) {
        if (checkB != Guard.checks[15])
            return 0L;
        long avoidance = 0L;
        Car rc;
        if ((rc = this.rival) == null) {
            return laneOffset;
        }

        // gap is how far the rival is ahead, wrapped into 0 to length; closing is the speed
        // difference × 20 into progress units.
        long gap = (rc.progress - this.progress + this.track.length) % this.track.length;
        long closing = (this.speed - rc.speed) * 20L;
        long ttc = 2251799812636672L;
        // ttc is gap / closing in 20-bit; with no closing speed it keeps its huge start value and
        // the next check returns the offset unchanged.
        if (closing != 0L) {
            ttc = gap << 20;
            ttc /= closing;
        }

        // Only a rival being caught within 3.0 matters; a faster rival gives a negative ttc.
        if (ttc < 0L || ttc > 3145728L) {
            return laneOffset;
        }

        // f grows from 0 at ttc 3.0 to 1.0 at contact: ttc 1.5 gives f 0.5, which eases to fa 0.5.
        long f = 1048576L - (ttc << 20) / 3145728L;
        if (f > 2251799812636672L) {
            return laneOffset;
        } else {
            long fa = FixedMath.sin((f * 3294198L >> 20) - 1647099L) + 1048576L >> 1;
            // halfGap is the combined body width scaled by fa. A rival past a third of the
            // half-width on one side is passed on the other side; nearer the middle, the side
            // depends on whether the rival is above or below the AI line at its progress.
            long halfGap = (this.bodyWidth + rc.bodyWidth) * fa >> 20;
            long side = laneOffset - rc.lateralOffset;
            if (rc.lateralOffset > this.track.roadWidth / 2L * 20L / 3L) {
                if (side > -halfGap) {
                    // avoidance is how far to move so the offset clears the rival by halfGap on
                    // the chosen side; it stays zero when it already does.
                    avoidance = -halfGap - side;
                }
            } else if (rc.lateralOffset < -this.track.roadWidth / 2L * 20L / 3L) {
                if (side < halfGap) {
                    avoidance = halfGap - side;
                }
            } else {
                long edge = this.computeTrackOffset(rc.progress);
                if (rc.lateralOffset > edge) {
                    if (side > -halfGap) {
                        avoidance = -halfGap - side;
                    }
                } else if (side < halfGap) {
                    avoidance = halfGap - side;
                }
            }

            // Avoidance is weighted by f and by 1 - 4 × dt floored at 0, so the dodge is gentler
            // for long steps and vanishes at dt 0.25 or more.
            avoidance = avoidance * f >> 20;
            long ds = avoidance * Math.max(0L, 1048576L - dt * 4L) >> 20;
            return laneOffset + ds;
        }
    }

    private boolean isStuck(long dt) {
        if (checkB != Guard.checks[15])
            return false;
        // While cars are disabled the window keeps restarting at the current target, so waiting
        // time can't produce a stuck verdict.
        if (!enabled) {
            this.driftRef.copy(this.targetPos);
            this.driftTimer = 0L;
            return false;
        } else {
            boolean stuck = false;
            this.driftTimer += dt;
            // At the end of each 10.0 window the target's movement is compared with
            // 439804651110400, the square of 20971520: less movement counts as stuck.
            if (this.driftTimer >= 10485760L) {
                if (this.driftRef.distanceSq(this.targetPos) < 439804651110400L) {
                    stuck = true;
                }

                this.driftRef.copy(this.targetPos);
                this.driftTimer = 0L;
            }

            return stuck;
        }
    }

    private void resetSteer() {
        if (checkC != Guard.checks[16])
            return;
        // Steers against the car's angle to the track, clamped to ±10.0, and returns to line
        // following once the offset or that angle drops below 20.0.
        this.steerAngle = -this.lateralAccel;
        this.steerAngle = Math.min(this.steerAngle, 10485760L);
        this.steerAngle = Math.max(this.steerAngle, -10485760L);
        if (Math.abs(this.lateralOffset) < 20971520L || Math.abs(this.lateralAccel) < 20971520L) {
            this.driftState = 0;
        }

    }

    public final void setShadow(String mod, String txt) {
        if (checkC != Guard.checks[16])
            return;
        // Only created when shadows are enabled; otherwise the other shadow methods do nothing.
        if (PhysicsWorld.shadowsEnabled) {
            this.shadowModel = new Model(mod, txt);
            this.shadowModel.flags = 280;
            this.shadowModel.transform = new CarPhysics();
            this.shadowModel.setRenderMode(1);
        }

    }

    public final void updateShadow(Vec3 pos, Vec3 road, Vec3 normal, CarPhysics car, CarPhysics tyre) {
        if (checkD != Guard.checks[17])
            return;
        if (this.shadowModel != null) {
            // The projection uses the light direction and the car's height above the shadow point;
            // the matrix is car transform × projection × trail tilt, placed 5.0 above the ground
            // point.
            shadowMatrix.setProjection(normal.x, normal.y, normal.z, road.y - pos.y);
            this.shadowModel.transform.copy(car);
            this.shadowModel.transform.multiply(shadowMatrix);
            this.shadowModel.transform.multiply(tyre);
            this.shadowModel.position.copy(pos);
            this.shadowModel.position.y += 5242880L;
        }

    }

    /**
     * updateRender removes the shadow on each call and updateLights adds it back only when drawn,
     * so it stays in the scene only on frames that draw it.
     */
    public final void addShadow() {
        if (checkC != Guard.checks[16])
            return;
        if (this.shadowModel != null) {
            scene.add(this.shadowModel);
        }

    }

    public final void removeShadow() {
        if (checkA != Guard.checks[14])
            return;
        if (this.shadowModel != null) {
            scene.remove(this.shadowModel);
        }

    }

    /**
     * Takes the body, wheels, shadow and any taillights out of the scene.
     */
    public final void removeModels() {
        if (checkC != Guard.checks[16])
            return;
        for (int i = 0; i < this.models.length; ++i) {
            scene.remove(this.models[i]);
        }

        if (this.shadowModel != null) {
            scene.remove(this.shadowModel);
        }

        if (this.taillightL != null) {
            scene.remove(this.taillightL);
        }

        if (this.taillightR != null) {
            scene.remove(this.taillightR);
        }

    }
}
