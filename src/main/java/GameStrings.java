/**
 * The texts of the catalogue screen. "~!" ends a line where a text needs a break of its own.
 */
public final class GameStrings {

	public static String title = "More games";
	/**
	 * The "~!" puts "phone upright" on a line of its own.
	 */
	public static String rotateMessage = "Please turn the~!phone upright";
	public static String logDescription = "Notes and news from the makers of this game";
	public static String firstButtonLabel = "Get it";
	/**
	 * "~!" splits this into two lines, one sentence on each.
	 */
	public static String infoText = "No link is set up for this choice.~!Press back to return to the list.";
	public static String confirmText = "This opens a link in the browser and closes the game. Go on?";
	/**
	 * The two answers to confirmText, with Yes first.
	 */
	public static String[] confirmOptions = {"Yes", "No"};
	public static String selectLabel = "Select";
	public static String backLabel = "Back";
	/**
	 * Four item texts. The first is a shorter form of logDescription.
	 */
	public static String[] itemDescriptions = {
		"Notes and news",
		"Build up a fortune one deal at a time",
		"Football with every league and team",
		"Puzzle game with falling blocks"
	};
	public static String moneyExtraLabel = "Play a free round";
	public static String fifaButtonLabel = "Try the demo";
	public static String fifaExtraLabel = "See the teams";
	public static String tetrisButtonLabel = "Try the demo";
	public static String tetrisExtraLabel = "See the levels";
	public static String logButtonLabel = "Read more";
	public static String logExtraLabel = "Older notes";
	public static String defaultButtonLabel = "More";
}
