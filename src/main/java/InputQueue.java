/**
 * The race's recorded frames: one (ms << 16) | keys entry a frame, keys cut to 16 bits. poll
 * returns them in order from readIndex and 0 once they are used up.
 */
public final class InputQueue {
    private int[] frames = new int[1024];
    private int count;
    public int readIndex;

    public void push(long ms, int keys) {
        if (count == frames.length) {
            int[] grown = new int[frames.length * 2];
            System.arraycopy(frames, 0, grown, 0, count);
            frames = grown;
        }
        frames[count++] = (int) (ms << 16) | (keys & 0xffff);
    }

    public int poll() {
        return readIndex < count ? frames[readIndex++] : 0;
    }
}
