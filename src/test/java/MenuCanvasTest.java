/*
 * Drives MenuCanvas by key presses and reads its private fields itemIndex, subIndex, buttonCount
 * and state by reflection. Recorder takes the place of Catalog.data.platform, so openUrl, exit and
 * goBack are logged as strings instead of being carried out. It reports a 176×220 screen and the
 * soft keys -6, -7 and -8. boot starts the emulator once for the class, and each test gets a
 * freshly started menu with an empty log. close sets the private stopped flag after each test.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuCanvasTest {

	/**
	 * Each logged entry is a string, so the tests can check both the order and the arguments of
	 * the calls.
	 */
	static class Recorder implements Platform {
		Vector calls = new Vector();
		public int getScreenWidth() { return 176; }
		public int getScreenHeight() { return 220; }
		public int getSelectKey() { return -6; }
		public int getBackKey() { return -7; }
		public int getCancelKey() { return -8; }
		public void openUrl(String url) { calls.addElement("open " + url); }
		public void exit() { calls.addElement("exit"); }
		public void goBack() { calls.addElement("back"); }
	}

	static Recorder platform;
	MenuCanvas menu;

	@BeforeClass
	public static void boot() throws InterruptedException {
		Emulator.start();
		platform = new Recorder();
		Catalog.data.platform = platform;
	}

	@Before
	public void open() {
		// The Recorder is shared by the whole class, so it is cleared here; otherwise calls from
		// earlier tests would skew the counts.
		platform.calls.removeAllElements();
		menu = new MenuCanvas();
		menu.start();
	}

	@After
	public void close() throws Exception {
		field("stopped").setBoolean(menu, true);
	}

	Field field(String name) throws Exception {
		Field f = MenuCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	int get(String name) throws Exception {
		// Goes through Number so that the field can be of any numeric type.
		return ((Number) field(name).get(menu)).intValue();
	}

	void press(int gameAction) {
		// The canvas maps a game action to its key code, so the same path as a real key press is
		// used.
		menu.keyPressed(menu.getKeyCode(gameAction));
	}

	// The buttons are counted while painting.
	void paint() {
		// buttonCount is only set while painting, so tests paint before they read or use the
		// buttons.
		menu.paint(Image.createImage(176, 220).getGraphics());
	}

	@Test
	public void itemsWrapAndButtonsCycle() throws Exception {
		assertEquals(0, get("itemIndex"));
		press(Canvas.LEFT);
		assertEquals(3, get("itemIndex"));
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		assertEquals(1, get("itemIndex"));
		paint();
		assertEquals(2, get("buttonCount"));
		press(Canvas.DOWN);
		assertEquals(1, get("subIndex"));
		press(Canvas.DOWN);
		assertEquals(0, get("subIndex"));
		press(Canvas.UP);
		assertEquals(1, get("subIndex"));
	}

	@Test
	public void confirmOpensTheLinkAndExits() throws Exception {
		press(Canvas.RIGHT);
		paint();
		menu.keyPressed(-6);
		assertEquals(2, get("state"));
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(0, get("state"));
		assertEquals(0, platform.calls.size());
		press(Canvas.DOWN);
		menu.keyPressed(-6);
		assertEquals(2, get("state"));
		press(Canvas.FIRE);
		assertEquals("open " + Catalog.data.secondaryUrls[1], platform.calls.elementAt(0));
		assertEquals("exit", platform.calls.elementAt(1));
		assertEquals(2, platform.calls.size());
	}

	@Test
	public void missingLinkShowsInfoAndBackReturns() throws Exception {
		paint();
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(1, get("state"));
		menu.keyPressed(-7);
		assertEquals(0, get("state"));
		assertEquals(0, platform.calls.size());
	}

	@Test
	public void backFromTheListLeaves() {
		// On the list, both back (-7) and cancel (-8) call goBack.
		menu.keyPressed(-7);
		menu.keyPressed(-8);
		assertEquals(2, platform.calls.size());
		assertEquals("back", platform.calls.elementAt(0));
		assertEquals("back", platform.calls.elementAt(1));
	}

	@Test
	public void landscapeShowsTheRotationMessageAndIgnoresKeys() throws Exception {
		// 176×220 leaves layoutReady false, while 220×176 sets it. While it is set, RIGHT and back
		// are ignored; after the size returns to 176×220, RIGHT moves the item again.
		menu.sizeChanged(176, 220);
		assertFalse(menu.layoutReady);
		menu.sizeChanged(220, 176);
		assertTrue(menu.layoutReady);
		press(Canvas.RIGHT);
		menu.keyPressed(-7);
		assertEquals(0, get("itemIndex"));
		assertEquals(0, platform.calls.size());
		menu.sizeChanged(176, 220);
		press(Canvas.RIGHT);
		assertEquals(1, get("itemIndex"));
	}
}
