/**
 * The camera rig: position is the eye, anchor the point it looks at. setCameraTarget ties the eye
 * (slot 0) or the look point (slot 1) to an entity with an offset in that entity's own frame
 * (x forward, y up, z to its right); tick moves both toward their targets and turns the camera
 * to face the look point. mode says which shot the race set: 0 follow, 1 chase (from the
 * player's seat), 3 roadside.
 */
public final class Event extends Entity {
    public int mode;
    public Vec3 anchor = new Vec3();
    /** The camera's progress and segment on the track, and whether it looks against it. */
    public long progress;
    public int segment;
    public boolean reversed;
    public int lapsAhead;
    private Entity[] targets = new Entity[2];
    private Vec3[] offsets = {new Vec3(), new Vec3()};
    private Vec3 goal = new Vec3();

    public void setCameraTarget(Entity entity, long dx, long dy, long dz, int slot) {
        targets[slot] = entity;
        offsets[slot].set(dx, dy, dz);
    }

    public void tick(long dt) {
        follow(position, 0, dt);
        follow(anchor, 1, dt);
        lookAt(anchor.x, anchor.y, anchor.z);
    }

    /** Moves point most of the way to its target this step: about a tenth of a second behind. */
    private void follow(Vec3 point, int slot, long dt) {
        Entity entity = targets[slot];
        if (entity == null) {
            return;
        }
        Vec3 forward = new Vec3(entity.direction.x, 0, entity.direction.z);
        forward.normalize();
        Vec3 offset = offsets[slot];
        goal.set(entity.position.x + (forward.x * offset.x >> 20) - (forward.z * offset.z >> 20),
                entity.position.y + offset.y,
                entity.position.z + (forward.z * offset.x >> 20) + (forward.x * offset.z >> 20));
        long share = Math.min(1048576L, 10L * dt);
        goal.sub(point);
        goal.scale(share);
        point.add(goal);
    }

    /** Finds where the camera now stands on the track. */
    public void findTrackPosition() {
        Track track = RaceScreen.instance == null ? null : RaceScreen.instance.track;
        if (track == null) {
            return;
        }
        progress = track.progressAt(position.x, position.z, segment);
        segment = track.segmentAt(progress, segment);
        Vec3 along = track.segmentDirection(progress, segment);
        reversed = along.x * direction.x + along.z * direction.z < 0;
    }
}
