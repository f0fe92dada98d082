import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: it builds a RaceScreen for the chosen entry and runs the loop that calls
 * render(g, keys). Keys become the bits Car and RaceScreen read: left 0x8000, right 0x4000,
 * down (handbrake) 0x2000, fire (automatic gears) 0x1000, up (camera) 2, and 65536 on any
 * press. '*' shows the map during the race; in the showroom left and right change the car.
 */
public class BaseCanvas extends Canvas implements Runnable, CommandListener {
    public static int canvasWidth;
    public static int canvasHeight;
    private static Display display;
    private static final String[] CARS = {"car1", "car2", "car3", "car4"};
    private GameMIDlet midlet;
    private Command back = new Command("Back", Command.BACK, 1);
    public RaceScreen race;
    private String raceFile;
    private int screen;
    private int keys;
    private volatile boolean running;
    private Thread thread;
    private Thread previous;
    private int framePause;
    /** Time given for each lap of a timed race (ms), from the race definition's bonus key. */
    private int bonus;

    public BaseCanvas(GameMIDlet midlet, Display display) {
        this.midlet = midlet;
        BaseCanvas.display = display;
        addCommand(back);
        setCommandListener(this);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        framePause = 1000 / new Config("/driver.cfg").getInt("basic.fps") - 6;
    }

    public static void vibrate(int ms) {
        if (display != null) {
            display.vibrate(ms);
        }
    }

    /** Screen 0: a race from the race definition file; 1: the showroom; 4: the track model. */
    public void open(int screen, String raceFile) {
        this.screen = screen;
        this.raceFile = raceFile;
        race = null;
        keys = 0;
        running = true;
        previous = thread;
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        // The screen left before must be released first: its release clears RaceScreen.instance.
        try {
            if (previous != null) {
                previous.join();
            }
        } catch (InterruptedException e) {
        }
        RaceScreen built;
        if (screen == 0) {
            built = new RaceScreen(new TextRenderer(0xFFFFFF,
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)),
                    new TextRenderer(0xFFFF00,
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)));
            RaceConfig config = new RaceConfig(raceFile);
            bonus = new Config(raceFile).getInt("bonus");
            for (int k = 1; k <= 10 && running; k++) {
                built.loadStage(config, 10 * k, canvasWidth, canvasHeight);
            }
        } else if (screen == 1) {
            built = new RaceScreen(CARS, 0, 0, canvasWidth, canvasHeight, 110, 45, 70, CARS.length);
            built.clearCarHighlights();
            built.setActiveCar(0);
        } else {
            built = new RaceScreen("track.mesh", "track.png", 0, 0, canvasWidth, canvasHeight,
                    0, 1000, 1700, 0);
        }
        // A thread that a later open replaced stops without drawing.
        boolean current = thread == Thread.currentThread();
        if (current) {
            race = built;
        }
        // One frame every 1000 / fps - 6 ms, the frame time RaceScreen caps a race frame at.
        long next = System.currentTimeMillis();
        int laps = 1;
        while (running && current && !built.keyPressed) {
            repaint();
            serviceRepaints();
            if (built.state == 0 && built.lapGoal == 0 && bonus > 0 && built.player.lap > laps) {
                laps = built.player.lap;
                built.addBonusTime(bonus);
            }
            next += framePause;
            try {
                Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
            } catch (InterruptedException e) {
            }
            next = Math.max(next, System.currentTimeMillis() - framePause);
            current = thread == Thread.currentThread();
        }
        if (race == built) {
            race = null;
        }
        built.release();
        if (running && current) {
            running = false;
            midlet.goBack();
        }
    }

    protected void paint(Graphics g) {
        if (race == null) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.drawString("Loading...", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        race.render(g, keys);
        keys &= ~65536;
    }

    private int bit(int keyCode) {
        switch (getGameAction(keyCode)) {
            case LEFT:
                return 0x8000;
            case RIGHT:
                return 0x4000;
            case DOWN:
                return 0x2000;
            case FIRE:
                return 0x1000;
            case UP:
                return 2;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        RaceScreen r = race;
        int bit = bit(keyCode);
        if (r != null && r.state == 1 && (bit == 0x4000 || bit == 0x8000)) {
            int next = r.activeCar + (bit == 0x8000 ? CARS.length - 1 : 1);
            r.clearCarHighlights();
            r.setActiveCar(next % CARS.length);
        } else if (r != null && keyCode == KEY_STAR && (r.state == 0 || r.state == 3)) {
            r.state = (byte) (3 - r.state);
        }
        keys |= bit | 65536;
    }

    protected void keyReleased(int keyCode) {
        keys &= ~bit(keyCode);
    }

    protected void hideNotify() {
        if (race != null) {
            race.paused = true;
        }
    }

    protected void showNotify() {
        if (race != null) {
            race.paused = false;
        }
    }

    /** The back soft key leaves any screen for the menu. */
    public void commandAction(Command c, Displayable d) {
        running = false;
        midlet.goBack();
    }
}
