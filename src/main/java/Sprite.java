import javax.microedition.lcdui.Image;

/**
 * A region of an effects image, used for tyre marks: addTrail lays one piece of mark into the
 * scene, which draws it flat on the ground (PhysicsWorld's plain stand-in renderer). The mark
 * colour is the image's pixel at the region's centre, or dark grey.
 */
public final class Sprite {
    /** The farthest a piece may reach: 160 world units (8 metres). */
    private static final long JOIN_SQ = (160L * 160L) << 40;

    private int colour = 0x303030;
    private Vec3 side = new Vec3();
    private Vec3 left = new Vec3();
    private Vec3 right = new Vec3();
    private Vec3 lastLeft = new Vec3();
    private Vec3 lastRight = new Vec3();
    private Vec3 last = new Vec3();
    private PhysicsWorld lastScene;
    private int lastFrame;

    public Sprite(String image, int x, int y, int width, int height) {
        Image img = ImageLoader.loadImage(image.indexOf('.') < 0 ? image + ".png" : image);
        int px = x + width / 2;
        int py = y + height / 2;
        if (img != null && px < img.getWidth() && py < img.getHeight()) {
            int[] pixel = new int[1];
            img.getRGB(pixel, 0, 1, px, py, 1, 1);
            if ((pixel[0] >>> 24) != 0) {
                colour = pixel[0] & 0xFFFFFF;
            }
        }
    }

    /**
     * Lays a piece of mark width wide across direction at position (on the road beneath it), joined
     * to the previous piece when that was laid on this or the previous frame and is near.
     */
    public void addTrail(Vec3 position, Vec3 direction, long width, PhysicsWorld scene) {
        if (scene == null) {
            return;
        }
        // Half the width along the level perpendicular (-dz, 0, dx) of the direction.
        side.set(-direction.z, 0, direction.x);
        side.setLength(width >> 1);
        // The mark lies on the road under the wheel, a hair above it.
        Track track = RaceScreen.instance == null ? null : RaceScreen.instance.track;
        long y = track == null ? position.y
                : track.groundAt(track.progressAt(position.x, position.z, 0), 0).y;
        y += 104858L;
        left.set(position.x + side.x, y, position.z + side.z);
        right.set(position.x - side.x, y, position.z - side.z);
        if (scene == lastScene && scene.frame - lastFrame <= 1
                && last.distanceSq(position) < JOIN_SQ) {
            scene.addMark(lastLeft, left, right, lastRight, colour);
        }
        lastLeft.set(left);
        lastRight.set(right);
        last.set(position);
        lastScene = scene;
        lastFrame = scene.frame;
    }
}
