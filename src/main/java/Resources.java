import java.util.Vector;

/**
 * The live particles, and the release of cached images.
 */
public final class Resources {
    /** The live particles, drawn by PhysicsWorld. */
    static Vector particles = new Vector();

    /** Ages the live particles and drops the finished ones. */
    public static void tick(long dt) {
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = (Particle) particles.elementAt(i);
            p.age += dt;
            if (p.age > Particle.LIFE) {
                p.finished = true;
                particles.removeElementAt(i);
            }
        }
    }

    public static void releaseAll() {
        particles.removeAllElements();
    }

    public static void releaseImages() {
        ImageLoader.images.clear();
    }
}
