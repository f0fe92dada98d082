/**
 * Texts shown by the race HUD. '~' breaks a line in TextRenderer layouts.
 */
public final class StringsData {
    public static String timeLabel = "TIME";
    public static String positionLabel = "POS";
    public static String lapLabel = "LAP";
    public static String replayLabel = "REPLAY";
    public static String wrongWayLabel = "WRONG WAY!";

    /**
     * Shown at the finish when the race's result mode is 2.
     */
    public static String resultLabel = "Race over";

    /**
     * One entry per finishing place, first place first: result mode 0.
     */
    public static String[] resultLabelsA = {
        "1st place!~You win",
        "2nd place",
        "3rd place",
        "4th place~Try again"
    };

    /**
     * One entry per finishing place, first place first: result mode 1.
     */
    public static String[] resultLabelsB = {
        "1st place!~Farthest run",
        "2nd place~Good run",
        "3rd place",
        "4th place~Try again"
    };
}
