import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of a strip image /name.png, laid left to right, with the definition /name.ani
 * (key=value, read with Config):
 *
 *   frames=5
 *   width=64
 *   height=32
 *   ticks=15
 *
 * ticks is how many draw calls a frame plays for. Play is counted in draw calls, not time, so a
 * replay drawn frame for frame shows the same sequence.
 */
public final class AnimatedSprite {
    /**
     * Set once the current frame has been drawn for its length. The frame stays on screen.
     */
    public boolean ended;

    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int frameCount;
    private int ticks;
    private int frame;
    private int played;

    public AnimatedSprite(String name) {
        image = ImageLoader.loadImage("/" + name + ".png");
        Config cfg = new Config("/" + name + ".ani");
        frameCount = cfg.getInt("frames");
        if (frameCount < 1) {
            frameCount = 1;
        }
        frameWidth = cfg.getInt("width");
        if (frameWidth < 1) {
            frameWidth = image != null ? image.getWidth() / frameCount : 1;
        }
        frameHeight = cfg.getInt("height");
        if (frameHeight < 1) {
            frameHeight = image != null ? image.getHeight() : 1;
        }
        ticks = cfg.getInt("ticks");
        if (ticks < 1) {
            ticks = 1;
        }
    }

    /**
     * Shows frame f (clamped to the strip) and plays it from its start.
     */
    public void setFrame(int f) {
        frame = Math.max(0, Math.min(f, frameCount - 1));
        played = 0;
        ended = false;
    }

    /**
     * Draws the current frame centred on x, y. Each call is one tick of play.
     */
    public void draw(Graphics g, int x, int y) {
        draw(g, x, y, 0);
    }

    /**
     * As draw(g, x, y), with the frame swayed to the right a pixel per degree of angle, which is
     * given in tenths of a degree (MIDP cannot rotate by any angle).
     */
    public void draw(Graphics g, int x, int y, int angle) {
        int sx = frame * frameWidth;
        if (image != null && sx + frameWidth <= image.getWidth()
                && frameHeight <= image.getHeight()) {
            g.drawRegion(image, sx, 0, frameWidth, frameHeight,
                    javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                    x + angle / 10 - frameWidth / 2, y - frameHeight / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (!ended && ++played >= ticks) {
            ended = true;
        }
    }
}
