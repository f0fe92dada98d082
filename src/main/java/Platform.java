/**
 * What the program (its MIDlet) gives the catalogue screen: the screen size, three key codes
 * and the ways out of the screen.
 * Keys: select confirms the chosen button (left soft key, -6 on the emulator), back leaves the
 * current page (right soft key, -7), cancel does the same as back for a second key (e.g. -8, clear).
 */
public interface Platform {

	/** Width of the full-screen canvas in pixels. */
	public int getScreenWidth();

	/** Height of the full-screen canvas in pixels. */
	public int getScreenHeight();

	/** Key code that confirms the selected button. */
	public int getSelectKey();

	/** Key code that goes back a page, and out of the screen from the list. */
	public int getBackKey();

	/** A second key code that acts as back. */
	public int getCancelKey();

	/** Opens a link in the phone's browser. */
	public void openUrl(String url);

	/** Ends the program (after a link was opened). */
	public void exit();

	/** Leaves the catalogue screen for the program's menu. */
	public void goBack();
}
