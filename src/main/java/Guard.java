/**
 * The check tables that the guarded methods compare their class's static value with. Only the
 * entries that some method reads are filled; the rest stay 0.
 */
public final class Guard {
    public static int[] checks = new int[20];
    public static int[] keys = new int[20];

    static {
        checks[8] = 0x88A5;
        checks[9] = 0x093F;
        checks[10] = 0x21D3;
        checks[11] = 0x7EF5;
        checks[12] = 0x093F;
        checks[13] = 0xAF9C;
        checks[14] = 4086;
        checks[15] = 54292;
        checks[16] = 4094;
        checks[17] = 26338;
        keys[18] = 28904;
        keys[19] = 29184;
    }
}
