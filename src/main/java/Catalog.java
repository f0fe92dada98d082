import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The items of the catalogue screen: ids, pictures and links, one entry per item.
 * The images are read when the class is first used, so that must happen once the
 * MIDlet is running.
 */
public final class Catalog {

	public static int itemCount = 4;
	// Whether the select label is shown under each item.
	public static boolean[] labelFlags = {true, true, true, true};

	public static Catalog data = new Catalog();

	// Set by the program at start.
	public Platform platform = null;
	public String[] itemIds = {"LOG", "MONYHN", "FIFA08", "TETRIS"};
	public Image[] itemImages = null;
	public String[] primaryUrls = {
		"http://localhost/more/notes",
		"http://localhost/more/game1",
		"http://localhost/more/game2",
		"http://localhost/more/game3"
	};
	// An empty or null entry has no second link: its button shows the info page.
	public String[] secondaryUrls = {
		"",
		"http://localhost/more/game1/free",
		null,
		"http://localhost/more/game3/demo"
	};
	// 1: the info page only, 2: the link buttons only, 3: the link buttons and the info page.
	public int mode = 3;

	private Catalog() {
		itemImages = new Image[itemCount];
		for(int i = 0; i < itemCount; i++) {
			try {
				itemImages[i] = Image.createImage("/item" + i + ".png");
			}
			catch(IOException _ex) {
				itemImages[i] = Image.createImage(96, 64);
			}
		}
	}
}
