/**
 * What every track has before it is built: scale is the segment length, in whole world units,
 * that the view distance is counted in.
 */
public class TrackDefinition {
    public int scale;
}
