import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn from a strip of glyph images. The strip /image.png holds the glyphs left to right,
 * each as high as the image. The metrics resource /name.fnt (key=value, read with Config) gives
 * the characters in strip order and one width per glyph:
 *
 *   chars=0123456789:./+-
 *   widths=10,10,10,10,10,10,10,10,10,10,4,4,8,8,8
 *   space=6
 *
 * A character missing from chars draws nothing and advances by the space width (space, or the
 * first glyph's width when space is missing). Every advance adds spacing, so -1 sets the glyphs
 * one pixel tighter.
 */
public final class BitmapFont {
    private Image image;
    private String chars;
    private int[] widths;
    private int[] offsets;
    private int height;
    private int spaceWidth;
    private int spacing;

    public BitmapFont(String name, String image, int spacing) {
        this.spacing = spacing;
        this.image = ImageLoader.loadImage("/" + image + ".png");
        Config cfg = new Config("/" + name + ".fnt");
        chars = cfg.getString("chars");
        widths = cfg.getIntArray("widths");
        if (chars == null) {
            chars = "";
        }
        if (widths == null) {
            widths = new int[0];
        }
        offsets = new int[widths.length];
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            offsets[i] = x;
            x += widths[i];
        }
        height = this.image != null ? this.image.getHeight() : 0;
        spaceWidth = cfg.getInt("space");
        if (spaceWidth == -911) {
            spaceWidth = widths.length > 0 ? widths[0] : height / 2;
        }
    }

    /**
     * Draws s with its top-left corner at x, y.
     */
    public void drawText(Graphics g, int x, int y, String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            int glyph = glyphIndex(s.charAt(i));
            if (glyph < 0) {
                x += spaceWidth + spacing;
                continue;
            }
            if (image != null && widths[glyph] > 0
                    && offsets[glyph] + widths[glyph] <= image.getWidth()) {
                g.drawRegion(image, offsets[glyph], 0, widths[glyph], height,
                        javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            x += widths[glyph] + spacing;
        }
    }

    /**
     * Horizontal bits: 1 centres on x, 2 puts the left edge at x, 4 the right edge. Vertical
     * bits: 0x400 centres on y, 0x800 puts the top at y, 0x1000 the bottom. With no bit of a
     * group set, that coordinate is the left or top edge.
     */
    public void drawTextAligned(Graphics g, int x, int y, String s, int anchor) {
        int w = textWidth(s);
        if ((anchor & 1) != 0) {
            x -= w / 2;
        } else if ((anchor & 4) != 0) {
            x -= w;
        }
        if ((anchor & 0x400) != 0) {
            y -= height / 2;
        } else if ((anchor & 0x1000) != 0) {
            y -= height;
        }
        drawText(g, x, y, s);
    }

    /**
     * Centres s horizontally on x. The vertical bits of anchor apply as in drawTextAligned; the
     * horizontal ones are ignored.
     */
    public void drawTextCentered(Graphics g, int x, int y, String s, int anchor) {
        drawTextAligned(g, x, y, s, (anchor & ~7) | 1);
    }

    private int textWidth(String s) {
        int len = s.length();
        if (len == 0) {
            return 0;
        }
        int w = 0;
        for (int i = 0; i < len; i++) {
            int glyph = glyphIndex(s.charAt(i));
            w += (glyph < 0 ? spaceWidth : widths[glyph]) + spacing;
        }
        // No spacing after the last glyph.
        return w - spacing;
    }

    private int glyphIndex(char c) {
        int i = chars.indexOf(c);
        return i < widths.length ? i : -1;
    }
}
