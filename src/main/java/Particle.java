/**
 * A puff of dust, spray or smoke that ages and finishes. The world's plain stand-in renderer
 * draws it as a disc whose radius grows with size and age. Each puff registers itself with
 * Resources, whose tick ages it.
 */
public final class Particle {
    /** The life of a puff: 0.6 fixed-point seconds. */
    static final long LIFE = 629146L;

    public Vec3 position = new Vec3();
    /** Fixed-point seconds since the puff was made. */
    public long age;
    /** Fixed point; 1.0 is a disc one metre (20 world units) in radius at birth. */
    public long size = 393216L;
    /** Set once age passes LIFE. */
    public boolean finished;
    int colour;

    private Particle(Vec3 at, int colour) {
        position.set(at);
        this.colour = colour;
        Resources.particles.addElement(this);
    }

    public static Particle createDust(Vec3 at) {
        return new Particle(at, 0xA08058);
    }

    public static Particle createSpray(Vec3 at) {
        return new Particle(at, 0xC8D4E4);
    }

    public static Particle createSmoke(Vec3 at) {
        return new Particle(at, 0x909090);
    }
}
