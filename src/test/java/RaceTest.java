/*
 * Builds RaceScreens from /race.cfg and /timed.cfg inside the emulator and runs them one 44 ms
 * frame at a time. Each frame calls the private updateRaceProgress and simulate by reflection, and
 * go first sets the flags that the countdown would set. Keys are passed as bit masks, with 0x2000,
 * 0x4000 and 0x8000 used here. The tests cover menu navigation, lap counting, track geometry round
 * trips, gearing, steering, AI driving, collisions, replay, drawing and results. Lengths are whole
 * units at 20 per metre, and speeds are in fixed point.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The races, built from the shipped data the way the program builds them. */
public class RaceTest {
    /**
     * 44 ms in fixed-point seconds: 44 × 1048576 / 1000 truncates to 46137.
     */
    static final long DT = (44L << 20) / 1000;

    /**
     * loadStage is called in order with 10, 20, … 100 before the screen is used.
     */
    static RaceScreen race(String file) throws Exception {
        Emulator.start();
        RaceScreen r = new RaceScreen(new TextRenderer(0xFFFFFF, Font.getDefaultFont()),
                new TextRenderer(0xFFFF00, Font.getDefaultFont()));
        RaceConfig config = new RaceConfig(file);
        for (int k = 1; k <= 10; k++) {
            r.loadStage(config, 10 * k, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
        }
        return r;
    }

    /**
     * Reflection requires the exact declared parameter types, such as long.class rather than
     * Long.class.
     */
    static Object call(RaceScreen r, String name, Class[] types, Object[] args) throws Exception {
        Method m = RaceScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(r, args);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits for the display to show screen, which it does on its own thread. */
    static boolean shows(GameMIDlet m, Object screen) throws InterruptedException {
        // Gives up after 100 polls of 20 ms, about 2 s.
        for (int i = 0; i < 100 && Display.getDisplay(m).getCurrent() != screen; i++) {
            Thread.sleep(20);
        }
        return Display.getDisplay(m).getCurrent() == screen;
    }

    /** What the countdown's end does: the race clock and the cars start. */
    static void go(RaceScreen r) {
        r.raceStarted = true;
        r.transitionTime = 0;
        Car.enabled = true;
    }

    /** One live frame of 44 ms as render runs it, without the drawing and the frame pacing. */
    static void step(RaceScreen r, int keys) throws Exception {
        // updateRaceProgress gets the frame as 44 whole milliseconds, while simulate gets the same
        // frame as DT in fixed-point seconds.
        call(r, "updateRaceProgress", new Class[]{long.class, boolean.class}, new Object[]{44L, true});
        call(r, "simulate", new Class[]{int.class, long.class}, new Object[]{keys, DT});
    }

    /** Steers the player back toward the middle of the road. */
    static int keepToRoad(Car p) {
        // For example, an offset of 50 units with an accel of 2 gives 5 − 2 = 3, which is more
        // than 1, so the mask is 0x8000; an error within ±1 presses nothing.
        long error = (p.lateralOffset >> 20) / 10 - (p.lateralAccel >> 20);
        return error > 1 ? 0x8000 : error < -1 ? 0x4000 : 0;
    }

    @Test
    public void menuEntriesOpenTheirScreensAndComeBack() throws Exception {
        GameMIDlet m = Emulator.start();
        // The state each of the first four menu entries must reach.
        int[] states = {0, 0, 1, 4};
        for (int entry = 0; entry < states.length; entry++) {
            m.menu.setSelectedIndex(entry, true);
            m.commandAction(List.SELECT_COMMAND, m.menu);
            RaceScreen r = null;
            // Waits up to 400 × 20 ms = 8 s until the race exists and either its inputQueue is set
            // or its state has left 0.
            for (int i = 0; i < 400 && (r == null || field(r, "inputQueue") == null && r.state == 0); i++) {
                Thread.sleep(20);
                r = m.canvas.race;
            }
            assertEquals(states[entry], r.state);
            if (entry == 0) {
                // '*' shows the map and hides it again.
                m.canvas.keyPressed(Canvas.KEY_STAR);
                assertEquals(3, r.state);
                m.canvas.keyPressed(Canvas.KEY_STAR);
                assertEquals(0, r.state);
            }
            if (entry == 2) {
                // Left from the first car wraps to the last; right comes back.
                m.canvas.keyPressed(m.canvas.getKeyCode(Canvas.LEFT));
                assertEquals(3, r.activeCar);
                m.canvas.keyPressed(m.canvas.getKeyCode(Canvas.RIGHT));
                assertEquals(0, r.activeCar);
            }
            // A null command ends the race canvas; joining its thread waits for that to finish
            // before the menu is checked.
            m.canvas.commandAction(null, m.canvas);
            ((Thread) field(m.canvas, "thread")).join();
            assertTrue(shows(m, m.menu));
        }
    }

    @Test
    public void moreGamesOpensTheCatalogueAndItsBackReturns() throws Exception {
        GameMIDlet m = Emulator.start();
        // Makes GameMIDlet the platform, so the catalogue's back key goes through it.
        Catalog.data.platform = m;
        m.menu.setSelectedIndex(4, true);
        m.commandAction(List.SELECT_COMMAND, m.menu);
        assertTrue(shows(m, m.moreGames));
        m.moreGames.keyPressed(m.getBackKey());
        assertTrue(shows(m, m.menu));
    }

    @Test
    public void bonusTimeExtendsTheLimitOnlyWhileThePlayerRaces() throws Exception {
        RaceScreen r = race("/timed.cfg");
        // The bonus is added only while the player has not finished.
        r.addBonusTime(15000);
        assertEquals(r.initialTimeLimit + 15000, r.timeLimit);
        r.player.finished = true;
        r.addBonusTime(15000);
        assertEquals(r.initialTimeLimit + 15000, r.timeLimit);
    }

    @Test
    public void lapCountsOnlyForwardCrossingsOfTheStartLine() throws Exception {
        RaceScreen r = race("/race.cfg");
        long start = ((Long) field(r, "startPosition")).longValue();
        for (int i = 0; i < r.cars.length; i++) {
            // Every car starts ahead of the start line, and even-indexed cars start on the
            // negative side, so the grid alternates sides.
            assertTrue(r.track.isAhead(start, r.cars[i].progress));
            assertEquals(i % 2 == 0, r.cars[i].lateralOffset < 0);
        }
        Car c = r.cars[0];
        // The grid crossing arms the count, a backward crossing disarms it.
        long[][] moves = {{-5, 5}, {5, 300}, {-5, 5}, {5, -5}, {-5, 5}, {-5, 5}};
        int[] laps = {1, 1, 2, 2, 2, 3};
        for (int k = 0; k < moves.length; k++) {
            c.prevProgress = start + (moves[k][0] << 20) % r.track.length;
            // Adding the length before % wraps a negative offset back into 0..length.
            c.progress = (start + (moves[k][1] << 20) + r.track.length) % r.track.length;
            call(r, "updateRaceProgress", new Class[]{long.class, boolean.class}, new Object[]{0L, false});
            assertEquals("move " + k, laps[k], c.lap);
        }
    }

    @Test
    public void pointAtReturnsThePointWhoseOffsetIsTaken() throws Exception {
        Track t = race("/race.cfg").track;
        // About 37 points along the track, each at the offsets -150, -50, 50 and 150 units.
        for (long p = 0; p < t.length; p += t.length / 37) {
            for (long side = -150; side <= 150; side += 100) {
                Vec3 point = t.pointAt(p, side << 20, 0);
                long progress = t.progressAt(point.x, point.z, 0);
                int seg = t.segmentAt(progress, 0);
                // lateralOffsetAt is negated before it goes back into pointAt, and the point found
                // must be within 1 unit in |dx| + |dz|.
                Vec3 back = t.pointAt(progress, -t.lateralOffsetAt(point.x, point.z, seg), seg);
                assertTrue(Math.abs(back.x - point.x) + Math.abs(back.z - point.z) < 1 << 20);
            }
        }
    }

    @Test
    public void playerInFirstGearReachesAndHoldsItsTopSpeed() throws Exception {
        RaceScreen r = race("/race.cfg");
        go(r);
        step(r, 0x2000);
        assertFalse(r.player.autoGear);
        for (int i = 0; i < 250; i++) {
            step(r, 0);
        }
        // The top speed of a gear is maxSpeed × gear / gearCount, so first gear's limit is
        // maxSpeed / gearCount.
        long top = r.player.getMaxSpeed() * r.player.gear / r.player.gearCount;
        assertEquals(1, r.player.gear);
        for (int i = 0; i < 50; i++) {
            long speed = r.player.speed;
            step(r, 0);
            // First gear doubles the drive command, so the speed swings evenly about the limit.
            assertEquals(top, (speed + r.player.speed) / 2, 1 << 12);
        }
    }

    @Test
    public void steeringKeysTurnTheCarTheWayTheyName() throws Exception {
        GameMIDlet m = Emulator.start();
        RaceScreen r = race("/race.cfg");
        go(r);
        int[] keys = {Canvas.RIGHT, Canvas.LEFT};
        for (int k = 0; k < 2; k++) {
            Vec3 before = new Vec3();
            before.copy(r.player.direction);
            m.canvas.keyPressed(m.canvas.getKeyCode(keys[k]));
            // The mask is read while the key is still down, because the release clears it.
            int bits = ((Integer) field(m.canvas, "keys")).intValue() & 0xffff;
            m.canvas.keyReleased(m.canvas.getKeyCode(keys[k]));
            for (int i = 0; i < 40; i++) {
                step(r, bits);
            }
            // The screen's right of a view along d is (-d.z, 0, d.x).
            long right = -before.z * r.player.direction.x + before.x * r.player.direction.z;
            assertTrue(k == 0 ? right > 1 << 16 : right < -(1 << 16));
        }
    }

    @Test
    public void aiCarsLapOnTheRoad() throws Exception {
        RaceScreen r = race("/race.cfg");
        go(r);
        // Half the road plus the shoulder, times 20; later tests use the same limit.
        long edge = (r.track.roadWidth / 2 + r.track.shoulderWidth) * 20;
        // 4000 frames is 176 s of race time.
        for (int i = 0; i < 4000 && r.cars[0].lap < 2; i++) {
            step(r, keepToRoad(r.player));
            assertTrue(Math.abs(r.cars[0].lateralOffset) <= edge);
        }
        assertEquals(2, r.cars[0].lap);
    }

    @Test
    public void replayDrivesTheRecordedRaceAgain() throws Exception {
        RaceScreen r = race("/race.cfg");
        Image image = Image.createImage(BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
        Graphics g = image.getGraphics();
        long[] live = new long[130];
        for (int i = 0; i < live.length; i++) {
            // render runs the countdown as well; the player may not exist in the first frames, so
            // no keys are sent then.
            r.render(g, r.player == null ? 0 : keepToRoad(r.player));
            // << binds tighter than ^, so each frame's fingerprint is x ^ (z << 8).
            live[i] = r.player.position.x ^ r.player.position.z << 8;
        }
        assertTrue(r.raceStarted);
        // After the replay restarts, keys are 0, so only the recording can reproduce each frame's
        // position; the replay ends in state 2.
        call(r, "restartReplay", new Class[0], new Object[0]);
        for (int i = 0; i < live.length; i++) {
            r.render(g, 0);
            assertEquals("frame " + i, live[i], r.player.position.x ^ r.player.position.z << 8);
        }
        assertEquals(2, r.state);
    }

    @Test
    public void carsDrivenTogetherEndEachStepApart() throws Exception {
        RaceScreen r = race("/race.cfg");
        go(r);
        Car a = r.player;
        Car b = r.cars[r.playerIndex + 1];
        // b is put 60 units along x and 10 along z from the player, clear of its box.
        b.position.set(a.position.x + (60L << 20), a.position.y, a.position.z + (10L << 20));
        b.copyStateFrom(b);
        r.collisions.add(b.bounds);
        r.collisions.resolve();
        for (int i = 0; i < 40; i++) {
            step(r, 0);
            // Both boxes are added again after each step. No contact may remain, and resolve
            // clears the collider for the next frame.
            r.collisions.add(a.bounds);
            r.collisions.add(b.bounds);
            r.collisions.findContacts();
            assertFalse("frame " + i, r.collisions.hasContacts());
            r.collisions.resolve();
        }
        assertTrue(a.speed > 0 && b.speed > 0);
    }

    /**
     * The player at 40 units/s meets the next car, put 6 m ahead facing sign times the player's
     * way at speed; that car must stay under its top speed, and the player must slow.
     */
    static void crash(int sign, long speed) throws Exception {
        RaceScreen r = race("/race.cfg");
        go(r);
        Car a = r.player;
        Car b = r.cars[r.playerIndex + 1];
        Vec3 d = a.direction;
        // direction is a unit vector in fixed point, so 120 × d puts b 120 units ahead, which is 6
        // m at 20 units per metre.
        b.position.set(a.position.x + 120 * d.x, a.position.y, a.position.z + 120 * d.z);
        b.direction.set(sign * d.x, d.y, sign * d.z);
        b.copyStateFrom(b);
        r.collisions.add(b.bounds);
        r.collisions.resolve();
        // Speeds are set on the drivetrain directly; the next step carries them to each car's
        // speed.
        a.drivetrain.speed = 40L << 20;
        b.drivetrain.speed = speed;
        for (int i = 0; i < 10; i++) {
            step(r, 0);
            assertTrue("frame " + i, b.speed < b.maxSpeed);
        }
        assertTrue(a.speed < 30L << 20);
    }

    @Test
    public void carStruckFromBehindStaysUnderItsTopSpeedAndOneStruckHeadOnSlows() throws Exception {
        // Struck from behind while b moves at 5, then head-on while b moves at 20.
        crash(1, 5L << 20);
        crash(-1, 20L << 20);
    }

    /**
     * Stands c offset from the centre line 8000 units along the track, turned from the road's
     * direction d by the angle (cos, sin); a positive angle turns to the right, (-d.z, 0, d.x).
     */
    static void standAt(RaceScreen r, Car c, long offset, long cos, long sin) {
        long p = 8000L << 20;
        Vec3 d = r.track.directionAt(p, 0, 0);
        c.position.set(r.track.pointAt(p, offset, 0));
        // Rotates d by the angle given as fixed-point cos and sin; with (0, ONE) the result is
        // (-d.z, 0, d.x), the road's right.
        c.direction.set(d.x * cos - d.z * sin >> 20, 0, d.z * cos + d.x * sin >> 20);
        c.copyStateFrom(c);
        r.collisions.add(c.bounds);
        r.collisions.resolve();
    }

    @Test
    public void aiCarHeldAgainstTheRoadEdgeDrivesBackOntoTheRoad() throws Exception {
        RaceScreen r = race("/race.cfg");
        go(r);
        Car c = r.cars[r.playerIndex + 1];
        long edge = (r.track.roadWidth / 2 + r.track.shoulderWidth) * 20;
        // Standing on the right edge, 10 degrees out over it.
        standAt(r, c, -edge, 1032646L, 182083L);
        int i;
        // 455 frames of 44 ms is about 20 s. The loop ends once the car is inside half the edge
        // distance and moving at 5 units/s or more.
        for (i = 0; i < 455 && (Math.abs(c.lateralOffset) > edge / 2 || c.speed < 5L << 20); i++) {
            step(r, 0);
        }
        assertTrue("20 s at the edge", i < 455);
    }

    @Test
    public void playerReversedAgainstTheRoadEdgeDrivesForwardAgain() throws Exception {
        RaceScreen r = race("/race.cfg");
        go(r);
        Car c = r.player;
        long edge = (r.track.roadWidth / 2 + r.track.shoulderWidth) * 20;
        // Standing on the left edge, pointing across the road to its right.
        standAt(r, c, edge * 9 / 10, 0, 1048576L);
        // Down reverses the standing car into the edge behind it for 2 s.
        for (int i = 0; i < 45; i++) {
            // 45 frames is about 2 s.
            step(r, 0x2000);
        }
        int i;
        // 230 frames is about 10 s.
        for (i = 0; i < 230 && (Math.abs(c.lateralOffset) > edge / 2 || c.speed < 5L << 20); i++) {
            step(r, keepToRoad(c));
        }
        assertTrue("10 s reversing at the edge", i < 230);
    }

    @Test
    public void stepStillInContactAfter128RoundsIsTakenBack() throws Exception {
        RaceScreen r = race("/race.cfg");
        go(r);
        for (int i = 0; i < 20; i++) {
            step(r, 0);
        }
        // A box 1000 units wide and long overlaps the other cars whatever the car does, so the
        // step stays in contact and the position must come back unchanged.
        r.player.bounds = new Bounds(1000L << 20, 1L << 20, 1000L << 20);
        Vec3 before = new Vec3();
        before.copy(r.player.position);
        step(r, 0);
        assertEquals(before.x, r.player.position.x);
        assertEquals(before.z, r.player.position.z);
    }

    @Test
    public void raceFrameShowsThePlayersCar() throws Exception {
        RaceScreen r = race("/race.cfg");
        Image image = Image.createImage(BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
        for (int i = 0; i < 100; i++) {
            r.render(image.getGraphics(), keepToRoad(r.player));
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, 0, 0, w, h);
        int red = 0;
        // Counts pixels in the central ninth whose red is more than twice their green and their
        // blue. They must exceed 2% of all the image's pixels.
        for (int y = h / 3; y < h * 2 / 3; y++) {
            for (int x = w / 3; x < w * 2 / 3; x++) {
                int c = px[y * w + x];
                if ((c >> 16 & 255) > 2 * (c >> 8 & 255) && (c >> 16 & 255) > 2 * (c & 255)) {
                    red++;
                }
            }
        }
        assertTrue(red > w * h / 50);
    }

    @Test
    public void showroomAndModelViewFillAViewTallerThanWide() throws Exception {
        Emulator.start();
        String[] cars = {"car1", "car2", "car3", "car4"};
        // A showroom of four cars and a view of one mesh, each drawn into a 100×160 area.
        RaceScreen[] screens = {new RaceScreen(cars, 0, 0, 100, 160, 110, 45, 70, cars.length),
                new RaceScreen("track.mesh", "track.png", 0, 0, 100, 160, 0, 1000, 1700, 0)};
        for (int i = 0; i < screens.length; i++) {
            Image image = Image.createImage(100, 160);
            screens[i].render(image.getGraphics(), 0);
            // A new image is white; the view's backdrop must reach its far corner.
            int[] corner = new int[1];
            // Reads only the bottom-right pixel, (99, 159).
            image.getRGB(corner, 0, 1, 99, 159, 1, 1);
            assertTrue("screen " + i, (corner[0] & 0xFFFFFF) != 0xFFFFFF);
        }
    }

    @Test
    public void resultsRankCarsByPositionAndFindThePlayersRow() throws Exception {
        RaceScreen r = race("/race.cfg");
        int[] positions = {2, 4, 1, 3};
        for (int i = 0; i < 4; i++) {
            r.cars[i].racePosition = positions[i];
        }
        // The private method returns the player's row as an Integer.
        int row = ((Integer) call(r, "sortCarsByPosition", new Class[0], new Object[0])).intValue();
        assertEquals(0, row);
        int[] ids = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            assertEquals(ids[i], r.raceConfig.results[i][0]);
        }
    }

    @Test
    public void timedRaceProjectsTheDistanceOfCarsStillRunning() throws Exception {
        RaceScreen r = race("/timed.cfg");
        go(r);
        for (int i = 0; i < 300; i++) {
            step(r, keepToRoad(r.player));
        }
        Field elapsed = RaceScreen.class.getDeclaredField("elapsedMs");
        elapsed.setAccessible(true);
        // Puts the clock 10 s before the limit with the player already finished, so every other
        // car is still running when the times are assigned.
        elapsed.setInt(r, r.timeLimit - 10000);
        r.player.finished = true;
        call(r, "assignFinishTimes", new Class[0], new Object[0]);
        long start = ((Long) field(r, "startPosition")).longValue();
        for (int i = 0; i < 4; i++) {
            assertTrue(r.cars[i].finished);
            if (i != r.playerIndex) {
                // Metres past the start line, plus 10 s at half the car's top speed.
                Car c = r.cars[i];
                // Progress past the start, wrapped by the track length, is divided by 20 units per
                // metre.
                long metres = (c.progress - start + r.track.length) % r.track.length / 20;
                // Half the top speed times throttleGain, with the fixed-point product shifted
                // back, for 10 s.
                long pace = (c.maxSpeed / 2 * c.throttleGain >> 20) * 10;
                // The sum is shifted to whole metres and may be off by 1.
                assertEquals(metres + pace >> 20, r.raceConfig.results[i][1], 1);
            }
        }
    }
}
