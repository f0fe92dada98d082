/*
 * Launches MicroEmulator headless once per JVM and caches the running GameMIDlet. start is
 * synchronized so that every caller shares the one launch, and it returns only once the MIDlet has
 * built its menu.
 */
import org.microemu.MIDletBridge;

/** Starts the program's MIDlet once, headless, the way MicroEmulator runs it. */
final class Emulator {
    private static GameMIDlet midlet;

    static synchronized GameMIDlet start() throws InterruptedException {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                    "GameMIDlet"});
            // Polls every 20 ms with no time limit until the current MIDlet is a GameMIDlet whose
            // menu is not null.
            while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)
                    || ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).menu == null) {
                Thread.sleep(20);
            }
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }
}
