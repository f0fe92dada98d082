/*
 * Runs one racing screen in one of several modes, chosen by the constructor and the state field: a
 * spinning car preview (1), a spinning track model (4), a live race (0), its replay (2) and an
 * overlay (3). For a race, loadStage is called once per tens digit from 1 to 10 to build, in
 * order, the fonts, the physics world, the track, the start line, the grid, the camera settings,
 * the camera and the overlay. After that, each render call times the frame, records or replays the
 * input, updates laps and positions, runs simulate (entities, collisions, camera) and draws the
 * track view and HUD. The cars, their racePosition values and the results rows in raceConfig are
 * shared by updateRaceProgress, reorderCars, assignFinishTimes, sortCarsByPosition and
 * drawResults. Every method other than the constructors first compares a static guard field with
 * an entry of Guard.checks and returns at once, with no effect, when they differ.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen {
    public PhysicsWorld world;
    public Track track;
    public RaceConfig raceConfig;
    /**
     * The car steered by the player. placeCars stores the same object in cars[playerIndex].
     */
    public Car player = null;
    /**
     * Indexed in grid order, so index 0 is placed furthest back. Its length is carCount.
     */
    public Car[] cars = null;
    /**
     * One Driver is passed to every car built in placeCars. simulate writes the current key bits
     * into it before physics runs.
     */
    public Driver driver = new Driver();
    /**
     * Set once, when the player has finished and the estimated opponent results have been filled
     * in and sorted.
     */
    public boolean finished;
    /**
     * Set during replay when input bit 65536 is down, before the recorded input replaces the live
     * keys.
     */
    public boolean keyPressed;
    private BitmapFont largeFont;
    private BitmapFont smallFont;
    public TextRenderer hudPainter;
    public TextRenderer textPainter;
    public BitmapFont labelFont;
    /**
     * Created by the first advanceFrame call of a live race. restartReplay rewinds it by resetting
     * readIndex, so a race frame must have run before a replay starts.
     */
    private InputQueue inputQueue;
    /**
     * Number of occupied slots in entities, kept by registerEntity and unregisterEntity.
     */
    private int entityCount = 0;
    public Entity[] entities;
    /**
     * firstEntity to lastEntity (inclusive) is the slot range that the tick loops scan. Slots
     * inside it may be null.
     */
    private int firstEntity = 0;
    /**
     * Evaluates to -1 because firstEntity is already 0, so the loops over an empty table do not
     * run.
     */
    private int lastEntity = this.firstEntity - 1;
    /**
     * Lowest index from which registerEntity searches for a null slot. unregisterEntity lowers it
     * when a smaller slot is freed.
     */
    private int nextFreeSlot = 0;
    public Collider collisions;
    /**
     * Set by each constructor and cleared by release.
     */
    public static RaceScreen instance;
    /**
     * 0 live race, 1 car preview, 2 replay, 3 overlay, 4 track model, as handled by render.
     */
    public byte state;
    private OverlayScreen overlay;
    private String[] carNames = null;
    public Image arrowImage = null;
    public int arrowHeight;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Preview cars built by createCars. Only carSlots[activeCar] is turned and drawn in state 1.
     */
    public Car[] carSlots;
    public int activeCar = 0;
    public Model trackData = null;
    /**
     * Two values per opponent, in grid order skipping the player: a gain index and then a line
     * index, which placeCars passes to the opponent cars.
     */
    private int[] opponentTuning;
    public int playerIndex;
    private Image gaugeImage;
    public AnimatedSprite startSequence;
    public boolean paused;
    /**
     * Equal to 4 << 20. Lap and position progress (updateRaceProgress) runs only while this is 0
     * or below. drawHud sets it to 0 when the countdown ends, and restartReplay restores this
     * starting value.
     */
    public long transitionTime = 0x400000L;
    /**
     * Race time in milliseconds. It grows only in the live race and only until the player
     * finishes.
     */
    private int elapsedMs;
    /**
     * Look-ahead in multiples of track.scale, used for the visible range in drawTrack and the
     * distance handed to entities in updateEntityPhysics.
     */
    private int cameraDistance = 6;
    private long lastFrameTime = 0L;
    /**
     * Frames to wait after the player has finished with drivetrain state 0 before the replay
     * starts.
     */
    private int finishDelay = 40;
    public int carCount;
    /**
     * A value of 0 selects a timed race against timeLimit instead of a lap race.
     */
    public int lapGoal;
    /**
     * Milliseconds. addBonusTime raises it. initialTimeLimit keeps the value read from the
     * sectors.
     */
    public int timeLimit;
    public int initialTimeLimit;
    /**
     * Track progress of the start line, used as the lap gate and as the origin of
     * estimateCarDistance.
     */
    private long startPosition = 0L;
    /**
     * Fixed-point seconds, wrapped back by one second (1 << 20) in simulate. It drives the
     * blinking HUD labels.
     */
    private long blinkClock;
    private long sampleCount;
    private long deltaSum;
    private long averageDelta;
    public long cameraStart;
    public long cameraEnd;
    private AnimatedSprite roadSign = null;
    private Image automaticIcon;
    private Image manualIcon;
    /**
     * 16777216 * 65536 is 1 << 40, a value the needle can never reach. drawHud treats it as "no
     * reading yet" and snaps to the first computed angle.
     */
    private long needleAngle = 16777216L*65536L;
    /**
     * -1 before the first HUD frame, so the first position seen does not start a flash.
     */
    private int lastPosition = -1;
    private int positionFlashTicks;
    private int lastLap = -1;
    private int lapFlashTicks;
    public int countdownStep = 0;
    public boolean raceStarted = false;
    public boolean showCountdown = true;
    /**
     * A value below 0 hides the bonus text. addBonusTime sets 100 and drawHud counts it down by 10
     * per frame.
     */
    private int bonusFlashTimer = -1;
    private int bonusAmount = 0;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Kept between -(1 << 20) and 1 << 20 by updateAirBlend, and used by applyCameraFollow to
     * lower the camera gain.
     */
    private long airBlend = 0L;
    /**
     * Frames per second from driver.cfg. nextFrameDelta divides by it, so loadConfig must have set
     * a non-zero value before the first race frame.
     */
    private long targetFps = 0L;
    private long cameraDebounce = 0L;
    private long cameraDeviation = 0L;
    private long cameraHeightBase = 0L;
    private long cameraHeightTarget = 0L;
    private long cameraHookGain = 0L;
    private long cameraHeightSpeed = 0x80000L;
    public long cameraFallKick = 0L;
    public long cameraSideKick = 0L;
    /**
     * Ten-entry tables. loadConfig replaces them only with arrays of at least 10 values.
     */
    public int[] surfaceMap = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] surfaceMap1 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public boolean supportsFlight;
    public long flyScaleGain;
    /**
     * One shared scratch object for the camera offset rotation in applyCameraFollow.
     */
    private static CameraMath cameraCalc;
    /**
     * Roadside camera position used by replay camera mode 0.
     */
    private Entity cameraEntity = null;
    /**
     * Replay camera mode. Below 0 means the next choice resets the camera and starts with the
     * follow view.
     */
    private int cameraMode = -1;
    private long cameraSwitchPos;
    private long cameraTimer;
    /**
     * Set when the current replay shot is over. The next updateCameraMode call then picks a new
     * one.
     */
    private boolean cameraBusy;
    public long previousSpeed = 0L;
    /**
     * Live-race camera: 0 follow, 1 chase, toggled by key bit 2 in updateTick.
     */
    public int cameraChoice = 0;
    /**
     * Holds the key state of the previous frame, so that one press toggles cameraChoice only once.
     */
    public boolean cameraKeyHeld = false;

    /**
     * Each method returns at once without effect unless its guard field equals the matching entry
     * of Guard.checks.
     */
    public static int paintGuard = 0x88A5;
    public static int viewportGuard = 0x093F;
    public static int setupGuard = 0x21D3;
    public static int stepGuard = 0x7EF5;
    public static int trackGuard = 0x093F;
    public static int updateGuard = 0xAF9C;

    static {
        // Screen size is copied from BaseCanvas once, when the class loads. drawResults and the
        // overlay layout in loadStage use it.
        screenWidth = BaseCanvas.canvasWidth;
        screenHeight = BaseCanvas.canvasHeight;
        cameraCalc = new CameraMath();
    }

    /**
     * Car preview (state 1): one preview car per model name. carCount must be at least
     * names.length.
     */
    public RaceScreen(String[] names, int x, int y, int width, int height,
            int ox, int oy, int oz, int carCount) {
        state = 1;
        instance = this;
        setViewport(x, y, width, height);
        carSlots = new Car[carCount];
        createCars(names, ox, oy, oz);
    }

    /**
     * Track model view (state 4). The last argument is not read by this constructor.
     */
    public RaceScreen(String trackShp, String textureMap, int x, int y,
            int width, int height, int ox, int oy, int oz, int unused) {
        state = 4;
        instance = this;
        setViewport(x, y, width, height);
        createTrackModel(trackShp, textureMap, ox, oy, oz);
    }

    /**
     * Race screen (state 0). The game data is built afterwards by loadStage, and the HUD label
     * font and arrow image are loaded here.
     */
    public RaceScreen(TextRenderer hudRenderer, TextRenderer render) {
        state = 0;
        instance = this;
        hudPainter = hudRenderer;
        if (labelFont == null)
            labelFont = new BitmapFont("smallfont","smallfont",-1);
        if (arrowImage == null)
            arrowImage = ImageLoader.loadImage("/igm_arrow.png");
        arrowHeight = arrowImage.getHeight();
        textPainter = render;
    }

    /**
     * Performs one build step, chosen by stage / 10. For example, stage 35 runs case 3. The cases
     * depend on each other's results in order: 3 needs the world from 2, 4 and 5 need the track
     * from 3, 6 needs raceConfig and startPosition, and 8 needs the player and the camera settings
     * from 6 and 7. Values outside 10 to 109 run no case but still sleep and collect.
     */
    public final void loadStage(RaceConfig config, int stage, int width, int height) {
        if (setupGuard != Guard.checks[10]) {
            return;
        }
        long[] sun;
        switch (stage / 10) {
            case 1: {
                roadSign = new AnimatedSprite("roadsign");
                largeFont = new BitmapFont("font2","font2",-1);
                smallFont = new BitmapFont("font1","font1",-1);

                startSequence = new AnimatedSprite("start");
                startSequence.setFrame(0);
                gaugeImage = ImageLoader.loadImage("/001.png");
                automaticIcon = ImageLoader.loadImage("/at.png");
                manualIcon = ImageLoader.loadImage("/mt.png");
                break;
            }
            case 2: {
                collisions = new Collider();
                entities = new Entity[16];

                world = new PhysicsWorld();
                // A 60 << 20 field of view for the race. The preview modes use 45 << 20.
                world.setFieldOfView(60 << 20);
                break;
            }
            case 3: {
                raceConfig = config;

                track = new Track();
                track.load(world, config.config);
                break;
            }
            case 4: {
                track.loadCentreLine(config.layout);
                track.applyConfig(config.config);
                track.buildEdges(track.laneWidth, track.roadWidth);
                break;
            }
            case 5: {
                track.loadStart(config.layout);
                // The start line is the track progress nearest the focus point. Without one it
                // stays 0.
                if (track.focusPoint != null)
                    startPosition = track.progressAt(track.focusPoint.point.x,
                            track.focusPoint.point.z, 0);
                break;
            }
            case 6: {
                carNames = config.names;
                // The player always asks for grid slot 2. loadSectors lowers this when there are
                // fewer cars.
                loadSectors(config.sectors, 2);
                placeCars(startPosition);
                break;
            }
            case 7: {
                loadConfig(new Config(ImageLoader.openStream("/driver.cfg")));
                break;
            }
            case 8: {
                resetCamera();
                applyCameraFollow();
                break;
            }
            case 9: {
                // The overlay box scales from a 240 by 320 layout. For example, width 240, height
                // 320 and screenHeight 320 give x = 240 - 68 - 5 = 167, y = 266 - 15 = 251, width
                // 68 and height 50.
                overlay = new OverlayScreen(
                        track.trackPoints, this,
                        (width - ((68 * width) / 240)) - 5,
                        ((((height * 5) / 6) - ((15 * height) / screenHeight))),
                        (68 * width) / 240, (50 * height) / 320,
                        config.overlayData);
                break;
            }
            case 10: {
                config.config.getInt("ondn");
                if ((sun = config.config.getLongArray("daynight.sundir")) != null) {
                    PhysicsWorld.setSunDirection((int) sun[0], (int) sun[1],
                            (int) sun[2]);
                }
                break;
            }
        }

        // Every step ends with a short pause and a garbage collection request, whatever case ran.
        try {
            Thread.sleep(100);
        } catch (Exception e) {

        }
        System.gc();
    }

    public final void setViewport(int x, int y, int width, int height) {
        if (viewportGuard != Guard.checks[9]) {
            return;
        }
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * The camera is placed and aimed for each car in turn. Each iteration overwrites the pose, so
     * the camera ends up offset by (ox, oy, oz), each shifted by 20, from the last car in the
     * list.
     */
    private void createCars(String[] carModels, int ox, int oy, int oz) {
        if (trackGuard != Guard.checks[12]) {
            return;
        }
        world = new PhysicsWorld();
        world.setFieldOfView(45 << 20);
        for (int i = 0; i < carModels.length; i++) {
            carSlots[i] = new Car("/" + carModels[i] + ".cfg");
            carSlots[i].transform = new CarPhysics();
            carSlots[i].animState = 2;
            world.cameraRig.position.set(carSlots[i].position.x + (ox << 20),
                    carSlots[i].position.y + (oy << 20),
                    carSlots[i].position.z + (oz << 20));
            world.cameraRig.lookAt(carSlots[i].position.x,
                    carSlots[i].position.y, carSlots[i].position.z);
        }
    }

    /**
     * Makes every model of the chosen preview car visible. Models of other cars are left as they
     * are, so clearCarHighlights is called first to show only one car.
     */
    public final void setActiveCar(int activeIndex) {
        if (updateGuard != Guard.checks[13]) {
            return;
        }
        activeCar = activeIndex;
        for (int i = 0; i < carSlots[activeCar].models.length; i++)
            carSlots[activeCar].models[i].visible = true;
    }

    public final void clearCarHighlights() {
        if (updateGuard != Guard.checks[13]) {
            return;
        }
        for (int i = 0; i < carSlots.length; i++)
            for (int j = 0; j < carSlots[i].models.length; j++)
                carSlots[i].models[j].visible = false;
    }

    /**
     * Loads the track shape with its texture map as one model and points the camera at its origin
     * from the given offset.
     */
    private void createTrackModel(String trackShape, String textureFile,
            int ox, int oy, int oz) {
        if (updateGuard != Guard.checks[13]) {
            return;
        }
        world = new PhysicsWorld();
        world.setFieldOfView(45 << 20);
        trackData = new Model("/" + trackShape,
                "/" + textureFile);
        trackData.detail = 16;
        trackData.transform = new CarPhysics();
        trackData.setLod(1);
        world.add(trackData);
        world.cameraRig.position.set(trackData.origin.x + (ox << 20),
                trackData.origin.y + (oy << 20),
                trackData.origin.z + (oz << 20));
        world.cameraRig.lookAt(trackData.origin.x, trackData.origin.y,
                trackData.origin.z);
    }

    /**
     * Layout of sectors: [0] is the lap goal, [1] the time limit, then one triple per opponent
     * starting at index 2: a value for results[...][0], a gain index and a line index.
     */
    private void loadSectors(int[] sectors, int playerSlot) {
        if (stepGuard != Guard.checks[11]) {
            return;
        }
        // Counts opponents only; for example 11 entries give (11 - 2) / 3 = 3 opponents, and the
        // player makes carCount 4 below.
        carCount = (sectors.length - 2) / 3;
        // Two tuning values per opponent, read from the second and third element of each triple.
        opponentTuning = new int[2 * carCount];
        for (int i = 0; i < carCount; i++) {
            opponentTuning[2 * i + 0] = sectors[1 + 2 + i * 3];
            opponentTuning[2 * i + 1] = sectors[2 + 2 + i * 3];
        }
        carCount += 1;
        playerIndex = playerSlot;
        // The player slot is clamped to the last grid position. For example, with a single
        // opponent, carCount 2 turns slot 2 into 1.
        if (playerIndex >= carCount)
            playerIndex = carCount - 1;
        // One row per grid slot: [0] is the opponent value (0 for the player) and [1] the finish
        // result, filled in later.
        raceConfig.results = new int[carCount][2];
        int opponent = 0;
        for (int i = 0; i < carCount; i++) {
            raceConfig.results[i] = new int[2];
            raceConfig.results[i][1] = 0;
            if (i == playerIndex) {
                raceConfig.results[i][0] = 0;
            } else {
                raceConfig.results[i][0] = sectors[0 + 2 + opponent
                        * 3];
                opponent++;
            }
        }
        // Read last. The per-car triples begin at index 2, after these two values.
        lapGoal = sectors[0];
        timeLimit = sectors[1];
        initialTimeLimit = timeLimit;
    }

    /**
     * Removes every car's models, frees its entity slot and drops the references, so that
     * placeCars can build a fresh grid.
     */
    private void releaseCars() {
        if (stepGuard != Guard.checks[11]) {
            return;
        }
        if (cars != null) {
            for (int i = 0; i < cars.length; i++) {
                cars[i].removeModels();
                unregisterEntity(cars[i]);
                cars[i] = null;
            }
        }
        player = null;
        cars = null;
    }

    /**
     * Builds the grid behind startPosition, creates the player and opponent cars, links each car
     * to its neighbour in grid order and registers them as entities. Cars stay disabled until the
     * countdown ends.
     */
    private void placeCars(long startPosition) {
        if (trackGuard != Guard.checks[12]) {
            return;
        }
        // The grid begins carCount spacings of 1000 << 20 before the start. For example,
        // startPosition 5000 << 20 and 4 cars give offset 1000 << 20, so the cars sit at 1000,
        // 2000, 3000 and 4000 (shifted by 20) and the front car is 1000 units behind the line.
        long offset = startPosition - (long) 1000 * (1 << 20)
                * carCount;
        // Adding one track length before the modulo wraps a negative offset onto the lap, as long
        // as it is not below -track.length.
        offset = (offset + track.length) % track.length;

        cars = new Car[carCount];
        int opponent = 0;

        for (int i = 0; i < cars.length; i++) {

            if (i == playerIndex) {
                // carNames[0] is the player's model. Opponents use carNames[1] onward, in grid
                // order.
                player = new Car(track, carNames[0], driver, null, 0);
                cars[i] = player;
                cars[i].kind = 1;
            } else {
                Car car = new Car(track, carNames[opponent + 1], driver, null,
                        1);
                cars[i] = car;
                cars[i].kind = 2;
                // The opponent counter skips the player slot, so the tuning pairs stay in the
                // order they were read.
                cars[i].setGainIndex(opponentTuning[2 * opponent + 0]);
                cars[i].setLineIndex(opponentTuning[2 * opponent + 1]);
                opponent++;
            }

            cars[i].transform = new CarPhysics();

            // stagger the grid to alternating sides of the road
            Vec3 laneOffset;
            // Even slots go to one side of the centre line and odd slots to the other, each by a
            // third of laneWidth, scaled by 20.
            if ((i % 2) == 0) {
                laneOffset = track.pointAt((1000 * i) * (long) (1 << 20)
                        + offset, +(track.laneWidth / 3) * 20, 0);
            } else {
                laneOffset = track.pointAt((1000 * i) * (long) (1 << 20)
                        + offset, -(track.laneWidth / 3) * 20, 0);
            }
            cars[i].position.set(laneOffset);

            long progress = track.progressAt(cars[i].position.x,
                    cars[i].position.z, 0);
            Vec3 trackDirection = track.segmentDirection(progress, 0);

            // Points the car along the track direction at its own progress, holding its height.
            cars[i].lookAt(cars[i].position.x + trackDirection.x,
                    cars[i].position.y, cars[i].position.z + trackDirection.z);
            cars[i].copyStateFrom(cars[i]);

            // Car 0 at the back starts at position carCount and the last car starts at position 1.
            cars[i].racePosition = carCount - i;
            // Laps count from 1. updateRaceProgress writes lapTimes[lap - 1] on each counted
            // crossing.
            cars[i].lap = 1;
            // This flag must already be set when a start-line crossing is detected for that
            // crossing to count as a lap. Its starting value comes from the same isAhead() test
            // against startPosition.
            cars[i].lapArmed = track.isAhead(cars[i].progress, startPosition);

            // leader of each car is the car placed just behind it and rival is the one just ahead.
            // swapCarLinks keeps this chain in step with racePosition.
            if (i > 0) {
                cars[i].leader = cars[i - 1];
                cars[i - 1].rival = cars[i];
            }

            registerEntity(cars[i]);
        }
        // Cars stay disabled until drawHud finishes the countdown.
        Car.enabled = false;
    }

    /**
     * Drops the race's fonts, images, track, cars, entities and world, clears the model and
     * resource caches and clears the static instance. The screen cannot be drawn again afterwards.
     */
    public final void release() {
        if (viewportGuard != Guard.checks[9]) {
            return;
        }
        track = null;
        gaugeImage = null;
        startSequence = null;
        largeFont = null;
        smallFont = null;
        overlay = null;
        track = null;
        raceConfig = null;
        carSlots = null;
        Model.clearCache();
        Resources.releaseAll();
        Resources.releaseImages();
        releaseCars();
        if (entities != null) {
            for (int i = 0; i < entities.length; i++)
                entities[i] = null;
        }
        entities = null;
        if (world != null) {
            world.releaseAll();
            world.clearMarks();
        }
        world = null;
        collisions = null;
        instance = null;
        raceConfig = null;
        inputQueue = null;
        System.gc();
    }

    /**
     * Puts the race back on the grid for replay: resets the countdown and elapsed time, rebuilds
     * the cars, forces the follow camera and rewinds the recorded input.
     */
    private void restartReplay() {
        if (stepGuard != Guard.checks[11]) {
            return;
        }
        transitionTime = 0x400000L;

        elapsedMs = 0;
        releaseCars();
        placeCars(startPosition);
        cameraMode = -1;
        chooseCameraMode();
        inputQueue.readIndex = 0;
        state = 2;
        startSequence.setFrame(0);
        startSequence.ended = false;
        raceStarted = false;
    }

    /**
     * Returns the milliseconds since the previous call, bounded to half to one times the target
     * frame time. For example, targetFps 20 gives targetDelta 44 and minDelta 22. A 10 ms frame
     * sleeps 12 ms and reports 22, and a 70 ms frame reports 44. The first call reports 0 and then
     * sleeps and reports minDelta.
     */
    private long nextFrameDelta() {
        if (updateGuard != Guard.checks[13]) {
            return 0L;
        }
        long now = System.currentTimeMillis();
        if (lastFrameTime == 0)
            lastFrameTime = now;
        long delta = now - lastFrameTime;
        lastFrameTime = now;

        long targetDelta = (1000 / targetFps) - 6;
        long minDelta = targetDelta / 2;
        // Since minDelta is below targetDelta, this branch runs exactly when the frame came in
        // faster than minDelta.
        if (delta < targetDelta && delta < minDelta) {
            try {
                Thread.sleep(minDelta - delta);
            } catch (Exception e) {
            }
            delta = minDelta;
        }
        if (delta > targetDelta)
            delta = targetDelta;
        return delta;
    }

    /**
     * Handles one frame for the current state. In a race or replay the frame time is averaged,
     * recorded or taken from the recording, and used for progress and simulation before drawing.
     * Preview and overlay states only draw. Nothing happens while paused.
     */
    public final void render(Graphics graphics, int input) {
        if (paintGuard != Guard.checks[8]) {
            return;
        }
        if (paused) {
            return;
        }
        int queued;
        long avg;
        switch (state) {
            case 0:
            case 2: {
                avg = nextFrameDelta();
                avg = averageFrameTime(avg);
                if (state == 2) {
                    // Bit 65536 of the live input is checked before the live keys are replaced by
                    // the recorded ones.
                    if ((input & 65536) != 0)
                        keyPressed = true;
                    // replay: frame time and input come from the recorded queue
                    if ((queued = inputQueue.poll()) != 0) {
                        // Each recorded entry packs the frame time above bit 16 and the key bits
                        // in the low 16 bits. A 0 entry marks the end, and the replay restarts.
                        avg = queued >> 16;
                        input = queued & 0xffff;
                    } else {
                        restartReplay();
                        return;
                    }

                    if (transitionTime <= 0)
                        updateRaceProgress(avg, false);
                }
                if (state == 0) {
                    if (transitionTime <= 0)
                        updateRaceProgress(avg, true);
                    // The averaged time and live keys are recorded every race frame, so the replay
                    // runs the same sequence of steps.
                    advanceFrame(avg, input);

                    // After the player finishes and the drivetrain reaches state 0, 40 more frames
                    // pass before the replay begins.
                    if (player.finished && player.drivetrain.state == 0) {
                        if (--finishDelay < 0) {
                            restartReplay();
                            return;
                        }
                    }

                }
                // Milliseconds to fixed-point seconds. For example, 50 ms gives 50 * 1048576 /
                // 1000 = 52428.
                avg = (avg << 20) / 1000;
                simulate(input, avg);
                drawTrack(graphics);
                break;
            }

            case 1: {
                graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                world.setFieldOfView(45 << 20);
                world.scrollX = 0;
                world.scrollY = 0;
                // Turns the preview model a fixed step every frame, so it spins at the frame rate.
                carSlots[activeCar].transform.rotateY(-18301);
                carSlots[activeCar].updateRender(0);
                world.draw(graphics);
                break;
            }
            case 3: {
                overlay.draw(graphics);
                break;
            }
            case 4: {

                world.scrollMode = -1;
                graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                world.scrollX = 0;
                world.scrollY = 0;
                trackData.transform.rotateY(-18301);
                world.draw(graphics);
                break;
            }
        }

    }

    /**
     * Updates the clock, lap counts and finish state of each unfinished car. Lap times, the finish
     * time and the results are written only in the live race (isTerminal). The first time the
     * player is seen finished, the estimated opponent results are filled in and sorted once.
     */
    private void updateRaceProgress(long delta, boolean isTerminal) {
        if (viewportGuard != Guard.checks[9]) {
            return;
        }

        if (isTerminal) {
            // The clock stops when the player finishes. From then on the frozen time is copied to
            // finishTime every frame.
            if (!player.finished) {
                elapsedMs += delta;
            } else {

                raceConfig.finishTime = elapsedMs;
            }
        }

        for (int i = 0; i < carCount; i++) {
            if (cars[i].finished)
                continue;
            // Three track.isAhead tests: current against previous progress (moving forward),
            // current against the start, and previous against the start.
            boolean gateBefore = track.isAhead(cars[i].progress,
                    cars[i].prevProgress);
            boolean gateAfter = track.isAhead(cars[i].progress, startPosition);
            boolean gateWas = track.isAhead(cars[i].prevProgress, startPosition);
            // A car that was ahead of the start, is no longer ahead and did not move forward has
            // backed over the line, so its next forward crossing does not count.
            if (gateWas && !gateAfter && !gateBefore)
                cars[i].lapArmed = false;
            // a lap counts only when the start line is passed going forward
            boolean crossing = false;
            if (gateWas)
                crossing = false;
            else if (gateAfter && gateBefore) {
                if (cars[i].lapArmed)
                    crossing = true;
                cars[i].lapArmed = true;
            }
            if (crossing) {
                if (isTerminal && i == playerIndex) {
                    // lapTimes[lap - 1] holds the race clock when the lap ended, not the lap's own
                    // duration.
                    raceConfig.lapTimes[cars[i].lap - 1] = elapsedMs;
                }
                cars[i].lap++;
            }
            // In a lap race a car finishes once it has completed lapGoal laps, so its lap
            // reaches lapGoal + 1. With lapGoal 0 the race is timed instead, and the stored result
            // is a distance, not a time.
            if (lapGoal > 0) {
                if (cars[i].lap >= lapGoal + 1) {
                    // Positions are settled before the car is marked finished, because reorderCars
                    // skips finished cars and the position then stays fixed.
                    reorderCars();
                    cars[i].finished = true;
                    if (isTerminal)
                        raceConfig.results[i][1] = elapsedMs;
                }
            } else {
                // In a timed race every unfinished car finishes at the same moment, when the clock
                // passes the limit.
                if (elapsedMs > timeLimit) {
                    reorderCars();
                    cars[i].finished = true;
                    if (isTerminal) {
                        long elapsed = estimateCarDistance(i);
                        if (elapsed < 0)
                            elapsed = 0;
                        // The 1/20 scale distance is shifted down by 20 bits and stored as a whole
                        // number.
                        elapsed = elapsed >> 20;
                        raceConfig.results[i][1] = (int) elapsed;
                    }
                }
            }
        }
        if (player.finished && !finished) {
            assignFinishTimes();
            sortCarsByPosition();
            finished = true;
        }
    }

    /**
     * Distance from the start line in the same 1/20 scale used by assignFinishTimes. Completed
     * laps are lap - 1 if the lap flag is armed, otherwise lap - 2. For example, lap 3, armed, a
     * quarter lap past the line gives (2 * lapLength + lapLength / 4) / 20. The result can be
     * negative, so callers clamp it at 0.
     */
    private long estimateCarDistance(int index) {
        if (trackGuard != Guard.checks[12]) {
            return 0L;
        }
        int lap = cars[index].lapArmed ? cars[index].lap - 1
                : cars[index].lap - 2;
        long dist = (lap * track.length
                + (cars[index].progress - startPosition + track.length)
                % track.length) / 20;
        return dist;
    }

    /**
     * Fills in the results of opponents still racing when the player finishes. It assumes each one
     * continues at half its maxSpeed times throttleGain. In a lap race the result is elapsedMs
     * plus the time to cover the remaining distance. In a timed race it is the distance expected
     * by the time limit.
     */
    private void assignFinishTimes() {
        if (setupGuard != Guard.checks[10]) {
            return;
        }
        for (int i = 0; i < carCount; i++) {
            if (i == playerIndex)
                continue;
            if (cars[i].finished)
                continue;
            if (lapGoal > 0) {
                long dist = estimateCarDistance(i);
                if (dist < 0)
                    dist = 0;
                long totalDist = lapGoal * track.length / 20;
                long avgSpeed = (cars[i].maxSpeed / 2 * cars[i].throttleGain) >> 20;
                // Remaining 1/20 scale distance divided by speed, in milliseconds. For example,
                // 600 left at avgSpeed 30 gives 600 * 1000 / 30 = 20000, added to elapsedMs.
                // avgSpeed must not be 0.
                long time = (totalDist - dist) * 1000 / avgSpeed;
                raceConfig.results[i][1] = (int) (elapsedMs + time);
            } else {
                long dist = estimateCarDistance(i);
                if (dist < 0)
                    dist = 0;
                long timeLeft = timeLimit - elapsedMs;
                long avgSpeed = (cars[i].maxSpeed / 2 * cars[i].throttleGain) >> 20;
                // Distance expected in the time left, added to what is already covered and then
                // shifted down by 20 bits like the timed results in updateRaceProgress.
                long timeMs = (avgSpeed * timeLeft) / 1000;
                long estimatedDist = dist + timeMs;
                estimatedDist = estimatedDist >> 20;
                raceConfig.results[i][1] = (int) estimatedDist;
            }
            cars[i].finished = true;
        }
    }

    /**
     * Sorts the result rows by position, lowest first, swapping results rows as the index
     * order changes. It returns the row the player's entry ends up in.
     */
    private int sortCarsByPosition() {
        if (updateGuard != Guard.checks[13]) {
            return 0;
        }
        // indices tracks which car sits in each row, while the result rows themselves are swapped
        // in step with it.
        final int[] indices = new int[carCount];
        for (int idx = 0; idx < carCount; idx++)
            indices[idx] = idx;
        int playerIdx = playerIndex;
        for (int outer = 0; outer < carCount; outer++) {
            for (int inner = outer + 1; inner < carCount; inner++) {
                int carA = indices[outer];
                int carB = indices[inner];
                // A lower racePosition is better, so rows are exchanged whenever an earlier row
                // holds the worse position.
                boolean shouldSwap = cars[carA].racePosition > cars[carB].racePosition;
                if (shouldSwap) {
                    indices[outer] = carB;
                    indices[inner] = carA;
                    int t0 = raceConfig.results[outer][0];
                    int t1 = raceConfig.results[outer][1];
                    raceConfig.results[outer][0] = raceConfig.results[inner][0];
                    raceConfig.results[outer][1] = raceConfig.results[inner][1];
                    raceConfig.results[inner][0] = t0;
                    raceConfig.results[inner][1] = t1;
                    // Follows the player's row through every exchange that involves it.
                    if (outer == playerIdx) {
                        playerIdx = inner;
                    } else if (inner == playerIdx) {
                        playerIdx = outer;
                    }
                }
            }
        }
        return playerIdx;
    }

    private void advanceFrame(long delta, int input) {
        if (viewportGuard != Guard.checks[9]) {
            return;
        }

        // The queue is created on the first race frame and keeps each frame's averaged time and
        // keys for the replay.
        if (inputQueue == null)
            inputQueue = new InputQueue();
        inputQueue.push(delta, input);
    }

    /**
     * One simulation step with dt in fixed-point seconds. Positions are updated first. The keys
     * are then handed to the driver before physics runs, so cars react to this frame's input. The
     * camera moves last, after the entities have moved.
     */
    private void simulate(int input, long dt) {
        if (setupGuard != Guard.checks[10]) {
            return;
        }

        // Published for the physics code before anything moves this step.
        PhysicsWorld.timeStep = dt;
        blinkClock += dt;
        if (blinkClock > (1 << 20))
            blinkClock -= 1 << 20;
        // Positions are updated from the previous step's track distances.
        reorderCars();

        driver.input = input;
        stepPhysics(dt);
        updateTick(dt, input);
        world.cameraRig.tick(dt);
        world.cameraRig.findTrackPosition();
    }

    /**
     * Ticks every entity, then repeats contact finding and lateUpdate until no contacts remain. It
     * gives up after 128 passes and tells entities whether that limit was reached. Collisions are
     * then resolved and resources ticked.
     */
    private void stepPhysics(long dt) {
        if (setupGuard != Guard.checks[10]) {
            return;
        }
        updateEntityPhysics(dt);
        for (int iter = 1;; iter++) {
            if (iter > 128) {
                notifyEntities(dt, true);
                break;
            }
            collisions.findContacts();
            if (!collisions.hasContacts()) {
                notifyEntities(dt, false);
                break;
            }
            tickEntities(dt);
        }
        collisions.resolve();
        Resources.tick(dt);
    }

    /**
     * Pairwise pass over unfinished cars. Whenever the car with the smaller estimated distance
     * holds the better (lower) position, the two positions are exchanged and the neighbour chain
     * is relinked. Equal distances change nothing.
     */
    private void reorderCars() {
        if (stepGuard != Guard.checks[11]) {
            return;
        }

        for (int i = 0; i < carCount; i++) {
            for (int j = i + 1; j < carCount; j++) {
                // Finished cars keep the position they had when they finished.
                if (cars[i].finished || cars[j].finished)
                    continue;
                boolean shouldSwap = false;
                long distA = estimateCarDistance(i);
                long distB = estimateCarDistance(j);
                if (distA < distB)
                    shouldSwap = cars[i].racePosition < cars[j].racePosition;
                else if (distA > distB)
                    shouldSwap = cars[i].racePosition > cars[j].racePosition;
                if (shouldSwap) {
                    int tmpLapCount = cars[i].racePosition;
                    cars[i].racePosition = cars[j].racePosition;
                    cars[j].racePosition = tmpLapCount;
                    swapCarLinks(i, j);
                }
            }
        }
    }

    /**
     * Exchanges the places of cars a and b in the leader/rival chain. Directly linked pairs need
     * their own cases, because relinking each end separately would make a car point to itself.
     */
    private void swapCarLinks(int a, int b) {
        if (stepGuard != Guard.checks[11]) {
            return;
        }

        Car prevA = cars[a].leader;
        Car nextA = cars[a].rival;
        Car prevB = cars[b].leader;
        Car nextB = cars[b].rival;

        // b is a's leader. a takes b's leader, and b moves to just after a, taking a's old rival.
        if (prevA == cars[b]) {
            cars[a].leader = prevB;
            if (prevB != null)
                prevB.rival = cars[a];
            cars[a].rival = cars[b];
            cars[b].leader = cars[a];
            cars[b].rival = nextA;
            if (nextA != null)
                nextA.leader = cars[b];
        } else if (nextA == cars[b]) {
            cars[a].leader = cars[b];
            cars[a].rival = nextB;
            if (nextB != null)
                nextB.leader = cars[a];
            cars[b].leader = prevA;
            if (prevA != null)
                prevA.rival = cars[b];
            cars[b].rival = cars[a];
        } else {
            cars[a].leader = prevB;
            if (prevB != null)
                prevB.rival = cars[a];
            cars[a].rival = nextB;
            if (nextB != null)
                nextB.leader = cars[a];
            cars[b].leader = prevA;
            if (prevA != null)
                prevA.rival = cars[b];
            cars[b].rival = nextA;
            if (nextA != null)
                nextA.leader = cars[b];
        }
    }

    /**
     * Averages frame times in milliseconds. Samples of 0 or less, or of 1000 or more, are
     * ignored. For example, 40, 50 and 60 give 50. It returns 0 until the first valid sample.
     */
    private long averageFrameTime(long delta) {
        if (stepGuard != Guard.checks[11]) {
            return 0L;
        }

        // A sample outside the valid range leaves the average unchanged, so one stall does not
        // distort it.
        if (delta <= 0 || delta >= 1000)
            return averageDelta;
        deltaSum += delta;
        sampleCount++;
        averageDelta = deltaSum / sampleCount;
        return averageDelta;
    }

    /**
     * Draws the track between the camera and a point cameraDistance scale units along the track,
     * then the world, the HUD and, in a live race, the overlay map. The box passed to drawView
     * covers the camera position, the far point and the point of every segment between them.
     */
    private void drawTrack(Graphics graphics) {
        if (updateGuard != Guard.checks[13]) {
            return;
        }
        cameraDistance = 6;

        if (track != null) {
            boolean reversed = world.cameraRig.reversed;
            // Without reversal, a positive lapsAhead from the camera rig replaces the default
            // look-ahead of 6.
            if (reversed == false && world.cameraRig.lapsAhead > 0)
                cameraDistance = world.cameraRig.lapsAhead;
            // For example, scale 10 and distance 6 put the far point 60 << 20 ahead of the camera
            // progress (behind it when reversed), and the near bound 5 << 20 on the other side.
            long distFront = reversed ? world.cameraRig.progress - cameraDistance
                    * track.scale * 1048576L
                    : world.cameraRig.progress + cameraDistance
                    * track.scale * 1048576L;
            // The near bound sits half a scale unit behind the camera, on the opposite side from
            // the far point.
            long distBack = reversed ? world.cameraRig.progress
                    + track.scale * 1048576L / 2L
                    : world.cameraRig.progress - track.scale
                    * 1048576L / 2L;
            // The camera's own segment is passed as the starting point for the far-point lookup.
            int segFront = track.segmentAt(distFront,
                    world.cameraRig.segment);
            Vec3 farPt = track.pointOnSegment(distFront, segFront);
            long minX = Math.min(farPt.x, world.cameraRig.position.x);
            long minZ = Math.min(farPt.z, world.cameraRig.position.z);
            long maxX = Math.max(farPt.x, world.cameraRig.position.x);
            long maxZ = Math.max(farPt.z, world.cameraRig.position.z);
            // cameraStart and cameraEnd are ordered along the track direction whichever way the
            // camera faces.
            cameraStart = reversed ? distFront : distBack;
            cameraEnd = reversed ? distBack : distFront;
            if (segFront != world.cameraRig.segment) {
                // widen the visible bounds by every segment between camera and far point
                int segCur = reversed ? segFront + 1
                        : world.cameraRig.segment + 1;
                int segEnd = reversed ? world.cameraRig.segment : segFront;
                for (;; segCur++) {
                    segCur = (segCur + track.segments.length)
                            % track.segments.length;
                    if (segCur == segEnd)
                        break;
                    Vec3 point = track.pointAt(segCur);
                    minX = Math.min(minX, point.x);
                    minZ = Math.min(minZ, point.z);
                    maxX = Math.max(maxX, point.x);
                    maxZ = Math.max(maxZ, point.z);
                }
            }
            track.drawView(world, graphics, minX, minZ, maxX, maxZ);
        }

        world.draw(graphics);
        drawHud(graphics);
        if (state == 0)
            overlay.drawMap(graphics);
    }

    /**
     * Draws the countdown, the time and position readouts, lap and replay markers, the wrong-way
     * warning, the speed gauge, the road sign and the corner arrow. The countdown also starts the
     * race: once its last step has played, cars are enabled and progress tracking begins.
     */
    private void drawHud(Graphics graphics) {
        if (paintGuard != Guard.checks[8]) {
            return;
        }
        String text;
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int centralDistance;

        if (startSequence != null && !raceStarted) {
            startSequence.draw(graphics, clipW / 2, clipH / 2);
            if (!startSequence.ended) {
                if (countdownStep < 4) {
                    if (countdownStep > 0 && showCountdown) {
                        showCountdown = false;
                    }
                } else if (countdownStep == 4 && showCountdown) {
                    showCountdown = false;
                }
            } else {
                // Each time the start animation ends, the next step's frame is shown, up to step
                // 4.
                if (countdownStep < 4) {
                    countdownStep++;
                    startSequence.setFrame(countdownStep);
                    showCountdown = true;
                } else {

                    // After the last step has played, progress tracking (transitionTime 0) and car
                    // control start.
                    countdownStep = 0;
                    raceStarted = true;
                    transitionTime = 0;
                    Car.enabled = true;

                }
            }
        }
        // Seconds left in a timed race, clamped at 0. For example, a 60000 limit and 12500 elapsed
        // show 47. It is hidden during replay.
        if (lapGoal == 0 && state != 2) {
            centralDistance = graphics.getClipX() + 5;
            text = "" + ((timeLimit - elapsedMs) / 1000 > 0
                    ? (timeLimit - elapsedMs) / 1000
                    : 0);
            smallFont.drawTextCentered(graphics, clipW >> 1, centralDistance,
                    text, 1);

            // The bonus label rises as the timer falls. y = -10 + 30 * t / 100, so it moves from
            // 20 at t 100 to -10 at t 0 over 11 frames. 5000 ms of bonus shows "+5".
            if (bonusFlashTimer >= 0 && !player.finished) {
                int startX = (clipW >> 1) + 20;
                int endX = startX;
                int x = endX - ((endX - startX) * bonusFlashTimer) / 100;
                int y = -10 - (-30 * bonusFlashTimer) / 100;
                text = "+" + bonusAmount / 1000;
                textPainter.layoutInClip(graphics, x, y, text,
                        1025);
            }
            bonusFlashTimer -= (100 / 10);
        }
        if (state == 0) {
            centralDistance = graphics.getClipX() + 4;
            int cy = graphics.getClipY() + 24;
            // The time label and race clock are drawn one below the other at the top left.
            text = raceConfig.formatTime(elapsedMs);
            hudPainter.drawText(graphics, centralDistance, cy += 12, StringsData.timeLabel);
            largeFont.drawText(graphics, centralDistance, cy += 18, text);
        }

        if (state == 0) {
            // A change of position starts a 32-frame flash. The first frame only stores the
            // position because lastPosition starts at -1.
            if (lastPosition > 0 && lastPosition != player.racePosition)
                positionFlashTicks = 32;
            lastPosition = player.racePosition;
            boolean highlighted = false;
            positionFlashTicks--;
            if (positionFlashTicks > 0) {
                // Bit 4 of the counter alternates between the large and small font every 4 frames.
                highlighted = (positionFlashTicks & 4) != 0;
            }
            centralDistance = graphics.getClipX() + 24;
            int cy = graphics.getClipY() + 24;
            if (highlighted)
                largeFont.drawTextAligned(graphics, centralDistance, cy + 9,
                        "" + player.racePosition, 0x1004);
            else
                smallFont.drawTextAligned(graphics, centralDistance, cy + 9,
                        "" + player.racePosition, 0x1004);
            smallFont.drawText(graphics, centralDistance - 6, cy - 12 + 9,
                    "/");
            // The total shown after the slash is the number of names in raceConfig.
            largeFont.drawText(
                    graphics,
                    centralDistance - 2,
                    cy - 10 + 9,
                    ""
                            + raceConfig.names.length);
            hudPainter.drawText(graphics, centralDistance + 2, 4, StringsData.positionLabel);

        }

        if (state == 0) {
            if (lastLap > 0
                    && lastLap != player.lap)
                lapFlashTicks = 32;
            lastLap = player.lap;
            boolean highlighted = false;
            lapFlashTicks--;
            if (lapFlashTicks > 0) {
                highlighted = (lapFlashTicks & 4) != 0;
            }
            centralDistance = clipW - 2
                    - hudPainter.textWidth(StringsData.lapLabel) - 5;
            int cy = graphics.getClipY() + 24;
            // A timed race shows only the current lap number.
            if (lapGoal == 0) {
                if (highlighted) {
                    largeFont.drawTextAligned(graphics, graphics.getClipWidth() - 20,
                            cy + 10 + 9, "" + player.lap, 0x1004);
                } else {
                    smallFont.drawTextAligned(graphics,
                            graphics.getClipWidth() - 20, cy + 10 + 9, ""
                            + player.lap, 0x1004);
                }
            } else {
                // lap reaches lapGoal + 1 when the last lap is completed, so the display is capped
                // at lapGoal.
                int lapShown = Math.min(player.lap, lapGoal);
                if (highlighted) {
                    largeFont.drawTextAligned(graphics, centralDistance - 20,
                            cy + 9, "" + lapShown, 0x1004);
                } else {
                    smallFont.drawTextAligned(graphics, centralDistance - 20,
                            cy + 9, "" + lapShown, 0x1004);
                }
                smallFont.drawText(graphics, centralDistance - 24, cy - 12 + 3 + 6, "/");
                largeFont.drawText(graphics, centralDistance - 20, cy - 10 + 9, ""
                        + lapGoal);
            }
            hudPainter.drawText(graphics, centralDistance - 16, 4,
                    StringsData.lapLabel);
        }

        drawResults(graphics);

        if (state == 2) {
            centralDistance = clipW - 40;
            int cy = graphics.getClipY() + 30;
            graphics.setColor(0xFF3838);
            graphics.fillArc(centralDistance, cy, 10, 10, 0, 360);
            // 512 << 10 is half of the one-second blink cycle, so the label shows during the
            // second half of each second.
            if (blinkClock > (512) << 10)
                hudPainter.layoutInClip(graphics, clipW / 2, (clipH * 4) / 5, StringsData.replayLabel,
                        1);

        }
        // Blinks at the same rate as the replay label while the car is marked reversed and not
        // moving backwards.
        if (player.reverse && player.drivetrain.velocity >= 0 && blinkClock > (512) << 10) {
            hudPainter.layoutInClip(graphics, (clipW >> 1), (clipH >> 1), StringsData.wrongWayLabel,
                    1025);
        }
        if (state == 0) {
            centralDistance = (BaseCanvas.canvasWidth) - 5;
            int cy = clipH;
            graphics.drawImage(gaugeImage, centralDistance, cy, Graphics.BOTTOM | Graphics.RIGHT);
            // Speeds are scaled by 36/10 before being shown. steps is the speed span of one gear,
            // so each gear sweeps the full dial.
            long speed = Math.abs(player.speed * 36 / 10);
            long maxSpeed = Math.abs(player.maxSpeed * 36 / 10);
            long steps = maxSpeed / player.gearCount;
            // needle angle from the speed within the current gear's range, clamped to the dial
            long needle = 3984588L
                    + -4519361L
                    * (speed - (player.gear - 1) * steps)
                    / steps;
            needle = Math.max(Math.min(needle, 3984588L), -534773L);
            if (needleAngle == 1099511627776L) {
                needleAngle = needle;
            } else {
                long delta = needle - needleAngle;
                // Moves a quarter of the way to the target each frame. For example, from 0 toward
                // 1000 it goes 250, then 437.
                needleAngle += delta / 4;
            }
            int halfLength = gaugeImage.getWidth() / 2 - 4;
            int ix = centralDistance - gaugeImage.getWidth() / 2;
            int iy = cy - gaugeImage.getHeight() / 2;
            long cosFix = FixedMath.cos(needleAngle);
            long sinFix = FixedMath.sin(needleAngle);
            int ex = ix + (int) ((cosFix * halfLength) >> 20);
            // Screen y grows downward, so the sine term is subtracted to point the needle up for
            // positive angles.
            int ey = iy - (int) ((sinFix * halfLength) >> 20);

            graphics.setColor(0);
            graphics.drawLine(ix, iy, ex + 1, ey);
            graphics.setColor(0xFF0000);
            graphics.drawLine(ix, iy, ex + 1, ey);

            // speed >> 20 is the whole-number part of the scaled speed.
            labelFont.drawTextAligned(graphics, ix, iy, "" + (int) (speed >> 20), 1025);
            largeFont.drawTextAligned(graphics, BaseCanvas.canvasWidth - 10 - gaugeImage.getWidth()
                    + 2, cy + -2, "" + player.gear, 4098);

            if (player.autoGear == false) {
                graphics.drawImage(manualIcon, BaseCanvas.canvasWidth - 10 - gaugeImage.getWidth()
                        + 16, cy + -3, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                graphics.drawImage(automaticIcon, BaseCanvas.canvasWidth - 10 - gaugeImage.getWidth()
                        + 16, cy + -3, Graphics.BOTTOM | Graphics.LEFT);
            }

        }
        // The road sign appears only in the live race and only after the countdown.
        if (state != 2 && transitionTime <= 0)
            drawRoadSign(graphics);
        // The arrow image is drawn in every race and replay frame.
        graphics.drawImage(arrowImage, 4, clipH - arrowHeight - 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows the finish message once the player has finished. Result modes 0 and 1 pick a label by
     * place from their own table. Mode 2 uses a single label.
     */
    private void drawResults(Graphics graphics) {
        if (stepGuard != Guard.checks[11]) {
            return;
        }
        if (player.finished) {
            int resultIndex = 0;
            // The place is the first results row whose first value is 0, which loadSectors gives
            // the player's row. After sorting, a player in second place lands in row 1.
            while (resultIndex < raceConfig.results.length
                    && raceConfig.results[resultIndex][0] != 0)
                resultIndex++;
            String[] labels = null;
            if (raceConfig.resultMode == 0)
                labels = StringsData.resultLabelsA;
            else if (raceConfig.resultMode == 1)
                labels = StringsData.resultLabelsB;
            if (raceConfig.resultMode == 2)
                textPainter.layoutInClip(graphics, screenWidth >> 1,
                        screenHeight >> 1, StringsData.resultLabel, 1025);
            else
                textPainter.layoutInClip(graphics, screenWidth >> 1,
                        screenHeight >> 1, labels[resultIndex], 1025);
        }
    }

    /**
     * Extends a timed race by a positive number of milliseconds, as long as the player has not
     * finished. It also starts the bonus label in drawHud.
     */
    public final void addBonusTime(int amount) {
        if (paintGuard != Guard.checks[8]) {
            return;
        }
        if (amount > 0 && !player.finished) {
            timeLimit += amount;
            bonusFlashTimer = 100;
            bonusAmount = amount;
        }
    }

    private void drawRoadSign(Graphics graphics) {
        if (paintGuard != Guard.checks[8]) {
            return;
        }
        // curveSign is 1-based; 0 means no sign.
        if (!player.reverse && !player.finished && player.curveSign > 0) {
            roadSign.setFrame(player.curveSign - 1);
            // The steering angle times 100, shifted down by 20 bits and divided by 10, is passed
            // as the sign's rotation. For example, 0.5 << 20 gives 50 / 10 = 5.
            int angleDeg = (int) (player.steerAngle * 100L >> 20) / 10;
            roadSign.draw(graphics, (graphics.getClipWidth() >> 1),
                    (graphics.getClipHeight() * 3 >> 3) + 3, angleDeg);
        }
    }

    /**
     * Reads the frame rate and camera tuning from a driver config. Surface maps must have at least
     * 10 entries to replace the defaults. A value of -911 is treated as a missing key for the
     * flight flag and the flight scale gain.
     */
    public final void loadConfig(Config cfg) {
        if (setupGuard != Guard.checks[10]) {
            return;
        }
        targetFps = cfg.getInt("basic.fps");
        cameraDebounce = cfg.getLong("cam.deb");
        cameraDeviation = cfg.getLong("cam.dev");
        cameraHeightBase = cfg.getLong("cam.hb");
        cameraHeightTarget = cfg.getLong("cam.ht");
        cameraHookGain = cfg.getLong("cam.hk");
        cameraHeightSpeed = cfg.getLong("cam.hvs");
        cameraFallKick = cfg.getLong("cam.fk");
        cameraSideKick = cfg.getLong("cam.sk");
        cfg.getLong("ass.of");
        cfg.getLong("ass.ok");
        cfg.getLong("ass.rd");
        cfg.getLong("ass.rm");
        int[] smap;
        smap = cfg.getIntArray("ass.surfacemap");
        if (smap != null && smap.length >= 10)
            surfaceMap = smap;
        smap = cfg.getIntArray("ass.surfacemap1");
        if (smap != null && smap.length >= 10)
            surfaceMap1 = smap;
        int supportFly = cfg.getInt("ass.supportfly");
        if (supportFly != -911)
            supportsFlight = supportFly != 0;
        else
            supportsFlight = false;
        flyScaleGain = cfg.getLong("ass.flyScaleG");
        // A missing flight scale gain becomes 1 << 20.
        if (flyScaleGain == -911)
            flyScaleGain = (1 << 20);
    }

    /**
     * Places the follow camera on the player. Its distance is the gain, lowered while airBlend is
     * positive. Its height rises with lateral slip relative to the grip limit and falls with speed
     * relative to top speed. The offset (0, gain) is rotated by the current gear's swing values.
     * gripLimit and getMaxSpeed must not be 0.
     */
    private void applyCameraFollow() {
        if (stepGuard != Guard.checks[11]) {
            return;
        }
        // The gain falls as airBlend rises, scaled by cam.dev.
        long gain = cameraDebounce - ((cameraDeviation * airBlend) >> 20);
        long speedFactor = Math.abs(cameraHookGain * player.lateralSlip
                / player.gripLimit);
        long height = cameraHeightBase + ((speedFactor * gain) >> 20)
                - cameraHeightSpeed * Math.abs(player.speed)
                / player.getMaxSpeed();

        long swingSin = player.drivetrain.shiftCurves.swingSin(player.drivetrain.gear);
        long swingCos = player.drivetrain.shiftCurves.swingCos(player.drivetrain.gear);

        // cameraCalc is a shared scratch value, so its x and y must be read right after the
        // rotation.
        cameraCalc.set(0, gain);
        cameraCalc.rotateBy(swingCos, swingSin);

        // Offsets are scaled by 20, as in the other camera placements. Slot 0 is the camera
        // position and slot 1 the look target.
        world.cameraRig.setCameraTarget(player, -20 * cameraCalc.y,
                (height) * 20, 20 * cameraCalc.x, 0);
        world.cameraRig.setCameraTarget(player, 0, 20 * cameraHeightTarget, 0, 1);
        world.cameraRig.mode = 0;
    }

    /**
     * Fixed chase camera: the position is 40 units above the player and the target is 20 units
     * along x at the same height, with rig mode 1.
     */
    private void applyCameraChase() {
        if (stepGuard != Guard.checks[11]) {
            return;
        }
        world.cameraRig.setCameraTarget(player, 0, 40 << 20, 0, 0);
        world.cameraRig.setCameraTarget(player, 20 << 20, 40 << 20, 0, 1);
        world.cameraRig.mode = 1;
    }

    /**
     * Replay-only camera director. It keeps the current shot until it signals the end through
     * cameraBusy, then has a new shot chosen on the next call.
     */
    private void updateCameraMode(long delta) {
        if (updateGuard != Guard.checks[13]) {
            return;
        }
        // A shot that ended on the previous call is replaced before this frame's camera is placed.
        if (cameraBusy) {
            cameraBusy = false;
            chooseCameraMode();
        }
        if (cameraMode == 0) {
            world.cameraRig.setCameraTarget(cameraEntity, 0, 30 << 20, 0, 0);
            world.cameraRig.setCameraTarget(player, 0, 0, 0, 1);
            world.cameraRig.mode = 3;
            // Track distance between the player and the roadside camera, taken the short way
            // around the loop.
            long dist = Math.abs(player.progress - cameraSwitchPos);
            if (dist > track.halfLength)
                dist = track.length - dist;
            // 0x3F200000 is 1010 << 20. The camera is placed 1000 units ahead, so the shot ends
            // about 10 units after the player passes it (or when the player is that far away in
            // either direction).
            cameraBusy = dist > 0x3F200000L;
        }
        if (cameraMode == 1) {
            applyCameraFollow();
            // The follow and chase shots each last 5 seconds of fixed-point replay time.
            cameraTimer -= delta;
            cameraBusy = cameraTimer < 0L;
        }
        if (cameraMode == 2) {
            applyCameraChase();
            cameraTimer -= delta;
            cameraBusy = cameraTimer < 0;
        }
    }

    /**
     * Puts the camera and its anchor 20 units above the player, facing the player's direction.
     */
    public final void resetCamera() {
        if (setupGuard != Guard.checks[10]) {
            return;
        }
        world.cameraRig.position.set(player.position.x, player.position.y
                + 20L * (1 << 20), player.position.z);
        world.cameraRig.anchor.set(world.cameraRig.position);
        world.cameraRig.direction.set(player.direction);
        world.cameraRig.kind = 0;
    }

    /**
     * Picks the next replay shot and sets it up. The roadside shot places cameraEntity 1000 units
     * ahead of the player on a random side, at half the lane width scaled by 20. The follow and
     * chase shots start a 5-second timer.
     */
    private void chooseCameraMode() {
        if (updateGuard != Guard.checks[13]) {
            return;
        }
        // The first choice after a reset is always the follow camera. After that the mode is
        // picked by FixedMath.random(2).
        if (cameraMode < 0) {
            cameraMode = 1;
            resetCamera();
        } else {
            cameraMode = FixedMath.random(2);
        }
        if (cameraMode == 0) {
            // roadside camera placed ahead of the player on a random side
            if (cameraEntity == null)
                cameraEntity = new Entity();
            cameraSwitchPos = player.progress + 1000 * (long) (1 << 20);
            if ((FixedMath.random(2) & 1) == 1)
                cameraEntity.position.set(track.pointAt(cameraSwitchPos,
                        (track.laneWidth / 2) * 20, player.segIndex));
            else
                cameraEntity.position.set(track.pointAt(cameraSwitchPos,
                        -(track.laneWidth / 2) * 20, player.segIndex));
        } else if (cameraMode == 1)
            cameraTimer = 5L * (1 << 20);
        else if (cameraMode == 2)
            cameraTimer = 5L * (1 << 20);
    }

    /**
     * Blends toward the airborne camera setting while drivetrain state 4 holds, and back as the
     * car speeds up or goes backwards. The change per step equals the fixed-point step time, so a
     * full swing from -1 to +1 takes 2 seconds.
     */
    private void updateAirBlend(long delta) {
        if (viewportGuard != Guard.checks[9]) {
            return;
        }
        // airBlend ramps toward +1 in drivetrain state 4. It ramps toward -1 while the speed
        // is rising or negative, and otherwise holds. It stays within plus or minus 1 << 20.
        if (player.drivetrain.state == 4) {
            airBlend += delta;
            if (airBlend > (1 << 20))
                airBlend = (1 << 20);
        } else if (player.speed > previousSpeed || player.speed < 0) {
            airBlend -= delta;
            if (airBlend < -(1 << 20))
                airBlend = -(1 << 20);
        }

        // The speed is stored every step so the next call can tell whether the car is speeding up.
        previousSpeed = player.speed;
    }

    /**
     * Updates the camera-related state after physics. In replay the shot director places the
     * camera. In a live race, key bit 2 chooses follow or chase, but only while the rig is in mode
     * 0 or 1.
     */
    private void updateTick(long delta, int input) {
        if (trackGuard != Guard.checks[12]) {
            return;
        }
        updateAirBlend(delta);
        if (state == 2) {
            updateCameraMode(delta);
            return;
        }

        if (world.cameraRig.mode == 0 || world.cameraRig.mode == 1) {

            // key 2 toggles between follow and chase camera on press
            if ((input & 2) != 0) {

                // Toggles only on the first frame of a press, so holding the key does not flip the
                // view every frame.
                if (cameraKeyHeld == false) {
                    if (cameraChoice == 0)
                        cameraChoice = 1;
                    else if (cameraChoice == 1)
                        cameraChoice = 0;
                }
                cameraKeyHeld = true;
            } else {

                cameraKeyHeld = false;
            }
            if (cameraChoice == 0) {
                applyCameraFollow();
            }
            if (cameraChoice == 1) {
                applyCameraChase();
            }
        }

    }

    /**
     * Puts an entity in the lowest free slot at or after nextFreeSlot, doubling the table when it
     * is full, and widens the scanned range if needed. An entity whose slot is 0 or more is
     * already registered and is ignored.
     */
    public final void registerEntity(Entity ent) {
        if (viewportGuard != Guard.checks[9]) {
            return;
        }
        if (ent.slot >= 0)
            return;
        // When every slot is taken, the table doubles. For example, 16 becomes 32, and the search
        // then finds slot 16.
        if (entityCount == entities.length) {
            Entity[] grown = new Entity[entities.length * 2];
            System.arraycopy(entities, 0, grown, 0, entities.length);
            entities = grown;
        }
        for (int i = nextFreeSlot; i < entities.length; i++) {
            if (entities[i] == null) {
                ent.slot = i;
                entities[i] = ent;
                entityCount++;
                nextFreeSlot = i + 1;
                // Keeps firstEntity..lastEntity covering every occupied slot.
                if (i > lastEntity) {
                    lastEntity = i;
                } else if (i < firstEntity)
                    firstEntity = i;
                return;
            }
        }
    }

    /**
     * Frees the entity's slot and marks it unregistered with -1. Entities already at -1 are
     * ignored.
     */
    public final void unregisterEntity(Entity ent) {
        if (stepGuard != Guard.checks[11]) {
            return;
        }
        if (ent.slot < 0) {
            return;
        }
        entities[ent.slot] = null;
        // The scanned range shrinks only when an end slot is freed. Holes inside it stay, and the
        // tick loops skip nulls.
        if (ent.slot == lastEntity)
            lastEntity--;
        else if (ent.slot == firstEntity)
            firstEntity++;
        // A freed slot below the search start becomes the next place to insert.
        if (ent.slot < nextFreeSlot)
            nextFreeSlot = ent.slot;
        entityCount--;
        ent.slot = -1;
    }

    /**
     * Gives each registered entity the camera rig and the same look-ahead distance that drawTrack
     * uses, then advances it by dt.
     */
    private void updateEntityPhysics(long dt) {
        if (trackGuard != Guard.checks[12]) {
            return;
        }
        long dist = ((long) cameraDistance)
                * track.scale << 20;
        for (int i = firstEntity; i <= lastEntity; i++) {
            Entity ent;
            if ((ent = entities[i]) != null) {
                ent.setCamera(world.cameraRig, dist);
                ent.tick(dt);
            }
        }
    }

    /**
     * Runs the follow-up pass on every entity. stepPhysics calls it each time contacts are still
     * found.
     */
    private void tickEntities(long dt) {
        if (trackGuard != Guard.checks[12]) {
            return;
        }
        for (int i = firstEntity; i <= lastEntity; i++) {
            Entity ent;
            if ((ent = entities[i]) != null) {
                ent.lateUpdate(dt);
            }
        }
    }

    /**
     * Tells every entity that the contact passes are over. The flag is true when the 128-pass
     * limit ended them.
     */
    private void notifyEntities(long dt, boolean activeOnly) {
        if (updateGuard != Guard.checks[13]) {
            return;
        }
        for (int i = firstEntity; i <= lastEntity; i++) {
            Entity ent;
            if ((ent = entities[i]) != null) {
                ent.update(dt, activeOnly);
            }
        }
    }

}
