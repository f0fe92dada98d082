/**
 * Something placed in the world: a car, a model, the camera. direction is its facing as a unit
 * vector; heading and tilt are the angles setAngles built it from. The step methods do nothing
 * here; a Car overrides them.
 */
public class Entity {
    public Vec3 position = new Vec3();
    public Vec3 direction = new Vec3(1048576L, 0L, 0L);
    public CarPhysics transform = new CarPhysics();
    public boolean visible = true;
    public int slot = -1;
    public int kind;
    public long heading;
    public long tilt;
    public boolean finished;
    public PhysicsWorld scene;

    public void tick(long dt) {
    }

    public void lateUpdate(long dt) {
    }

    public void update(long dt, boolean restore) {
    }

    public void setCamera(Event camera, long distance) {
    }

    /** Turns the entity to face the point (x, y, z). */
    public void lookAt(long x, long y, long z) {
        direction.set(x - position.x, y - position.y, z - position.z);
        direction.normalize();
    }

    /** Faces (cos heading, sin tilt, sin heading), normalised; roll is not kept. */
    public void setAngles(long roll, long heading, long tilt) {
        this.heading = heading;
        this.tilt = tilt;
        direction.set(FixedMath.cos(heading), FixedMath.sin(tilt), FixedMath.sin(heading));
        direction.normalize();
    }
}
