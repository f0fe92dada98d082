/*
 * Builds the main menu once and maps each row to a screen: the two race rows open canvas screen 0
 * with a race config resource, Cars opens screen 1, Track opens screen 4, More games shows a
 * catalogue canvas made on first use, and Exit ends the program. The same object serves as the
 * catalogue's Platform, giving screen size from that canvas, fixed soft-key codes, link opening
 * and the way back to the menu.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The program: a main menu that opens the races, the showroom, the track model and the
 * catalogue of more games, and the platform that catalogue calls.
 */
public class GameMIDlet extends MIDlet implements CommandListener, Platform {
    private Display display;
    public List menu;
    public BaseCanvas canvas;
    public MenuCanvas moreGames;

    protected void startApp() {
        // startApp can run again after a pause, so an existing display means the menu and canvas
        // are already built and are left as they are.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        canvas = new BaseCanvas(this, display);
        menu = new List("Menu", Choice.IMPLICIT, new String[]{"Race", "Timed race", "Cars", "Track",
                "More games", "Exit"}, null);
        menu.setCommandListener(this);
        Catalog.data.platform = this;
        display.setCurrent(menu);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        // The row is chosen by the list's selection, not by the command c, so every command acts
        // on the current row. Any index past 4, Exit included, ends the program.
        switch (menu.getSelectedIndex()) {
            case 0:
                show(0, "/race.cfg");
                break;
            case 1:
                show(0, "/timed.cfg");
                break;
            case 2:
                show(1, null);
                break;
            case 3:
                show(4, null);
                break;
            case 4:
                // The catalogue canvas is made and started only once, and later choices show the
                // same one.
                if (moreGames == null) {
                    moreGames = new MenuCanvas();
                    moreGames.start();
                }
                display.setCurrent(moreGames);
                break;
            default:
                exit();
        }
    }

    private void show(int screen, String raceFile) {
        display.setCurrent(canvas);
        canvas.open(screen, raceFile);
    }

    public int getScreenWidth() {
        return moreGames.getWidth();
    }

    public int getScreenHeight() {
        return moreGames.getHeight();
    }

    public int getSelectKey() {
        return -6;
    }

    public int getBackKey() {
        return -7;
    }

    public int getCancelKey() {
        return -8;
    }

    public void openUrl(String url) {
        // A failed platform request is ignored, so the program goes on running.
        try {
            platformRequest(url);
        } catch (Exception e) {
        }
    }

    public void exit() {
        notifyDestroyed();
    }

    public void goBack() {
        display.setCurrent(menu);
    }
}
