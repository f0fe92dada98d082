/*
 * JUnit tests of TextRenderer's line layout, anchored drawing and scrolling on an emulated device,
 * which is started once before all tests and supplies the shared default font. Layout tests read
 * the short[][] from buildLayout: row 0 holds totals, with the height at index 1 and the line
 * count at index 2, and each later row holds one line's width, height and then its characters.
 * Drawing tests paint white text on black and compare the first lit pixel across anchor flags.
 * Scrolling tests go through the static addText, drawLayout and scrollLayout calls by the returned
 * id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRendererTest {
    private static Font font;

    @BeforeClass
    public static void bootDevice() throws InterruptedException {
        Emulator.start();
        font = Font.getDefaultFont();
    }

    /**
     * Rebuilds line i from row i + 1, skipping the width and height entries and casting each
     * remaining short back to a char.
     */
    private static String line(short[][] layout, int i) {
        StringBuffer sb = new StringBuffer();
        for (int j = 2; j < layout[i + 1].length; j++) {
            sb.append((char) layout[i + 1][j]);
        }
        return sb.toString();
    }

    /**
     * Adds each character's width plus 4, so a three-character string of width 6 characters gives
     * 30; boxes are sized in characters this way.
     */
    private static int cells(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += font.charWidth(s.charAt(i)) + 4;
        }
        return w;
    }

    /** Top-left-most lit pixel after drawing white text on black. */
    private static int[] drawAndFindInk(String text, int anchorX, int anchorY, int align) {
        Image img = Image.createImage(200, 60);
        Graphics g = img.getGraphics();
        // A black background makes any non-zero RGB value ink.
        g.setColor(0);
        g.fillRect(0, 0, 200, 60);
        new TextRenderer(0xFFFFFF, font).layoutInRect(g, anchorX, anchorY, text, align, 0, 0, 200, 60, 0);
        int[] px = new int[200 * 60];
        img.getRGB(px, 0, 200, 0, 0, 200, 60);
        int minX = 200;
        int minY = 60;
        // Pixels are row-major, so i % 200 is x and i / 200 is y; the minima are taken apart, so
        // the pair need not be one lit pixel.
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != 0) {
                minX = Math.min(minX, i % 200);
                minY = Math.min(minY, i / 200);
            }
        }
        return new int[] {minX, minY};
    }

    @Test
    public void wordWrapOnSplitsInsideWordsKeepingEveryCharacter() {
        TextRenderer r = new TextRenderer(0, font);
        int max = cells("abc");
        short[][] layout = r.buildLayout("abcdefgh", max, 100);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < layout[0][2]; i++) {
            // Every line must be strictly narrower than the three-character bound.
            assertTrue(layout[i + 1][0] < max);
            all.append(line(layout, i));
        }
        assertTrue(layout[0][2] > 1);
        assertEquals("abcdefgh", all.toString());
        // A box no wider than one character takes one character a line.
        layout = r.buildLayout("xyz", cells("x"), 100);
        assertEquals(3, layout[0][2]);
        assertEquals("y", line(layout, 1));
    }

    @Test
    public void wordWrapOffSplitsOnlyAtSpaces() {
        TextRenderer r = new TextRenderer(0, font);
        r.wordWrap = false;
        // No two words fit on one line; a word wider than the box stays whole.
        int max = Math.min(cells("aa bb"), cells("bb cc"));
        short[][] layout = r.buildLayout("aa bb cc xxxxxxxxx", max, 100);
        assertEquals(4, layout[0][2]);
        assertEquals("aa", line(layout, 0).trim());
        assertEquals("bb", line(layout, 1).trim());
        assertEquals("cc", line(layout, 2).trim());
        assertEquals("xxxxxxxxx", line(layout, 3).trim());
    }

    @Test
    public void tildeBreaksLinesAndAnEmptyLineKeepsFontHeight() {
        short[][] layout = new TextRenderer(0, font).buildLayout("ab~~cd", 500, 100);
        // Two tildes give one empty line between the two words.
        assertEquals(3, layout[0][2]);
        assertEquals("ab", line(layout, 0));
        assertEquals("", line(layout, 1));
        assertEquals("cd", line(layout, 2));
        assertEquals(font.getHeight(), layout[2][1]);
    }

    @Test
    public void horizontalAnchorsPlaceTheLineLeftCentredOrRightOfX() {
        int width = new TextRenderer(0, font).buildLayout("WW", 200, 60)[1][0];
        // With 0x800 fixed, ink for flag 1 must start half a line width left of flag 2, and ink
        // for flag 4 a full width left.
        int left = drawAndFindInk("WW", 100, 10, 2 | 0x800)[0];
        assertEquals(width / 2, left - drawAndFindInk("WW", 100, 10, 1 | 0x800)[0]);
        assertEquals(width, left - drawAndFindInk("WW", 100, 10, 4 | 0x800)[0]);
    }

    @Test
    public void verticalAnchorsPlaceTheTextBelowCentredOrAboveY() {
        int height = new TextRenderer(0, font).buildLayout("WW", 200, 60)[0][1];
        // With flag 2 fixed, 0x400 must lift the ink by half the text height and 0x1000 by all of
        // it.
        int top = drawAndFindInk("WW", 10, 30, 2 | 0x800)[1];
        assertEquals(height / 2, top - drawAndFindInk("WW", 10, 30, 2 | 0x400)[1]);
        assertEquals(height, top - drawAndFindInk("WW", 10, 30, 2 | 0x1000)[1]);
    }

    @Test
    public void verticalBoxScrollStateFollowsScrolling() {
        TextRenderer r = new TextRenderer(0xFFFFFF, font);
        int lineHeight = font.getHeight() + 2;
        // The box is three line heights plus 2 tall, so only part of the six lines fits.
        int id = TextRenderer.addText("a~b~c~d~e~f", 0, 0, 100, 3 * lineHeight + 2, 0, 0, 2 | 0x800,
                2, 1, 0, r, true);
        assertEquals(0, TextRenderer.getScrollState(id));
        Graphics g = Image.createImage(100, 100).getGraphics();
        TextRenderer.drawLayout(g, id);
        // The state is 0 before drawing and 2 after one draw; each scroll then moves it by one.
        assertEquals(2, TextRenderer.getScrollState(id));
        TextRenderer.scrollLayout(id, true);
        assertEquals(3, TextRenderer.getScrollState(id));
        TextRenderer.scrollLayout(id, false);
        assertEquals(2, TextRenderer.getScrollState(id));
    }

    @Test
    public void horizontalBoxStartsScrollingAfterTheDelay() {
        TextRenderer r = new TextRenderer(0xFFFFFF, font);
        r.wordWrap = false;
        int id = TextRenderer.addText("ABCDEFGHIJKLMNOP", 0, 0, 40, 20, 0, 0, 2 | 0x800, 1, 3, 2, r, false);
        Graphics g = Image.createImage(100, 100).getGraphics();
        // Three draws leave entry 9 of the stored layout at 0; the fourth draw moves it to -3.
        for (int i = 0; i < 3; i++) {
            TextRenderer.drawLayout(g, id);
        }
        assertEquals(0, TextRenderer.getLayout(id)[9]);
        TextRenderer.drawLayout(g, id);
        assertEquals(-3, TextRenderer.getLayout(id)[9]);
    }
}
