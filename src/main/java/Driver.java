/**
 * The keys of the car's driver for this frame, as the bits Car.handleInput reads.
 */
public final class Driver {
    public int input;
}
