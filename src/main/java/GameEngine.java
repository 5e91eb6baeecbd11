/*
 * Runs the match engine as one all-static class. Setup methods choose timing, difficulty rows and
 * resources; update() advances one simulation tick; render() draws one live frame or, while
 * replayActive is set, one recorded frame. update() first derives formation lines from the ball.
 * It then keeps a 32x16 influence grid and per-side rankings, predicts which player of each side
 * reaches the ball first, and picks pass targets, support cells, cross targets and marking pairs
 * before every unit advances. render() projects world points through projectPoint, depth-sorts a
 * draw queue and stores each drawn frame in a 180-slot ring for replay. The arrays built by
 * loadAnimations, initAi, initInfluenceMap, initDrawQueue, initHudLayout and loadGoalSprites must
 * exist before update() and render() use them, and release() drops them again.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine {

    // Cell weights for one quarter of the pitch; initInfluenceMap() mirrors them into influenceMap
    private static short[] cellWeights = {
        -0xFF, -0xFF, -0xFF, -0xFF, -0xFF, -0xFF, -0xFF, -0xFF, -0xFF, -0xFF, -0xFF, -0xFF, -0xFF, -0xFF, -0xFF, -0xFF,
        16,32,48,64,80,96,112,128,144,160,176,192,208,224,240, -0xFF,
        20,36,52,68,84,100,116,132,148,164,180,196,212,228,244, -0xFF,
        24,40,56,72,88,104,120,136,152,168,184,200,216,232,248, -0xFF,
        28,44,60,76,92,108,124,140,156,172,188,204,220,236,252, -0xFF,
        32,48,64,80,96,112,128,144,160,176,192,208,224,240,256, -0xFF,
        36,52,68,84,100,116,132,148,164,168,196,212,228,244,258, -0xFF,
        40,56,72,88,104,120,134,152,168,172,200,216,232,248,262, -0xFF
    };

    /**
     * Eight dx,dy pairs, one for each neighbouring cell; the centre pair 0,0 is absent.
     * addInfluence and addBallInfluence read them from the end, so (1,1) is applied first. On the
     * 32-column grid a pair becomes the cell offset dx + dy*32.
     */
    public static int[] neighbourOffsets;

    static {
        neighbourOffsets = new int[]{-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};
    }

    /**
     * dx,dy pairs for target cells relative to the focus player when the offside column is ahead.
     * The loop reads them from the end, so the last pair is tried first. They are signed per side
     * and per slot before use.
     */
    private static int[] leftOffsets;

    static {
        // Example for side 0, slot 0 (forward 1, lateral 1): the first pair read is 3,-4, so the
        // candidate is tile + 3 - 4*32, three columns higher and four rows lower in index. For
        // slot 1 the row sign flips.
        leftOffsets = new int[]{4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4};
    }

    /**
     * Alternative dx,dy pairs used when the player is past the offside column or the threat is
     * flagged. These apply to the offside column instead of the player's own cell.
     */
    private static int[] rightOffsets;

    static {
        // Every dx here is negative, so after multiplying by forward the candidate lies on the
        // side of offsideColumn that the later acceptance test requires: columns below
        // offsideColumn for side 0, above it for side 1.
        rightOffsets = new int[]{-2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5};
    }

    public static final int[] stepOffsets;

    static {
        stepOffsets = new int[]{2, 1, 0, 1, -2, 1};
    }

    /**
     * Groups of three counters. resetMatch() zeroes the first two entries of each group and leaves
     * the third, so the constants at indices 2, 5, 8, 11, 14 and 17 survive a reset. While the
     * timer runs, update() adds one to index 0 or 1 according to the possessor's side.
     */
    public static final int[] counterTable = {0, 0, 2, 0, 0, 0x10E, 0,
        0, 0x10F, 0, 0, 0x4C, 0, 0, 0x72, 0, 0, 0xEF};
    /**
     * Indices 0 and 1 are the two match scores shown in the top bar. Indices 2 and 3 pack shootout
     * data. Their low byte is a count shown in the banner. Shot n has a two-bit result at bits
     * 8+2n, and the sudden-death result sits at bits 18-19. Indices 4 and 5 start at 5 and are
     * added to those counts in phase 5.
     */
    public static final int[] scoreBoard = new int[6];
    /**
     * Rows of three, indexed by difficulty. setupSides() gives side 0 the row for difficultyLevel
     * and side 1 row 1, through steerLimitRows.
     */
    private static int[][] steeringLimits;

    static {
        steeringLimits = new int[][]{{64, 96, 128}, {0, 32, 64}, {-32, 0, 32}, {-32, -16, 0}};
    }

    /**
     * One 18-entry row per difficultyLevel 0 to 3, reached through sideTables. The code here reads
     * entry 0 as the width of the marking x range in setMarkingRange and entry 5 as the limit for
     * the non-possessing side's line in update(). Entry 13, doubled, is the per-step reach growth
     * for status-bit-1 units in the intercept search.
     */
    public static final int[][] difficultyTables;

    static {
        difficultyTables = new int[][]{{5120, 1536, 2304, 2560, 0x5E, -5120, 0x53, 2048, 0x12, 7, 10, 0x5A, -1, 0x32, 0x42, 1024, 200, 190}, {5120, 1280, 2048, 2304, 0x64, -3840, 0x5E, 1792, 13, 4, 7, 0x36, 20, 0x32, 0x42, 1280, 220, 230}, {6400, 1024, 1792, 2048, 0x6F, -2560, 0x69, 1536, 9, 2, 3, 0x1B, 10, 0x3A, 0x53, 1536, 240, 256}, {6400, 768, 1536, 1792, 0x6F, -1280, 0x6F, 1280, 4, 0, 0, 13, 10, 0x3A, 0x53, 1536, 240, 256}};
    }

    /**
     * One-element rows by difficultyLevel. setupSides() points topSpeeds at the chosen row itself.
     */
    private static int[][] topSpeedTable;

    static {
        topSpeedTable = new int[][]{{138}, {122}, {111}, {111}};
    }

    public static final int[] goalViewPoint = new int[2];
    /**
     * Row 1 holds string-table indices for the rotating label in game type 2. menuIndex indexes
     * it, and drawTopBar forces positions 6, 12, 14, 15 and 16 on particular events. Row 0 is
     * empty.
     */
    private static int[][] pageIndices;

    static {
        pageIndices = new int[][]{new int[0], {310, 311, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 312,
            313, 314, 315, 316}};
    }

    private static int maxSteps;
    private static short[] paletteBuffer;
    private static int[] markerColors;

    static {
        // render() tests forwardSpeed < speed * maxSteps. forwardSpeed is the velocity component
        // along the possessor's heading, built from MathUtil.cosine and sine. The test therefore
        // holds when velocity and heading differ by more than angle 12 on that function's scale.
        maxSteps = MathUtil.cosine(12);
        // Two outline/fill pairs for drawBallMarker. It uses entries 0 and 1 normally and 2 and 3
        // on the alternate 8-frame blink.
        markerColors = new int[]{10027008, 16729088, 16750848, 16777028};
    }

    public static final int[] lineColors;

    static {
        // Outline/fill pairs for drawRadarDot. Kinds 0 and 1 both use entries 0 and 1, kind 0 with
        // a plus-shaped outline. Kind 2 uses entries 2 and 3.
        lineColors = new int[]{2245734, 0x0055FF, 0, 0};
    }

    /**
     * Fixed when the class loads. The replay progress bar draws one 1-pixel band per team colour,
     * so its frame is this count plus one high.
     */
    private static int colorBandCount = GameCanvas.teamColors.length;
    private static int[] roundLimits;

    static {
        // setupTiming copies one entry into roundLimit: the entry chosen by flagsData[0], or entry
        // 2 in game type 4.
        roundLimits = new int[]{3, 5, 10};
    }

    /**
     * The replay reads index side+2 as the x of the offside line. It is drawn across the pitch
     * from y +0x2200 to -0x2200.
     */
    public static final int[] offsideLines = new int[4];
    /**
     * Grid column (0-31) per side. The support-cell search in update() measures candidate columns
     * against it.
     */
    public static final int[] offsideColumns = new int[2];
    public static final byte[] introVariants = {0, 2, 1, 2, 3, 0};
    public static final int[][] introCameraPoints;

    static {
        introCameraPoints = new int[][]{{6582, 15784, 10378, 15784, 15500, 11658, 2048, 10240, -2048, 10240, 0, 10240},
            {-6582, 15784, 6582, 15784, 0, 11658, -2048, 10240, 2048, 10240, 0, 10240}};
    }

    public static final int[][] drillConfigs;
    public static final int drillCount;

    static {
        // Twenty drill rows. computeScore() combines entries 2 and 3 into one of four score
        // factors. drawTopBar shows drillIndex+1 over drillCount.
        drillConfigs = new int[][]{{0x17D4, 0, 0, 0}, {6300, 0, 1, 0}, {0x1964, 0, 1, 1}, {0x1964, -4000, 1, 0}, {8000, 2000, 1, 0}, {11000, 8000, 1, 0}, {7000, -1000, 1, 1}, {7000, -5000, 0, 1}, {8000, 0, 1, 1}, {5000, 2000, 0, 1}, {0x17D4, -2000, 1, 1},
            {9000, 5500, 1, 1}, {10000, 7000, 1, 1}, {8000, -6000, 1, 1}, {12000, 6100, 1, 1}, {6500, 4000, 1, 1}, {7500, 5000, 1, 1}, {8000, 6000, 1, 1}, {7500, -4500, 1, 1}, {0x1964, 2000, 1, 1}};
        drillCount = drillConfigs.length;
    }

    public static boolean paused;
    public static boolean timerRunning;
    /**
     * Counted by update() while timerRunning. drawTopBar turns it into match minutes and compares
     * it with timeLimit.
     */
    public static int elapsedTicks;
    public static int timeLimit;
    public static int bonusTicks;
    /**
     * drawTopBar shows elapsedTicks * ticksPerSecond / 18 seconds, so with 30 each tick adds 5/3
     * seconds to the clock.
     */
    public static int ticksPerSecond;
    public static int phase;
    public static boolean mirrored;
    public static UnitSprite[] goalScorers;
    public static byte[] goalInfo;
    public static String statusText;
    public static int frameCounter;
    private static String menuLabel;
    private static int menuTimer;
    private static int menuIndex;
    /**
     * Outputs of projectPoint, read straight after each call. Before moveCamera with applyLead,
     * render() sets them to ±17 and 0, and they then act as a screen-space lead.
     */
    public static int viewX;
    public static int viewY;
    private static int[] hudLayout;
    /**
     * World point the camera aims at. render() converts it into centerX/centerY so that
     * projectPoint maps this point to about screen (88, 110).
     */
    public static int cameraPanX;
    public static int cameraPanY;
    /**
     * Per-frame camera velocity carried between frames. moveCamera limits both how fast it changes
     * (maxAccel) and its length (maxStep).
     */
    private static int smoothX;
    private static int smoothY;
    /**
     * Screen position that projectPoint adds to every projected point. 88,110 is the middle of the
     * 176x220 screen.
     */
    public static int centerX;
    public static int centerY;
    /**
     * Holds the camera still while the possessor moves off its heading. It is cleared when the
     * possessor leaves a central screen box or moves more than 512 units from anchorX/anchorY.
     */
    private static boolean keepCamera;
    private static int anchorX;
    private static int anchorY;
    public static UnitSprite followedUnit;
    /**
     * Two-element world point the camera follows when no active followedUnit exists. setupPenalty
     * sets it to the fixed penalty view.
     */
    public static int[] cameraOverride;
    public static int focusOffsetX;
    public static int focusOffsetY;
    public static int focusSide;
    public static int initialSide;
    public static int ownSide;
    public static int otherSide;
    /**
     * 22 slots: 0-10 for side 0 and 11-21 for side 1, filled by loadAnimations. Loops here rely on
     * this split, both as bases 0 and 11 and as bit positions in 22-bit masks.
     */
    public static UnitSprite[] unitSlots;
    /**
     * Substitution names: incoming names in the first half, outgoing in the second. drawTopBar
     * shows them until hintTimer runs out.
     */
    public static String[] overlayLines;
    public static UnitSprite lastToucher;
    public static UnitSprite possessor;
    public static UnitSprite controlledUnit;
    /**
     * Set to 9 by selectPlayer. autoSelectPlayer counts it down before it may switch again.
     */
    public static int selectCooldown;
    public static byte[] mapData;
    public static int difficultyLevel;
    /**
     * Two references into difficultyTables. setupSides() sets side 0 to row 1 and side 1 to the
     * row for difficultyLevel.
     */
    public static int[][] sideTables;

    static {
        sideTables = new int[2][];
    }

    public static int[] topSpeeds;
    private static int[][] steerLimitRows;

    static {
        steerLimitRows = new int[2][];
    }

    public static UnitSprite spareUnit;
    public static int extraCounter;
    public static int shootoutRound;
    public static Image[][] iconSetA;
    public static byte[] sideBytes;
    public static Image[][] iconSetB;
    public static byte[] tableBytes;
    public static Image[][] iconSetC;
    public static byte[][] rawRows;
    /**
     * Per-frame draw list of [id, world x, world y, world z, screen x, screen y], with queueCount
     * entries in use. Ids 0-3 are scenery and ball, 32+slot a unit.
     */
    private static int[][] drawQueue;
    private static int queueCount;
    /**
     * Static and edited in place. setCornerFlagBounds sets the sizes of rows 0-3, and
     * loadGoalSprites sets the sizes and offsets of rows 4-9, so those values stay for later
     * matches.
     */
    private static short[][] sceneryRows;

    static {
        sceneryRows = new short[][]{{2, -0x3480, -0x2200, 0, 0x24, 0, 0, 0, 0}, {2, -0x3480, 0x2200, 0, 0x24, 0, 0, 0, 0}, {2, 0x3480, 0x2200, 0, 0x24, 0, 0, 0, 0}, {2, 0x3480, -0x2200, 0, 0x24, 0, 0, 0, 0}, {0, -0x3480, 1093, 0, 0x28, 0, 0, 0, 0}, {0, -0x3480, -1093, 0, 0x28, 0, 0, 0, 0}, {0, 0x3480, 1093, 0, 0x24, 0, 0, 0, 0}, {0, 0x3480, -1093, 0, 0x24, 0, 0, 0, 0}, {1, -0x3480, 0, 625, 0x18, 0,
            0, 0, 0}, {1, 0x3480, 0, 625, 0x14, 0, 0, 0, 0}};
    }

    /**
     * True while the goal sprite plays sequence 1. render() advances it until finished, then
     * returns it to sequence 0.
     */
    private static boolean netAnimating;
    public static boolean showPlayerMarker;
    public static boolean showPassTargetMarker;
    private static Image firstTeamFlag;
    private static Image secondTeamFlag;
    private static Image gaugeImage;
    private static Image gaugeFillImage;
    private static Image cornerFlagImage;
    private static Image goalImage;
    private static byte[] pointerBytes;
    public static Image[] ballImages;
    public static byte[] indexBytes;
    private static Image shotMarkImage;
    private static Image shootoutPanelImage;
    private static Image suddenDeathPanelImage;
    public static Image spriteSheet;
    private static ActionQueue goalSprite;
    public static int zCounter;
    /**
     * Fade counter. drawFade draws a fade while it is above 0 and counts it down, then moves 0 to
     * -1 once. At 4 and 5 the screen is fully black; moveCamera snaps and the replay ends at 4, so
     * both changes happen unseen.
     */
    public static int cameraState;
    /**
     * Banner countdown: showBanner sets it to 72 and render() decrements it while not paused.
     */
    public static int countdownTicks;
    private static int hintTimer;
    private static int aimScaleX;
    private static int aimScaleY;
    private static int aimScreenX;
    private static int aimScreenY;
    /**
     * 180 recorded frames. ringWrite is the next slot to write, and ringCount the number of
     * readable frames, capped at 179.
     */
    public static int[][] frameRing;
    private static int cursorIndex;
    public static int ringWrite;
    public static int ringCount;
    /**
     * True while replay playback is stopped. render() then lights the pause icon and leaves
     * cursorIndex where it is.
     */
    private static boolean lastHeld;
    public static boolean replayActive;
    public static boolean recording;
    public static int recordTicks;
    private static int holdTicks;
    private static boolean exitAfterFade;
    /**
     * Per side: [0..2] predicted ball x, y, z at the chosen intercept, [3] the prediction step,
     * [4] the chaser's distance, and [5] 1 when that side is the one going for the ball.
     */
    public static int[][] sideScores;
    /**
     * Per side, the unit chosen by the intercept search in update(), or null.
     */
    public static UnitSprite[] candidates;
    /**
     * Per side, the 11 slot indices ranked by influence value, rank 0 first. It is refreshed every
     * eighth frame.
     */
    public static byte[][] sideQueue;
    /**
     * 32x16 grid, indexed column + row*32. initInfluenceMap sets it up, and it then changes step
     * by step as units and the ball move between cells.
     */
    public static short[] influenceMap;
    /**
     * Units per cell. update() decrements the old cell and increments the new one whenever a
     * unit's cellIndex changes.
     */
    public static byte[] occupancy;
    public static int cellX;
    public static int cellY;
    private static int lastSide;
    /**
     * As updateMarking compares them, rangeMinX..rangeMinY bound the marking box on x and
     * rangeMaxY..rangeMaxX bound it on y.
     */
    private static int rangeMinX;
    private static int rangeMinY;
    private static int rangeMaxX;
    private static int rangeMaxY;
    /**
     * While set, setMarkingRange and lockMarkingRange leave the range as it is.
     */
    private static boolean rangeLocked;
    public static UnitSprite[] passTargets;
    private static int passTargetTimer;
    public static UnitSprite[] supportRunners;
    public static UnitSprite currentFocus;
    /**
     * Grid cell per support slot, or -1 for none. It is kept in step with supportRunners.
     */
    public static int[] targetCells;
    public static UnitSprite[] crossTargets;
    public static int[][] formationLines;
    /**
     * -1 means no state. This class reads currentState and writes nextState before calling
     * GameLogic.updateStateMachine.
     */
    public static int previousState = -1;
    public static int currentState = -1;
    public static int nextState = -1;
    public static int incidentX;
    public static int incidentY;
    public static int restartX;
    public static int restartY;
    public static int gameFlags;
    public static UnitSprite offsideUnit;
    public static UnitSprite incidentUnit;
    public static int pendingTick;
    public static int activeTick;
    public static UnitSprite freeKickTaker;
    public static int startTick;
    public static int challengeTicks;
    public static int drillIndex;
    public static int distancePoints;
    public static int shotDistance;
    public static int anglePoints;
    public static int shotAngle;
    public static int timePoints;
    public static int attemptCount;
    public static int scoreTotal;
    public static int scoreShare;
    public static int scoreAdj;
    public static int scoreBonus;
    public static int scoreSum;
    public static boolean loaded;
    public static int stateTimer;
    public static int subState;
    public static int wallSize;
    public static int introRoute;
    public static int possessionSide;
    public static int holdCount;
    public static int holdTimer;
    public static int fadeStep;
    public static int flashTimer;
    public static int stateTicks;
    public static int tickCounter;
    public static UnitSprite trailingUnit;
    public static UnitSprite aimCar;
    public static UnitSprite lastLeader;
    public static int lockState;
    public static int lockFlag;
    public static int unlockLevel;
    public static boolean takerChanged;

    /**
     * Resets pause, replay, timer and phase, then derives the tick budget from the game type or
     * flagsData[0].
     */
    public static final void setupTiming() {
        paused = false;
        replayActive = false;
        timerRunning = false;
        elapsedTicks = 0;
        phase = 0;
        frameCounter = 10;
        int tickRate;
        // Game type 4 ignores flagsData[0] and uses tick rate 10 with roundLimits entry 2.
        if (GameCanvas.gameType == 4) {
            tickRate = 10;
            roundLimit = roundLimits[2];
        } else {
            switch (GameCanvas.flagsData[0]) {
                case 1:
                    tickRate = 5;
                    break;
                case 2:
                    tickRate = 10;
                    break;
                default:
                    tickRate = 3;
                    break;
            }
            roundLimit = roundLimits[GameCanvas.flagsData[0]];
        }
        // Example: flagsData[0] = 0 gives tick rate 3, ticksPerSecond 30, timeLimit 1620 and
        // bonusTicks 108; flagsData[0] = 1 gives 5, 18, 2700 and 180. In all three settings
        // timeLimit * ticksPerSecond / 18 is 2700 displayed seconds, so the clock ends at 45:00.
        ticksPerSecond = 90 / tickRate;
        timeLimit = tickRate * 540;
        bonusTicks = tickRate * 36;
    }

    public static int roundLimit;

    /**
     * Points per-side references into the static tables by difficulty, with level 3 forced in game
     * type 4. The rows are assigned, not copied, so writing through sideTables or topSpeeds
     * changes the tables for every later match.
     */
    public static final void setupSides() {
        if (GameCanvas.gameType == 4) {
            difficultyLevel = 3;
        } else {
            difficultyLevel = GameCanvas.flagsData[1];
        }
        sideTables[0] = difficultyTables[1];
        sideTables[1] = difficultyTables[difficultyLevel];
        topSpeeds = topSpeedTable[difficultyLevel];
        steerLimitRows[0] = steeringLimits[difficultyLevel];
        steerLimitRows[1] = steeringLimits[1];
    }

    /**
     * Opens "/s", reads 366 bytes into GameCanvas's buffer and lets Steering read both formations.
     * It then releases the resource and nulls the temporary formation arrays. updateKitFlags
     * repeats this sequence for changed sides only.
     */
    public static final void loadKits() {
        GameCanvas.openResource("/s");
        GameCanvas.loadResource(0, 0x16E);
        GameCanvas.loadFormations();
        Steering.loadFormation(0);
        Steering.loadFormation(1);
        GameCanvas.releaseResources();
        GameCanvas.formationPositions = null;
        GameCanvas.formationVariants = null;
        GameCanvas.formationLines = null;
    }

    /**
     * Reads the animation table and map bytes from the resource already open, then builds
     * unitSlots. The first block is big-endian: a group count, then per group a row count, a
     * column count and rows*columns 16-bit values.
     */
    public static final void loadAnimations() {
        GameCanvas.loadResource(0, 866);
        int pos = 0;
        // Each value is two bytes, high byte first. Masking with 255 stops sign extension of the
        // low byte.
        short groupCount = (short) ((GameCanvas.resourceBuffer[pos++] & 255) << 8 | GameCanvas.resourceBuffer[pos++] & 255);
        UnitSprite.actionSteps = new short[groupCount][][];

        for (int group = 0; group < groupCount; group++) {
            short rowCount = (short) ((GameCanvas.resourceBuffer[pos++] & 255) << 8 | GameCanvas.resourceBuffer[pos++] & 255);
            UnitSprite.actionSteps[group] = new short[rowCount][];
            short colCount = (short) ((GameCanvas.resourceBuffer[pos++] & 255) << 8 | GameCanvas.resourceBuffer[pos++] & 255);

            for (int row = 0; row != rowCount; row++) {
                UnitSprite.actionSteps[group][row] = new short[colCount];

                for (int col = 0; col < colCount; col++) {
                    UnitSprite.actionSteps[group][row][col] = (short) ((GameCanvas.resourceBuffer[pos++] & 255) << 8 | GameCanvas.resourceBuffer[pos++] & 255);
                }
            }
        }

        // mapData is copied out of resourceBuffer, which each loadResource call refills.
        GameCanvas.loadResource(866, 0x2F4);
        mapData = new byte[756];
        System.arraycopy(GameCanvas.resourceBuffer, 0, mapData, 0, 756);
        // Example: slots 0-10 take players 0-10, then source jumps to 16, so slots 11-21 take
        // players 16-26. applyLineup uses the same group base of 16 for side 1.
        unitSlots = new UnitSprite[22];
        int slot = 0;
        int source = 0;

        // the source list has five extra entries after the first eleven
        while (slot < 22) {
            if (source == 11) {
                source += 5;
            }

            unitSlots[slot] = GameCanvas.players[source];
            slot++;
            source++;
        }
    }

    public static final void resetMatch(int mode) {
        // Steps by three so the third entry of each counter group keeps its constant.
        for (int i = 0; i < 18; i += 3) {
            counterTable[i] = 0;
            counterTable[i + 1] = 0;
        }

        shootoutRound = 0;
        goalScorers = new UnitSprite[5];
        goalInfo = new byte[10];
        scoreBoard[0] = 0;
        scoreBoard[1] = mode;
        scoreBoard[2] = 0;
        scoreBoard[3] = 0;
        // Both start at 5. In phase 5 they are added to the low bytes of indices 2 and 3 for the
        // banner.
        scoreBoard[4] = 5;
        scoreBoard[5] = 5;
        // Mode 0 also resets the state machine, flags, cooldowns and action state, and picks the
        // starting side.
        if (mode == 0) {
            passTargetTimer = 0;
            selectCooldown = 0;
            previousState = -1;
            currentState = -1;
            nextState = -1;
            gameFlags = 0;
            countdownTicks = 0;
            GameCanvas.bannerTimer = 0;
            UnitSprite.resetActionState();
            // Game type 4 starts with side 1. startTick -1 keeps drawTopBar from updating
            // challengeTicks until startTick is set.
            if (GameCanvas.gameType == 4) {
                initialSide = 1;
                challengeTicks = 0;
                startTick = -1;
            } else {
                initialSide = 0;
            }

            GameLogic.setSides(initialSide, false);
            GameLogic.resetOffside();
            GameCanvas.substitutionCount = 0;
        }
    }

    /**
     * Centres the camera on the world origin with no motion. focusOffsetX and focusOffsetY are the
     * largest per-frame steps render() uses when following followedUnit and cameraOverride.
     */
    public static final void resetCamera() {
        cameraPanX = 0;
        cameraPanY = 0;
        smoothX = 0;
        smoothY = 0;
        centerX = 88;
        centerY = 110;
        followedUnit = null;
        cameraOverride = null;
        keepCamera = false;
        anchorX = 0;
        anchorY = 0;
        focusOffsetX = 142;
        focusOffsetY = 113;
        focusSide = 0;
    }

    /**
     * Chooses the first state for the mode. Game types 2 to 5 each set up units and a state; any
     * other type goes to state 0.
     */
    public static final void startMode() {
        if (GameCanvas.gameType >= 2 && GameCanvas.gameType <= 5) {
            if (GameCanvas.gameType == 2) {
                // Type 2 shows only the first flagsData[8] opponents, loads the label at the
                // current menuIndex and flips the layout at random.
                showOpponents(false, false);
                int textIndex = pageIndices[1][menuIndex];
                menuLabel = GameCanvas.stringTable[textIndex];
                GameLogic.flipLayout(MathUtil.randomBelow(2) == 0);
                nextState = 1;
            } else if (GameCanvas.gameType == 4) {
                showOpponents(true, false);
                GameLogic.flipLayout(false);
                nextState = 1;
            } else if (GameCanvas.gameType == 3) {
                int count = unitSlots.length;

                while (count-- > 0) {
                    unitSlots[count].onPitch = true;
                }

                // freeKickTakerIndex must already hold a slot 0-21.
                freeKickTaker = unitSlots[freeKickTakerIndex];
                nextState = 11;
            } else {
                // Type 5 loads the three shootout images here. releaseImages drops them only under
                // the same spareValue condition that loadImages uses to reload them.
                GameCanvas.openResource("/t");
                shotMarkImage = GameCanvas.loadImage(2954, 101);
                shootoutPanelImage = GameCanvas.loadImage(3055, 123);
                suddenDeathPanelImage = GameCanvas.loadImage(3178, 111);
                GameCanvas.releaseResources();

                int slotCount = unitSlots.length;

                while (slotCount-- > 0) {
                    unitSlots[slotCount].onPitch = true;
                }

                phase = 4;
                nextState = 15;
            }
        } else {
            nextState = 0;
        }
    }

    public static int freeKickTakerIndex;

    /**
     * Runs the state machine once with nextState -1 while every reference is still set, then drops
     * units, images, tables and AI arrays. The static sideTables and steerLimitRows arrays stay
     * and only their rows are cleared, so setupSides can fill them again.
     */
    public static final void release() {
        nextState = -1;
        GameLogic.updateStateMachine();
        Focus.release();
        UnitSprite.clearCaches();
        Pitch.unload(true);
        goalScorers = null;
        goalInfo = null;
        statusText = null;
        frameRing = null;
        hudLayout = null;
        followedUnit = null;
        cameraOverride = null;
        unitSlots = null;
        overlayLines = null;
        lastToucher = null;
        possessor = null;
        controlledUnit = null;
        spareUnit = null;
        mapData = null;
        freeKickTaker = null;
        iconSetA = null;
        sideBytes = null;
        iconSetB = null;
        tableBytes = null;
        iconSetC = null;
        rawRows = null;
        drawQueue = null;
        firstTeamFlag = null;
        secondTeamFlag = null;
        gaugeImage = null;
        gaugeFillImage = null;
        cornerFlagImage = null;
        goalImage = null;
        ballImages = null;
        indexBytes = null;
        shotMarkImage = null;
        shootoutPanelImage = null;
        suddenDeathPanelImage = null;
        goalSprite = null;
        offsideUnit = null;
        incidentUnit = null;
        sideTables[0] = null;
        sideTables[1] = null;
        topSpeeds = null;
        steerLimitRows[0] = null;
        steerLimitRows[1] = null;
        sideScores = null;
        candidates = null;
        sideQueue = null;
        influenceMap = null;
        occupancy = null;
        formationLines = null;
        passTargets = null;
        supportRunners = null;
        targetCells = null;
        crossTargets = null;
        currentFocus = null;
        GameCanvas.players = null;
        loaded = false;
    }

    /**
     * Drops the HUD images and calls Pitch.unload(false) but keeps units and AI state.
     * loadImages(true) loads the same images again.
     */
    public static final void releaseImages() {
        Pitch.unload(false);
        gaugeImage = null;
        gaugeFillImage = null;
        cornerFlagImage = null;
        if (GameCanvas.spareValue == 0x11A) {
            shotMarkImage = null;
            shootoutPanelImage = null;
            suddenDeathPanelImage = null;
        }

    }

    /**
     * One simulation tick. It returns at once during a replay or pause, so no game state advances
     * while either is shown. The order matters: zones come from the ball, the influence map and
     * rankings from positions, then the chase candidates, focus, cross targets, marking, and finally
     * the per-unit update.
     */
    public static final void update() {
        if (replayActive) {
            return;
        }

        if (paused) {
            return;
        }

        if (timerRunning) {
            ++elapsedTicks;
            if (possessor != null) {
                // Counts ticks per side while that side is in possession. counterTable holds
                // groups of three and index 0/1 is the side.
                counterTable[0 + possessor.side]++;
            }
        }

        // Physics runs first, so everything below reads this tick's Focus.focusX and focusY.
        Focus.updatePhysics();
        // Formation lines are rebuilt every tick while someone has the ball, except in states 0,
        // 1, 6, 9 and 10. The possessing side's front line sits 6826 ahead of the ball, capped at
        // 9344 and at least 3520 on its axis, mirrored for side 1. Two more lines follow 5120
        // apart behind it.
        if (possessor != null && (currentState != 0 && currentState != 1 && currentState != 10 && currentState != 6 && currentState != 9)) {
            int side = possessor.side;
            int other = 1 - side;
            int[] sideLine = formationLines[side];
            int[] otherLine = formationLines[other];
            int target;
            if (side == 0) {
                target = Focus.focusX + 6826;
            } else {
                target = Focus.focusX - 6826;
            }

            // Example, side 0 with focusX 0: target 6826 passes both limits, so the lines are
            // 6826, 1706 and -3414. At focusX 5000 the target 11826 is capped to 9344.
            int line = clampOpposite(side, limitForward(side, target, 9344), 3520);
            sideLine[2] = line;
            if (side == 0) {
                sideLine[1] = line - 5120;
                sideLine[0] = line - 10240;
            } else {
                sideLine[1] = line + 5120;
                sideLine[0] = line + 10240;
            }

            int otherBase = clampOpposite(other, limitForward(other, sideLine[2], sideTables[other][5]), -9344);
            otherLine[0] = otherBase;
            if (other == 0) {
                otherLine[1] = otherBase + 3840;
                otherLine[2] = otherBase + 7680;
            } else {
                otherLine[1] = otherBase - 3840;
                otherLine[2] = otherBase - 7680;
            }

            // Half the band height: a formation-based width minus parts of the ball's |y| and |x|,
            // never below 5802. The band then slides to stay within y ±6656. Example: halfWidth
            // 5802 and focusY 2000 give 7802 ≥ 6656, so top is 6656 and bottom is -4948.
            int halfWidth = -(UnitSprite.formationBounds[side][3] << 8) - MathUtil.absValue(Focus.focusY >> 1) - MathUtil.absValue(Focus.focusX >> 3);
            if (halfWidth < 5802) {
                halfWidth = 5802;
            }

            int top;
            int bottom;
            if (Focus.focusY + halfWidth >= 6656) {
                top = 6656;
                bottom = 6656 - (halfWidth << 1);
            } else if (Focus.focusY - halfWidth <= -6656) {
                bottom = -6656;
                top = -6656 + (halfWidth << 1);
            } else {
                bottom = Focus.focusY - halfWidth;
                top = Focus.focusY + halfWidth;
            }

            // Every call passes the smaller-x line first. Side 0 lines grow with index and side 1
            // lines shrink, so the arguments are swapped to match.
            if (side == 0) {
                Steering.placeFormation(side, sideLine[0], sideLine[2], bottom, top);
                Steering.placeFormation(other, otherLine[2], otherLine[0], bottom, top);
            } else {
                Steering.placeFormation(side, sideLine[2], sideLine[0], bottom, top);
                Steering.placeFormation(other, otherLine[0], otherLine[2], bottom, top);
            }
        }

        // The influence map, occupancy and rankings are updated only every eighth frame. The
        // bookkeeping relies on cellIndex holding exactly the last cell added, so these steps
        // must stay paired.
        if ((GameCanvas.frameCounter & 7) == 0) {
            int count = unitSlots.length;

            while (count-- > 0) {
                UnitSprite unit = unitSlots[count];
                int tile;
                // Inactive units count as off the grid (-1), so their influence and occupancy are
                // removed while they are out of play.
                if (unit.inactive) {
                    tile = -1;
                } else {
                    tile = cellAt(unit.posX, unit.posY);
                }

                // Only a change of cell touches the map: the unit's weight leaves its old cell and
                // is added to the new one. Side 0 adds positive and side 1 negative values, each
                // spilling half into neighbours through addInfluence. Status-bit-1 units weigh 16,
                // others 3.
                if (tile != unit.cellIndex) {
                    int weight;
                    if ((unit.status & 1) != 0) {
                        weight = 16;
                    } else {
                        weight = 3;
                    }

                    if (unit.side == 0) {
                        addInfluence(unit.cellIndex, (short) (-weight));
                        addInfluence(tile, (short) weight);
                    } else {
                        addInfluence(unit.cellIndex, (short) weight);
                        addInfluence(tile, (short) (-weight));
                    }

                    // -1 is skipped on both sides, so entering or leaving the grid changes
                    // occupancy only once.
                    if (unit.cellIndex != -1) {
                        --occupancy[unit.cellIndex];
                    }

                    if (tile != -1) {
                        ++occupancy[tile];
                    }

                    unit.cellIndex = tile;
                }
            }

            int ballCell;
            // The ball moves its ±32 the same way through addBallInfluence, and Focus.focusCell
            // records the cell it was last added to.
            if ((ballCell = cellAt(Focus.focusX, Focus.focusY)) != Focus.focusCell) {
                addBallInfluence(Focus.focusCell, (short) (-32));
                addBallInfluence(ballCell, (short) 32);
                Focus.focusCell = ballCell;
            }

            // rank each side's players by the weight of the cell they stand on
            int usedMask = 0;
            short[] bestValues = new short[2];
            int[] bestIndices = new int[2];

            // Eleven rounds. In each round every unused slot is scanned backward and the best
            // remaining unit of each side is taken. Side 0 prefers the highest value and keeps the
            // first of equal values met. Side 1 prefers the lowest and lets a later equal value
            // replace the earlier one.
            for (int rank = 0; rank < 11; ++rank) {
                bestIndices[0] = -1;
                bestIndices[1] = -1;

                int index = unitSlots.length;
                while (index-- > 0) {
                    if ((usedMask & 1 << index) == 0) {
                        int side = unitSlots[index].side;
                        int tile;
                        short value;
                        // Units off the grid get the worst value for their side, so they rank
                        // last.
                        if ((tile = unitSlots[index].cellIndex) != -1) {
                            value = influenceMap[tile];
                        } else if (side == 0) {
                            value = -32767;
                        } else {
                            value = 32767;
                        }

                        if (bestIndices[side] != -1 && !((value > bestValues[side]) ^ (side == 1))) {
                            continue;
                        }

                        bestValues[side] = value;
                        bestIndices[side] = index;
                    }
                }

                sideQueue[0][rank] = (byte) bestIndices[0];
                sideQueue[1][rank] = (byte) bestIndices[1];
                // usedMask bits 0-21 stand for slots. Each round marks the two slots it picked so
                // later rounds skip them.
                usedMask |= 1 << bestIndices[0] | 1 << bestIndices[1];
            }
        }

        // On odd frames the intercept search runs in states 2 and 6. In other states ownSide is
        // simply flagged as the side going for the ball.
        if ((GameCanvas.frameCounter & 1) == 1) {
            candidates[0] = null;
            candidates[1] = null;
            if (currentState == 2 || currentState == 6) {
                int[] scoreA = sideScores[0];
                int[] scoreB = sideScores[1];
                scoreA[3] = 0x7F_FFFF;
                scoreB[3] = 0x7F_FFFF;
                scoreA[4] = 0x7F_FFFF;
                scoreB[4] = 0x7F_FFFF;
                // Reach grows with each two-step iteration: field players from 240 by 166,
                // status-bit-1 units by twice sideTables[0][13]. setupSides makes that row 1,
                // whose entry is 50. So the reaches are 406 and 340 at step 2, and 1900 and 1240
                // at step 20.
                int step = 0;
                int fieldReach = 240;
                int keeperReach = 240;
                int keeperGrowth = sideTables[0][13] << 1;
                int skipMask = 0;

                // Inactive units are left out from the start through their skipMask bits.
                int index = unitSlots.length;
                while (index-- > 0) {
                    if (unitSlots[index].inactive) {
                        skipMask |= 1 << index;
                    }
                }

                // follow the predicted ball path until each side has a player who can reach it
                while (candidates[0] == null || candidates[1] == null) {
                    step += 2;
                    // A non-zero result from Focus.predict ends the search, leaving the candidates
                    // found so far.
                    if (Focus.predict(step) != 0) {
                        break;
                    }

                    fieldReach += 166;
                    keeperReach += keeperGrowth;
                    int ballX = Focus.predictedX;
                    int ballY = Focus.predictedY;
                    int ballZ = Focus.predictedZ;

                    int slot = unitSlots.length;
                    while (slot-- > 0) {
                        if ((skipMask & 1 << slot) != 0) {
                            continue;
                        }

                        UnitSprite unit = unitSlots[slot];
                        int reach;

                        // Ball height bands. Up to z 481 everyone uses full reach. Field players
                        // lose 249 up to 552 and skip higher balls. Status-bit-1 units lose six
                        // times entry 13 up to 713 and skip higher balls.
                        if ((unit.status & 1) == 0) {
                            if (ballZ <= 481) {
                                reach = fieldReach;
                            } else {
                                if (ballZ > 552) {
                                    continue;
                                }

                                reach = fieldReach - 249;
                            }
                        } else if (ballZ <= 481) {
                            reach = keeperReach;
                        } else {
                            if (ballZ > 713) {
                                continue;
                            }

                            reach = keeperReach - 6 * sideTables[0][13];
                        }

                        int side = unit.side;
                        int[] score = sideScores[side];
                        int dist;
                        // Out of reach: nothing is recorded before step 20, the last iteration.
                        // There the closest such unit can still become the candidate.
                        if ((dist = MathUtil.distance(unit.posX - ballX, unit.posY - ballY)) > reach) {
                            if (step >= 20 && dist < score[4]) {
                                candidates[side] = unit;
                                score[3] = step;
                                score[4] = dist;
                                score[0] = ballX;
                                score[1] = ballY;
                                score[2] = ballZ;
                            }
                            continue;
                        }

                        // In reach but not closer than the side's best so far: if it is already
                        // that side's candidate, it is left out of later steps.
                        if (dist >= score[4]) {
                            if (candidates[side] == unit) {
                                skipMask |= 1 << slot;
                            }
                            continue;
                        }

                        // A closer unit in reach takes over. Once the other side also has a
                        // candidate the scan of this step stops, and the outer loop then ends
                        // because both are set.
                        candidates[side] = unit;
                        score[3] = step;
                        score[4] = dist;
                        score[0] = ballX;
                        score[1] = ballY;
                        score[2] = ballZ;
                        if (candidates[1 - side] != null) {
                            break;
                        }
                    }

                    if (step >= 20) {
                        break;
                    }
                }

                // The chasing side is the possessor's, or ownSide when the ball is free. It is
                // flagged in entry 5 only if its intercept step is no later than the opponent's,
                // and GameLogic.setSides is told; the opposing flag is cleared either way. A side
                // without a candidate keeps step 0x7FFFFF, so it wins only a tie with another such
                // side.
                int chasingSide;
                int[] own;
                int[] opposing;
                if (possessor != null) {
                    chasingSide = possessor.side;
                    own = sideScores[chasingSide];
                    opposing = sideScores[1 - possessor.side];
                } else {
                    chasingSide = ownSide;
                    own = sideScores[chasingSide];
                    opposing = sideScores[otherSide];
                }
                if (own[3] <= opposing[3]) {
                    own[5] = 1;
                    GameLogic.setSides(chasingSide, false);
                } else {
                    own[5] = 0;
                }

                opposing[5] = 0;
            } else {
                sideScores[ownSide][5] = 1;
                sideScores[otherSide][5] = 0;
            }
        }

        // Recomputes each side's pass target every 18 ticks, or sooner when the current target no
        // longer fits. For the human side the target is kept only while aimKick on it returns 0
        // or 3.
        if (possessor != null && sideScores[possessor.side][5] != 0) {
            // The human branch needs side 0 in possession and a controlled unit. The computer
            // branch picks again when its timer expires or when its target is null or the
            // possessor itself.
            if (controlledUnit != null && possessor.side == 0) {
                int result;
                if (passTargetTimer != 0 && passTargets[0] != null && passTargets[0] != controlledUnit
                        && ((result = controlledUnit.autopilot.aimKick(passTargets[0].leadX, passTargets[0].leadY, 0, 0, 0x163, true)) == 0 || result == 3)) {
                    --passTargetTimer;
                } else {
                    // A fresh pick restarts the 18-tick hold.
                    passTargets[0] = controlledUnit.autopilot.findPassTarget(0, 355, false, true);
                    passTargetTimer = 18;
                }
            } else if (passTargetTimer != 0 && passTargets[possessor.side] != null && passTargets[possessor.side] != possessor) {
                --passTargetTimer;
            } else {
                passTargets[possessor.side] = possessor.autopilot.findPassTarget(0x44C, 355, true, false);
                passTargetTimer = 18;
            }
        } else {
            passTargets[0] = null;
            passTargets[1] = null;
            passTargetTimer = 0;
        }

        // Cross targets use this tick's candidates and the ranking from the last eighth frame.
        updateCrossTarget(0);
        updateCrossTarget(1);
        // Every eighth frame the focus player gets up to two support runners, each with a target
        // cell.
        if ((GameCanvas.frameCounter & 7) == 0) {
            int previousSide;
            if (currentFocus != null) {
                previousSide = currentFocus.side;
            } else {
                previousSide = -1;
            }

            // The focus is the chase candidate of the flagged side, or the possessor when neither
            // side is flagged. The block below needs a focus that is not status bit 1, outside
            // state 1.
            if (sideScores[0][5] == 1) {
                currentFocus = candidates[0];
            } else if (sideScores[1][5] == 1) {
                currentFocus = candidates[1];
            } else {
                currentFocus = possessor;
            }

            // A change of focus side clears both stored cells, since they were chosen around the
            // other side's focus.
            if (currentFocus != null && currentState != 1 && (currentFocus.status & 1) == 0) {
                if (currentFocus != null && previousSide != currentFocus.side) {
                    targetCells[0] = -1;
                    targetCells[1] = -1;
                }

                // Mask 579 contains 512, so the possessor is left out, and 1, so status-bit-1
                // units are too. The block then needs both runners present.
                if ((supportRunners = findNearestUnits(currentFocus.side, 2, 579, true, true))[1] != null && supportRunners[0] != null) {
                    // Swaps the threats by formationOffsets so slot 0 ends up with the one whose key is
                    // larger.
                    if (UnitSprite.formationOffsets[(currentFocus.slotOffset + supportRunners[0].typeIndex << 1) + 1] < UnitSprite.formationOffsets[(currentFocus.slotOffset + supportRunners[1].typeIndex << 1) + 1]) {
                        UnitSprite swap = supportRunners[0];
                        supportRunners[0] = supportRunners[1];
                        supportRunners[1] = swap;
                    }

                    // A wide, advanced focus (|y| above 5161 and beyond x 3072 for side 0, or
                    // below -3072 for side 1) switches to the corner search below. The code after
                    // this only checks whether flank is -1.
                    int flank;
                    if (currentFocus.posY > 5161 && (currentFocus.side == 0 && currentFocus.posX > 3072 || currentFocus.side == 1 && currentFocus.posX < -3072)) {
                        flank = 0;
                    } else if (currentFocus.posY < -5161 && (currentFocus.side == 0 && currentFocus.posX > 3072 || currentFocus.side == 1 && currentFocus.posX < -3072)) {
                        flank = 1;
                    } else {
                        flank = -1;
                    }

                    int threat = 2;
                    while (threat-- > 0) {
                        // A runner that is already the pass target keeps its previous cell, and
                        // the search runs only for the other one.
                        if (supportRunners[threat] != passTargets[currentFocus.side]) {
                            if (flank == -1) {
                                int slot = threat;
                                int side = currentFocus.side;
                                int tile = currentFocus.cellIndex;
                                // Cell indices are column + row*32, so the column is the low five
                                // bits and the row the rest.
                                int column = tile & 31;
                                int row = tile >> 5;
                                // forward flips dx for side 1 and lateral flips dy for slot 1, so
                                // the two runners search mirror-image rows.
                                int forward = side == 0 ? 1 : -1;
                                int lateral = slot == 0 ? 1 : -1;
                                int offsideColumn = offsideColumns[side];
                                int length = leftOffsets.length;

                                while (true) {
                                    if (length < 2) {
                                        break;
                                    }

                                    int dy;
                                    int dx;
                                    int base;
                                    // When the focus column is within 3 of offsideColumn, or the threat
                                    // has status bit 16, the tables are taken relative to offsideColumn
                                    // column in the same row.
                                    if (column + 3 > offsideColumn && side == 0 || column - 3 < offsideColumn && side == 1 || (supportRunners[slot].status & 16) != 0) {
                                        dy = lateral * rightOffsets[--length];
                                        dx = forward * rightOffsets[--length];
                                        base = (tile & ~31) + offsideColumn;
                                    } else {
                                        dy = lateral * leftOffsets[--length];
                                        dx = forward * leftOffsets[--length];
                                        base = tile;
                                    }

                                    int cell;
                                    // 32..479 keeps the cell out of rows 0 and 15, and the row
                                    // check rejects a dx that wrapped into another row. The XOR
                                    // accepts an empty cell that is not the runner's own, or the
                                    // runner's own cell while it is occupied, so a runner may stay
                                    // where it stands.
                                    if ((cell = base + dx + (dy << 5)) >= 32 && cell <= 479 && (cell >> 5) == row + dy
                                            && ((occupancy[cell] == 0) ^ (cell == supportRunners[slot].cellIndex))) {
                                        int cellColumn = cell & 31;
                                        cellCenter(cell);
                                        // Only cells on the forward side of offsideColumn are taken,
                                        // and only if the path is clear and isPathClear(1024) succeeds.
                                        if (cellColumn != offsideColumn && ((cellColumn < offsideColumn) ^ (side != 0))
                                                && currentFocus.autopilot.aimKick(cellX, cellY, 0, 0, 0x163, false) == 0 && currentFocus.autopilot.isPathClear(1024)) {
                                            targetCells[slot] = cell;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // Corner search: base cell 185 (row 5, column 25) for side 0 or
                                // 163 (row 5, column 3) for side 1, plus 96 (three rows) for slot
                                // 1. It scans 3 rows by 4 columns from the base.
                                int slot = threat;
                                int corner = currentFocus.side == 0 ? 185 : 163;
                                if (slot != 0) {
                                    corner += 96;
                                }

                                // The break leaves only the column loop, so each later row may
                                // still replace the choice. It does so with an empty cell whose
                                // value is better for the focus side: higher for side 0, lower for
                                // side 1.
                                for (int row = 0; 3 != row; ++row) {
                                    for (int column = 0; 4 != column; ++column) {
                                        int cell = corner + column + (row << 5);
                                        int current = targetCells[slot];
                                        if (occupancy[cell] == 0 && (current == -1 || influenceMap[cell] != influenceMap[current] && ((influenceMap[cell] > influenceMap[current]) ^ (currentFocus.side != 0)))) {
                                            targetCells[slot] = cell;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // A runner without a cell is dropped, which keeps supportRunners and
                        // targetCells in step.
                        if (targetCells[threat] == -1) {
                            supportRunners[threat] = null;
                        }
                    }
                }
            } else {
                supportRunners[0] = null;
                supportRunners[1] = null;
                targetCells[0] = -1;
                targetCells[1] = -1;
            }
        }

        // Marking is refreshed after the focus and cross targets, using this tick's candidates and
        // formation lines.
        updateMarking(false);
        Focus.updateState();
        GameLogic.updateStateMachine();
        // In game type 4, passing 5400 challenge ticks ends the run with flag 8192.
        if (GameCanvas.gameType == 4 && challengeTicks > 5400 && currentState != 4) {
            // At the 18 ticks per second that formatChallengeTime assumes, 5400 ticks is
            // 05'00''00.
            gameFlags = 8192;
            nextState = 3;
        }

        // Collision avoidance comes before the units advance, and the units advance last, once
        // every target for this tick is set.
        Steering.avoidCollisions();
        int count = unitSlots.length;

        while (count-- > 0) {
            unitSlots[count].advanceState();
        }
    }

    /**
     * Holds 28 entries of six ints. render() refills it from index 0 each frame.
     */
    public static final void initDrawQueue() {
        drawQueue = new int[28][6];
        netAnimating = false;
        cameraState = 0;
    }

    /**
     * Both flags are cut from the small flag sheet once. The sheet is then nulled so the collector
     * can free it.
     */
    public static final void createTeamIcons() {
        firstTeamFlag = GameCanvas.createFlag(GameCanvas.imageSmallFlagSheet, GameCanvas.teamSlots[0][1], 10, 7, 5);
        secondTeamFlag = GameCanvas.createFlag(GameCanvas.imageSmallFlagSheet, GameCanvas.teamSlots[1][1], 10, 7, 5);
        GameCanvas.imageSmallFlagSheet = null;
        GameCanvas.collectGarbage();
    }

    /**
     * full=true loads the HUD images, the shootout images under the spareValue condition, and a
     * new Pitch. full=false loads the HUD images plus ball frames and indexBytes instead.
     */
    public static final void loadImages(boolean full) {
        GameCanvas.openResource("/t");
        gaugeImage = GameCanvas.loadImage(0, 89);
        gaugeFillImage = GameCanvas.loadImage(89, 89);
        cornerFlagImage = GameCanvas.loadImage(178, 137);
        if (full) {
            if (GameCanvas.spareValue == 0x11A) {
                shotMarkImage = GameCanvas.loadImage(2954, 101);
                shootoutPanelImage = GameCanvas.loadImage(3055, 123);
                suddenDeathPanelImage = GameCanvas.loadImage(3178, 111);
            }
        } else {
            ballImages = readImages(2465, 481);
            indexBytes = GameCanvas.readResource(2946, 8);
        }

        GameCanvas.releaseResources();
        if (full) {
            new Pitch();
        }

    }

    /**
     * Fills fixed screen positions for HUD items, mostly as x,y pairs. The clock column is placed
     * so that colon, two digits and a 5-pixel margin end at x 58.
     */
    public static final void initHudLayout() {
        hudLayout = new int[46];
        hudLayout[0] = 14;
        hudLayout[1] = 10;
        int rowY = 58 - GameCanvas.glyphWidth(':') - GameCanvas.stringWidth("00") - 5;
        hudLayout[2] = rowY;
        hudLayout[3] = 10;
        hudLayout[4] = rowY;
        hudLayout[5] = 10;
        hudLayout[6] = rowY + GameCanvas.glyphWidth(':');
        hudLayout[7] = 10;
        // The score dash sits at 176 - (58 + dash width)/2. With a 4-pixel dash that is 145, and
        // the two scores sit at 144 and 150, one pixel either side.
        int scoreX = 176 - (58 + GameCanvas.glyphWidth('-') >> 1);
        hudLayout[8] = scoreX;
        hudLayout[9] = 10;
        hudLayout[10] = scoreX - 1;
        hudLayout[11] = 10;
        hudLayout[12] = scoreX + GameCanvas.glyphWidth('-') + 1;
        hudLayout[13] = 10;
        hudLayout[14] = 123;
        hudLayout[15] = 10;
        hudLayout[16] = 171;
        hudLayout[17] = 10;
        hudLayout[18] = 5;
        hudLayout[19] = 194;
        hudLayout[20] = 47;
        hudLayout[21] = 5;
        hudLayout[22] = 203;
        hudLayout[23] = hudLayout[21] + 2;
        hudLayout[24] = 209;
        hudLayout[25] = hudLayout[21] + 74 - 9;
        hudLayout[26] = 203 + (12 - GameCanvas.fontLineHeight >> 1);
        hudLayout[27] = 166;
        hudLayout[28] = 90;
        hudLayout[29] = 198;
        hudLayout[30] = 185;
        hudLayout[31] = 191;
        hudLayout[32] = 178;
        hudLayout[33] = 166;
        hudLayout[34] = 138;
        hudLayout[35] = 198;
        hudLayout[36] = 185;
        hudLayout[37] = 191;
        hudLayout[38] = 178;
        hudLayout[39] = 139;
        hudLayout[40] = 175;
        // 16.16 factors for toRadar: they map x ±13440 and y ±8704 to about ±31 and ±22 pixels
        // around the radar centre at hudLayout[39], hudLayout[40].
        aimScaleX = 151;
        aimScaleY = 165;
        hudLayout[41] = 5;
        hudLayout[42] = 171;
        hudLayout[43] = 171;
        hudLayout[44] = 5;
        hudLayout[45] = 10;
    }

    /**
     * Corner flags are scenery rows 0-3 (id 2). render() uses these sizes only for culling.
     */
    public static final void setCornerFlagBounds() {
        for (int i = 0; i < 4; ++i) {
            sceneryRows[i][7] = 9;
            sceneryRows[i][8] = 21;
        }

    }

    public static final void setPlayerPhysics() {
        UnitSprite.nearLimit = 6852;
        UnitSprite.farLimit = 9347;
        UnitSprite.offsetA = 16384;
        UnitSprite.offsetB = 66;
    }

    /**
     * Culls against the play area, x 0-176 and y 20-200 between the HUD bars. The point is first
     * moved by its anchor flags, read like MIDP Graphics anchors: 8 right, 1 horizontal centre, 32
     * bottom, 2 vertical centre. The entry keeps the unmoved projected point.
     */
    private static boolean queueDraw(int id, int x, int y, int z, int flags, int w, int h) {
        projectPoint(x, y, z, mirrored);
        int screenX = viewX;
        if ((flags & 0x08) != 0) {
            screenX -= w;
        } else if ((flags & 0x01) != 0) {
            screenX -= w >> 1;
        }
        if (screenX >= 176 || screenX + w < 0) {
            return false;
        }
        int screenY = viewY;
        if ((flags & 0x20) != 0) {
            screenY -= h;
        } else if ((flags & 0x02) != 0) {
            screenY -= h >> 1;
        }
        if (screenY >= 200 || screenY + h < 20) {
            return false;
        }
        int[] entry = drawQueue[queueCount];
        entry[0] = id;
        entry[1] = x;
        entry[2] = y;
        entry[3] = z;
        entry[4] = viewX;
        entry[5] = viewY;
        queueCount++;
        return true;
    }

    /**
     * Perspective projection. Depth sy = y*209/256 sets scale = 107588608/(sy + 38101). Height
     * comes from sz = y*148/256 and z*3672, both over 65536. Example: y 0 gives scale 2823, so x
     * 1000 lands 43 pixels right of centerX. y 8704 gives sy 7106 and scale 2379, so farther
     * points shrink and rise on screen.
     */
    public static final void projectPoint(int x, int y, int z, boolean flip) {
        if (flip) {
            x = -x;
        }
        final int sy = (y * 209) >> 8;
        final int sz = (y * 148) >> 8;
        final int scale = 107588608 / (sy - -38101);
        viewX = centerX + ((scale * x) >> 16);
        viewY = centerY - ((scale * sz + z * 3672) >> 16);
    }

    /**
     * Starts goal sprite sequence 1; render() advances it and resets it when it finishes.
     */
    public static final void startNetAnimation() {
        netAnimating = true;
        goalSprite.setSequence(1, 0);
    }

    /**
     * Moves cameraPanX/Y toward (x, y). With applyLead the target is shifted by viewX/viewY
     * converted to world units. Callers set viewY to 0, which adds nothing to y, and viewX to ±17,
     * which at y 0 adds 17*9753856/420268 = 394 to x. Clamping keeps y within -7936..6912 and x
     * within ±12928.
     */
    private static void moveCamera(int x, int y, int maxStep, int maxAccel, boolean applyLead, boolean clamp) {
        if (applyLead) {
            y += (viewY * -38101 << 8) / (viewY * 209 + 62199664 >> 8);
        }

        if (clamp) {
            if (y <= -7936) {
                y = -7936;
            } else if (y >= 6912) {
                y = 6912;
            }
        }

        if (applyLead) {
            x += viewX * (y * 209 - -9753856) / 420268;
        }

        if (clamp) {
            if (x < -12928) {
                x = -12928;
            } else if (x > 12928) {
                x = 12928;
            }
        }

        // At cameraState 4, a fully black frame in drawFade, the camera jumps and loses its
        // velocity, so cuts happen unseen.
        if (4 == cameraState) {
            cameraPanX = x;
            cameraPanY = y;
            smoothX = 0;
            smoothY = 0;
            return;
        }

        // Two limits. The change in the per-frame step is capped at maxAccel, then the step itself
        // at maxStep. Example from rest with the target 1000 ahead and maxAccel 46: scaleF =
        // 46*256/1000 = 11, so this frame's step is 1000*11 >> 8 = 42.
        int deltaX = x - cameraPanX;
        int deltaY = y - cameraPanY;
        int accelX = deltaX - smoothX;
        int accelY = deltaY - smoothY;
        int limitedDist;
        if ((limitedDist = MathUtil.distance(accelX, accelY)) > maxAccel) {
            final int scaleF = (maxAccel << 8) / limitedDist;
            final int scaledX = (accelX * scaleF) >> 8;
            final int scaledY = (accelY * scaleF) >> 8;
            deltaX = smoothX + scaledX;
            deltaY = smoothY + scaledY;
        }

        if ((limitedDist = MathUtil.distance(deltaX, deltaY)) > maxStep) {
            smoothX = deltaX * maxStep / limitedDist;
            smoothY = deltaY * maxStep / limitedDist;
        } else {
            smoothX = deltaX;
            smoothY = deltaY;
        }

        cameraPanX += smoothX;
        cameraPanY += smoothY;
    }

    /**
     * Draws the top HUD strip. Shootout phases 4 and 5 get only the empty bar. Game type 2 shows
     * the rotating label; other types show score, clock or drill text, each half redrawn only
     * while its GameCanvas.dirtyFlags bits are set.
     */
    private static void drawTopBar() {
        if (phase != 4 && phase != 5) {
            int index;
            int drawWidth;
            if (GameCanvas.gameType == 2) {
                if (GameCanvas.flagsData[7] == 0) {
                    index = menuIndex;
                    // A state change picks a fixed label for states 6, 9, 10 and 14. Otherwise the
                    // label moves on after 78 frames, jumping to position 6 when side 0 has a
                    // cross target and wrapping to 0 after the last.
                    if (currentState != nextState) {
                        switch (nextState) {
                            case 6:
                                menuIndex = 15;
                                break;
                            case 9:
                                menuIndex = 12;
                                break;
                            case 10:
                                menuIndex = 14;
                                break;
                            case 14:
                                menuIndex = 16;
                                break;
                            default:
                                break;
                        }
                    } else if (menuTimer > 78) {
                        if (crossTargets[0] != null && index != 6) {
                            menuIndex = 6;
                        } else if (menuIndex >= pageIndices[1].length - 1) {
                            menuIndex = 0;
                        } else {
                            ++menuIndex;
                        }
                    }

                    // A new label restarts menuTimer and reloads its text. The text shows only
                    // during its first 72 frames, leaving a short gap before the next.
                    if (index != menuIndex) {
                        menuTimer = 0;
                        int textIndex = pageIndices[1][menuIndex];
                        menuLabel = GameCanvas.stringTable[textIndex];
                    } else if (!paused) {
                        ++menuTimer;
                    }

                    drawWidth = GameCanvas.textHeight(menuLabel) + 10;
                    GameCanvas.graphics.setColor(1127219);
                    GameCanvas.graphics.fillRect(0, 0, 176, drawWidth);
                    if (menuTimer < 72) {
                        GameCanvas.drawWrappedText(menuLabel, '|', 88, drawWidth >> 1, 3, -1);
                    }
                } else {
                    GameCanvas.graphics.setColor(6710886);
                    GameCanvas.graphics.fillRect(0, 0, 176, 20);
                    GameCanvas.graphics.setColor(3359812);
                    GameCanvas.graphics.fillRect(0, 18, 176, 2);
                }

            } else {
                if (GameCanvas.gameType != 3) {
                    if ((GameCanvas.dirtyFlags & 70) != 0) {
                        GameCanvas.graphics.setColor(6710886);
                        GameCanvas.graphics.fillRect(88, 0, 88, 20);
                        GameCanvas.graphics.setColor(3359812);
                        GameCanvas.graphics.fillRect(88, 18, 88, 2);
                        GameCanvas.drawText(String.valueOf(scoreBoard[0]), hudLayout[10], hudLayout[11], 10);
                        GameCanvas.drawText("-", hudLayout[8], hudLayout[9], 6);
                        GameCanvas.drawText(String.valueOf(scoreBoard[1]), hudLayout[12], hudLayout[13], 6);
                        GameCanvas.graphics.drawImage(firstTeamFlag, hudLayout[14], hudLayout[15], 6);
                        GameCanvas.graphics.drawImage(secondTeamFlag, hudLayout[16], hudLayout[17], 10);
                    }
                } else if ((GameCanvas.dirtyFlags & 22) != 0) {
                    GameCanvas.graphics.setColor(6710886);
                    GameCanvas.graphics.fillRect(88, 0, 88, 20);
                    GameCanvas.graphics.setColor(3359812);
                    GameCanvas.graphics.fillRect(88, 18, 88, 2);
                    String statusLabel;
                    // Alternates every 18 ticks between the drill number over drillCount and the
                    // attempt count.
                    if (elapsedTicks % 36 < 18) {
                        statusLabel = new StringBuffer().append(GameCanvas.stringTable[12]).append(' ').append(Integer.toString(drillIndex + 1)).append('/').append(Integer.toString(drillCount)).toString();
                    } else {
                        statusLabel = new StringBuffer().append(GameCanvas.stringTable[34]).append(' ').append(Integer.toString(attemptCount)).toString();
                    }

                    GameCanvas.drawText(statusLabel, hudLayout[43], hudLayout[45], 10);
                }

                // Substitution overlay: the first half of overlayLines above the divider, the
                // second half below, with two spriteSheet marks between. hintTimer hides it after
                // 54 unpaused frames.
                if (overlayLines != null && !paused) {
                    index = overlayLines.length >> 1;
                    GameCanvas.graphics.setColor(13426090);
                    GameCanvas.graphics.fillRect(5, 22, 86, 4 + index * (GameCanvas.fontLineHeight + 4));
                    drawWidth = 26;

                    int rowY;
                    for (rowY = 0; rowY < index; ++rowY) {
                        GameCanvas.drawText(overlayLines[rowY], 20, drawWidth, 20);
                        drawWidth += GameCanvas.fontLineHeight + 4;
                    }

                    GameCanvas.graphics.setColor(1127219);
                    GameCanvas.graphics.fillRect(5, drawWidth, 86, 4 + index * (GameCanvas.fontLineHeight + 4));
                    GameCanvas.graphics.drawImage(firstTeamFlag, 17, drawWidth, 10);
                    GameCanvas.graphics.drawRegion(spriteSheet, 0, 0, 8, 5, 1, 81, drawWidth - 4, 36);
                    rowY = drawWidth + 4;
                    GameCanvas.graphics.drawRegion(spriteSheet, 0, 15, 8, 5, 0, 81, rowY, 20);

                    for (drawWidth = 0; drawWidth < index; ++drawWidth) {
                        GameCanvas.drawText(overlayLines[index + drawWidth], 20, rowY, 20);
                        rowY += GameCanvas.fontLineHeight + 4;
                    }

                    if (!paused) {
                        --hintTimer;
                        if (0 == hintTimer) {
                            overlayLines = null;
                        }
                    }
                }

                if ((GameCanvas.dirtyFlags & 22) != 0) {
                    GameCanvas.graphics.setColor(6710886);
                    GameCanvas.graphics.fillRect(0, 0, 88, 20);
                    GameCanvas.graphics.setColor(3359812);
                    GameCanvas.graphics.fillRect(0, 18, 88, 2);
                    if (GameCanvas.gameType != 4 && GameCanvas.gameType != 3) {
                        if (elapsedTicks < timeLimit) {
                            switch (phase) {
                                case 0:
                                    drawWidth = 297;
                                    break;
                                case 1:
                                    drawWidth = 298;
                                    break;
                                case 2:
                                    drawWidth = 295;
                                    break;
                                default:
                                    drawWidth = 296;
                            }

                            GameCanvas.drawText(GameCanvas.stringTable[drawWidth], hudLayout[0], hudLayout[1], 3);
                            // Example: ticksPerSecond 18 and elapsedTicks 900 give 900 seconds,
                            // shown as 15:00. At timeLimit and after, a fixed string replaces the
                            // clock.
                            int seconds = elapsedTicks * ticksPerSecond / 18;
                            int minutes = seconds / 60;
                            int remainder = seconds % 60;
                            String minutesStr;
                            if (minutes < 10) {
                                minutesStr = new StringBuffer().append('0').append(String.valueOf(minutes)).toString();
                            } else {
                                minutesStr = String.valueOf(minutes);
                            }

                            String secondsStr;
                            if (remainder < 10) {
                                secondsStr = new StringBuffer().append('0').append(String.valueOf(remainder)).toString();
                            } else {
                                secondsStr = String.valueOf(remainder);
                            }

                            GameCanvas.drawText(":", hudLayout[2], hudLayout[3], 6);
                            GameCanvas.drawText(minutesStr, hudLayout[4], hudLayout[5], 10);
                            GameCanvas.drawText(secondsStr, hudLayout[6], hudLayout[7], 6);
                        } else {
                            GameCanvas.drawText(GameCanvas.stringTable[196], 29, hudLayout[1], 3);
                        }
                    } else {
                        drawWidth = hudLayout[45];
                        // In game type 4 the challenge time is GameCanvas.frameCounter minus
                        // startTick. It is frozen while gameFlags bit 8 is set or the game is
                        // paused.
                        if (GameCanvas.gameType == 4 && startTick >= 0 && (gameFlags & 8) == 0 && !paused) {
                            challengeTicks = GameCanvas.frameCounter - startTick;
                        }

                        GameCanvas.drawText(new StringBuffer().append(GameCanvas.stringTable[44]).append(' ').append(formatChallengeTime()).toString(), hudLayout[41], drawWidth, 6);
                    }
                }

            }
        } else {
            GameCanvas.graphics.setColor(6710886);
            GameCanvas.graphics.fillRect(0, 0, 176, 20);
            GameCanvas.graphics.setColor(3359812);
            GameCanvas.graphics.fillRect(0, 18, 176, 2);
        }
    }

    /**
     * level is -1 for cameraState 4 and 5, which fills black, and 0 or more for 1-3 and 6-8, which
     * blacks every other scanline. A count from 8 thus shows three striped, two black and three
     * striped frames. At 0 the counter steps once to -1, so the fade runs again only when
     * cameraState is set anew.
     */
    private static void drawFade() {
        if (cameraState > 0) {
            int level = (MathUtil.absValue(9 - (cameraState << 1)) >> 1) - 1;
            if (level < 0) {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 176, 220);
            } else {
                GameCanvas.graphics.setColor(0);

                for (int lineY = 0; lineY < 220; lineY += 2) {
                    GameCanvas.graphics.fillRect(0, lineY, 176, 1);
                }
            }
            if (!paused) {
                --cameraState;
            }
        } else if (cameraState == 0) {
            --cameraState;
        }
    }

    public static final void showBanner() {
        countdownTicks = 72;
    }

    public static final void setBannerColor() {
        // Red when flag 4096 or the incident unit's flag 8 is set, otherwise yellow.
        if ((gameFlags & 4096) == 0 && (incidentUnit.cardFlags & 8) == 0) {
            hudColor = 16776960;
        } else {
            hudColor = 16711680;
        }

        GameCanvas.startBanner(null, 4);
    }

    /**
     * Banner colour chosen by setBannerColor.
     */
    public static int hudColor;

    public static final void flush() {
        GameCanvas.collectGarbage();
    }

    public static final void render() {
        // A non-negative cameraState forces these HUD redraw bits.
        if (cameraState >= 0) {
            GameCanvas.dirtyFlags |= 208;
        }

        if (replayActive) {
            GameCanvas.graphics.setColor(6710886);
            GameCanvas.graphics.fillRect(0, 200, 176, 20);
            GameCanvas.graphics.setColor(3359812);
            GameCanvas.graphics.fillRect(0, 200, 176, 2);
            GameCanvas.graphics.setClip(0, 20, 176, 180);
            // Live camera, markers and Focus ball fields are saved here and restored after
            // drawing, so showing a replay frame leaves the match as it was.
            final int[] frame = frameRing[cursorIndex];
            final int savedCenterX = centerX;
            final int savedCenterY = centerY;
            final boolean savedLeft = showPlayerMarker;
            final boolean savedRight = showPassTargetMarker;
            final UnitSprite focusUnitSaved = Focus.focusUnit;
            final int focusXSaved = Focus.focusX;
            final int focusYSaved = Focus.focusY;
            final int focusZSaved = Focus.focusZ;
            final int focusStateSaved = Focus.ballSprite.frame;
            centerX = frame[0];
            centerY = frame[1];
            Pitch.draw();
            if (offsideUnit != null) {
                final int lineX = offsideLines[offsideUnit.side + 2];
                projectPoint(lineX, 0x2200, 0, mirrored);
                final int startX = viewX;
                final int startY = viewY;
                projectPoint(lineX, -0x2200, 0, mirrored);
                GameCanvas.graphics.setColor(16776960);
                GameCanvas.graphics.drawLine(startX, startY, viewX, viewY);
            }

            showPlayerMarker = false;
            showPassTargetMarker = false;
            // Recorded layout: [0,1] centerX/centerY, [2] focus slot or -1, [3..5] ball x, y, z,
            // [6] ball sprite frame. Then per entry come id (bit 64 set when world x ≤ 0), screen
            // x and screen y, plus one more value for nets and units.
            int focusIndex = frame[2];
            if (-1 == focusIndex) {
                Focus.focusUnit = null;
            } else {
                Focus.focusUnit = unitSlots[focusIndex];
            }

            Focus.focusX = frame[3];
            Focus.focusY = frame[4];
            Focus.focusZ = frame[5];
            Focus.ballSprite.frame = frame[6];
            final int length = frame.length;

            // first pass: shadows
            int pos = 7;
            // Shadows go in a first pass so none covers a sprite from the second. This pass must
            // still step over the extra value of ids 0, 1 and units to stay aligned.
            while (pos != length) {
                int id = frame[pos++];
                int x = frame[pos++];
                int y = frame[pos++];
                int kind;
                switch (kind = id & 63) {
                    case 0:
                    case 1:
                        ++pos;
                        continue;
                    case 2:
                        continue;
                    case 3:
                        Focus.drawShadow();
                        continue;
                    default: {
                        // UnitSprite ids are 32 plus the slot. The extra value packs frame<<3 and
                        // transform in the low 3 bits.
                        final int unitIndex = kind & 31;
                        final int packed = frame[pos++];
                        final UnitSprite unit = unitSlots[unitIndex];
                        final int savedFrame = unit.spriteModel.frame;
                        final int savedTransform = unit.spriteModel.transform;
                        unit.spriteModel.frame = packed >> 3;
                        unit.spriteModel.transform = packed & 7;
                        unit.drawShadow(x, y);
                        unit.spriteModel.frame = savedFrame;
                        unit.spriteModel.transform = savedTransform;
                        continue;
                    }
                }
            }

            // second pass: sprites
            pos = 7;
            while (pos != length) {
                int id = frame[pos++];
                int x = frame[pos++];
                int y = frame[pos++];
                int kind = id & 63;
                // Bit 64, recorded from world x ≤ 0, restores the goal transform the live path
                // chose: 0 in that case, 2 otherwise.
                int transform = 0 == (id & 64) ? 2 : 0;
                switch (kind) {
                    case 0:
                    case 1: {
                        int savedFrame = goalSprite.frame;
                        goalSprite.frame = frame[pos++];
                        goalSprite.transform = transform;
                        goalSprite.draw(x, y, 1 - kind, true);
                        goalSprite.frame = savedFrame;
                        continue;
                    }
                    case 2:
                        GameCanvas.graphics.drawImage(cornerFlagImage, x, y, 36);
                        continue;
                    case 3:
                        Focus.draw(x, y);
                        continue;
                    default: {
                        final int unitIndex = kind & 31;
                        final int packed = frame[pos++];
                        UnitSprite unit = unitSlots[unitIndex];
                        final int savedFrame = unit.spriteModel.frame;
                        final int savedTransform = unit.spriteModel.transform;
                        unit.spriteModel.frame = packed >> 3;
                        unit.spriteModel.transform = packed & 7;
                        unit.draw(x, y);
                        unit.spriteModel.frame = savedFrame;
                        unit.spriteModel.transform = savedTransform;
                        continue;
                    }
                }
            }

            centerX = savedCenterX;
            centerY = savedCenterY;
            showPlayerMarker = savedLeft;
            showPassTargetMarker = savedRight;
            Focus.focusUnit = focusUnitSaved;
            Focus.focusX = focusXSaved;
            Focus.focusY = focusYSaved;
            Focus.focusZ = focusZSaved;
            Focus.ballSprite.frame = focusStateSaved;
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.tooltipId = 1;
            GameCanvas.softKeyIndex = lastHeld ? 258 : 242;
            GameCanvas.dirtyFlags |= 128;
            GameCanvas.drawMessageOverlay();
            GameCanvas.graphics.setColor(2236962);
            GameCanvas.graphics.drawRect(50, 210, 75, colorBandCount + 1);
            int barWidth;
            if (ringCount > 1) {
                // Cursor position counted from the oldest frame. Example with ringCount 179 and
                // ringWrite 50: cursorIndex 50, the oldest, gives (50-1-50+179)%179 = 178,
                // position 0 and an empty bar. cursorIndex 49 gives 0, position 178 and the full
                // 74 pixels.
                final int position = ringCount - 1 - (ringWrite - 1 - cursorIndex + ringCount) % ringCount;
                barWidth = position * 74 / (ringCount - 1);
            } else {
                barWidth = 74;
            }

            int bandY = 211;

            for (int band = 0; band < GameCanvas.teamColors.length; ++band) {
                GameCanvas.graphics.setColor(GameCanvas.teamColors[band]);
                GameCanvas.graphics.fillRect(51, bandY++, barWidth, 1);
            }

            int labelY;
            if (0 != (gameFlags & 12) && statusText != null) {
                labelY = 22;
                drawTopBar();
                GameCanvas.drawText(statusText, 8, 198, 36);
            } else {
                GameCanvas.graphics.setColor(6710886);
                GameCanvas.graphics.fillRect(0, 0, 176, 20);
                GameCanvas.graphics.setColor(3359812);
                GameCanvas.graphics.fillRect(0, 18, 176, 2);
                labelY = 8;
            }

            if (0 == (GameCanvas.frameCounter & 8)) {
                GameCanvas.drawText(GameCanvas.stringTable[257], 8, labelY, 20);
            }

            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(143, labelY, 25, 7);
            // Rewind and forward are read from the current input masks. The pause and play icons
            // light only while neither is held.
            boolean rewindHeld = 0 != (GameCanvas.inputHistory[0] & 2052);
            boolean forwardHeld = 0 != (GameCanvas.inputHistory[0] & 8200);
            boolean showPause = !rewindHeld && !forwardHeld && lastHeld;
            boolean showPlay = !rewindHeld && !forwardHeld && !lastHeld;
            GameCanvas.graphics.setColor(rewindHeld ? 16777215 : 7829367);
            GameCanvas.graphics.fillRect(144, labelY + 3, 1, 1);
            GameCanvas.graphics.fillRect(145, labelY + 2, 1, 3);
            GameCanvas.graphics.fillRect(146, labelY + 1, 1, 5);
            GameCanvas.graphics.setColor(showPause ? 16777215 : 7829367);
            GameCanvas.graphics.fillRect(150, labelY + 1, 1, 5);
            GameCanvas.graphics.fillRect(152, labelY + 1, 1, 5);
            GameCanvas.graphics.setColor(showPlay ? 16777215 : 7829367);
            GameCanvas.graphics.fillRect(156, labelY + 1, 1, 5);
            GameCanvas.graphics.fillRect(157, labelY + 2, 1, 3);
            GameCanvas.graphics.fillRect(158, labelY + 3, 1, 1);
            GameCanvas.graphics.setColor(forwardHeld ? 16777215 : 7829367);
            GameCanvas.graphics.fillRect(162, labelY + 1, 1, 5);
            GameCanvas.graphics.fillRect(164, labelY + 1, 1, 5);
            GameCanvas.graphics.fillRect(165, labelY + 2, 1, 3);
            GameCanvas.graphics.fillRect(166, labelY + 3, 1, 1);
            // Rewind steps back one frame per render until the oldest: ringWrite once the ring is
            // full, else 0. Play advances one frame per render; while forward is held the cursor
            // moves only on odd frames.
            if (!showPause) {
                if (!showPlay && !forwardHeld) {
                    int oldest = 179 == ringCount ? ringWrite : 0;
                    if (cursorIndex != oldest) {
                        cursorIndex = (cursorIndex + 180 - 1) % 180;
                    }
                } else {
                    int next;
                    if (forwardHeld && 0 == (GameCanvas.frameCounter & 1)) {
                        next = cursorIndex;
                    } else {
                        next = (cursorIndex + 1) % 180;
                    }

                    // At the newest frame with exitAfterFade, the replay waits 36 frames and then
                    // leaves, at once if paused or through a fade from 8. Without exitAfterFade
                    // playback simply stops.
                    if (next != ringWrite) {
                        cursorIndex = next;
                    } else if (exitAfterFade) {
                        if (36 == ++holdTicks) {
                            if (paused) {
                                replayActive = false;
                            } else {
                                exitAfterFade = false;
                                cameraState = 8;
                            }
                        }
                    } else {
                        lastHeld = true;
                    }
                }
            }

            // Bit 64 of inputHistory[4] leaves the replay, through the fade unless paused. Mask
            // 4144 toggles play and pause, restarting from the oldest frame when at the end.
            // Holding rewind or forward sets lastHeld, so playback stays stopped after release.
            if (0 != (GameCanvas.inputHistory[4] & 64)) {
                if (paused) {
                    replayActive = false;
                } else if (0 >= cameraState) {
                    exitAfterFade = false;
                    cameraState = 8;
                }
            } else if (0 == (GameCanvas.inputHistory[4] & 4144)) {
                lastHeld |= rewindHeld | forwardHeld;
            } else {
                lastHeld = !lastHeld;
                if ((cursorIndex + 1) % 180 == ringWrite) {
                    cursorIndex = 179 == ringCount ? ringWrite : 0;
                }

                exitAfterFade = false;
            }

            if (!paused) {
                drawFade();
                // The replay flag clears at cameraState 4, a fully black frame, so the return to
                // live play is hidden.
                if (!exitAfterFade && 4 == cameraState) {
                    replayActive = false;
                }
            }
            return;
        }

        GameCanvas.graphics.setClip(0, 20, 176, 180);
        if (!paused) {
            // Camera target by priority: an active followed unit, the override point, the
            // possessor under the state and action conditions, the ball with lead, or the ball
            // without lead in states 1 and 9.
            if (followedUnit != null && !followedUnit.inactive) {
                moveCamera(followedUnit.posX, followedUnit.posY, focusOffsetX, 8388607, false, false);
            } else if (cameraOverride != null) {
                moveCamera(cameraOverride[0], cameraOverride[1], focusOffsetY, 8388607, false, false);
            } else if (currentState != 1 && currentState != 9 && possessor != null && !possessor.inactive && ((possessor.status & 1) == 0 && (possessor.flagsMask & 2) != 0
                    && (possessor.state != 38 || (0x1f8270L & 1L << possessor.action) == 0L) || (possessor.status & 1) != 0 && Focus.focusUnit != null)) {
                int cos = MathUtil.cosine(possessor.heading);
                int sin = MathUtil.sine(possessor.heading);
                int forwardSpeed = possessor.velX * cos + possessor.velY * sin;
                int speed = MathUtil.distance(possessor.velX, possessor.velY);
                int movedX = possessor.posX - anchorX;
                int movedY = possessor.posY - anchorY;
                projectPoint(possessor.posX, possessor.posY, 0, mirrored);
                // keepCamera is set while a non-bit-1 possessor moves off its heading, or while a
                // bit-1 possessor in state 38 performs an action in the second bit set.
                if ((possessor.status & 1) == 0 && forwardSpeed < speed * maxSteps
                        || (possessor.status & 1) != 0 && possessor.state == 38 && (0xfe8002000L & 1L << possessor.action) != 0L) {
                    keepCamera = true;
                }

                // A box of 45-131 by 45-175 pixels and a 512-unit radius from the anchor (262144 =
                // 512²) end the hold.
                if (viewX < 45 || viewX > 131 || viewY < 45 || viewY > 175 || movedX * movedX + movedY * movedY > 262144) {
                    keepCamera = false;
                }

                if (!keepCamera) {
                    anchorX = possessor.posX;
                    anchorY = possessor.posY;
                    // Here viewX/viewY carry the lead for moveCamera: 17 pixels toward positive x
                    // for side 0, toward negative x for side 1.
                    viewY = 0;
                    if (possessor.side == 0) {
                        viewX = 17;
                    } else {
                        viewX = -17;
                    }

                    int step;
                    int accel;
                    if ((possessor.status & 1) != 0 && Focus.focusUnit != null) {
                        // A status-bit-1 possessor in these three sequence groups gets step 28
                        // with no acceleration limit. Every other case uses step 142 and
                        // acceleration 46.
                        if (possessor.spriteModel.sequence >> 1 == 52 || possessor.spriteModel.sequence >> 1 == 46 || possessor.spriteModel.sequence >> 1 == 51) {
                            step = 28;
                            accel = 8388607;
                        } else {
                            step = 142;
                            accel = 46;
                        }
                    } else {
                        step = 142;
                        accel = 46;
                    }

                    focusSide = possessor.side;
                    moveCamera(possessor.posX, possessor.posY, step, accel, true, true);
                }
            } else if (currentState != 1 && currentState != 9) {
                if (focusSide == 0) {
                    viewX = 17;
                } else {
                    viewX = -17;
                }

                viewY = 0;
                // Clamping is skipped while gameFlags or Focus.futureFlags(36) has any bit of 195.
                boolean clamp = (gameFlags & 195) == 0 && (Focus.futureFlags(36) & 195) == 0;
                moveCamera(Focus.focusX, Focus.focusY, 355, 114, true, clamp);
            } else {
                moveCamera(Focus.focusX, Focus.focusY, 355, 114, false, true);
            }

            int panX;
            if (!mirrored) {
                panX = cameraPanX;
            } else {
                panX = -cameraPanX;
            }

            // The inverse of projectPoint at z 0, so projectPoint(cameraPanX, cameraPanY, 0) lands
            // within a pixel of (88, 110), mirrored or not.
            int depth = cameraPanY * 209 >> 8;
            int height = cameraPanY * 148 >> 8;
            int scale = 107588608 / (depth - -38101);
            centerX = 88 - (scale * panX >> 16);
            centerY = 110 + (scale * height >> 16);
            Pitch.updateScroll();
        }

        Pitch.draw();
        queueCount = 0;
        int netCount = 0;
        int rowIndex = sceneryRows.length;

        while (rowIndex-- > 0) {
            short[] row = sceneryRows[rowIndex];
            // sceneryRows are fixed scenery: [id, x, y, z, anchorFlags, offX, offY, w, h]. The
            // culling repeats queueDraw with per-row offsets and sizes. Ids 0 and 1 are nets and
            // are counted so the record frame can reserve their extra slot.
            projectPoint(row[1], row[2], row[3], false);
            short flags = row[4];
            int left = viewX + row[5];
            if ((flags & 8) != 0) {
                left -= row[7];
            } else if ((flags & 1) != 0) {
                left -= row[7] >> 1;
            }

            boolean queued;
            if (left < 176 && left + row[7] >= 0) {
                int top = viewY + row[6];
                if ((flags & 32) != 0) {
                    top -= row[8];
                } else if ((flags & 2) != 0) {
                    top -= row[8] >> 1;
                }

                if (top < 200 && top + row[8] >= 20) {
                    int[] entry = drawQueue[queueCount];
                    entry[0] = row[0];
                    entry[1] = row[1];
                    entry[2] = row[2];
                    entry[3] = row[3];
                    entry[4] = viewX;
                    entry[5] = viewY;
                    ++queueCount;
                    queued = true;
                } else {
                    queued = false;
                }
            } else {
                queued = false;
            }

            if (queued) {
                // The net count feeds the record frame size, which reserves one extra value per id
                // 0 or 1 entry.
                switch (drawQueue[queueCount - 1][0]) {
                    case 0:
                    case 1:
                        ++netCount;
                        break;
                    default:
                        break;
                }
            }
        }

        int focusSlot = -1;
        // Everything queued after this index is a unit, which is how playerCount is found.
        int sceneryCount = queueCount;

        for (int slot = unitSlots.length; slot-- > 0; ) {
            UnitSprite unit;
            if (!(unit = unitSlots[slot]).inactive && unit.onPitch) {
                if (Focus.focusUnit == unit) {
                    focusSlot = slot;
                }

                // Visible units draw their shadow now, before any sprite is drawn.
                if (queueDraw(32 | slot, unit.posX, unit.posY, 0, unit.spriteModel.anchor, 32, 32)) {
                    unit.updateFacing();
                    unit.drawShadow(drawQueue[queueCount - 1][4], drawQueue[queueCount - 1][5]);
                    continue;
                }

                // Off-screen units still advance, and the controlled unit or side 0's pass target
                // gets an arrow at the screen edge.
                unit.advanceOffscreen();
                boolean controlled;
                boolean highlighted;
                if (showPlayerMarker && unit == controlledUnit) {
                    controlled = true;
                    highlighted = false;
                } else {
                    if (!showPassTargetMarker || unit != passTargets[0]) {
                        continue;
                    }

                    controlled = false;
                    highlighted = (unit.offsideFlags & 1) != 0;
                }

                // arrow at the screen edge pointing at an off-screen player
                int transform;
                int arrowX;
                int arrowY;
                int anchor;
                // The arrow is clamped along the edge it points through: x within 4-172 at top and
                // bottom, y within 24-196 (then moved up 20) at the sides. Transforms 1, 0, 5 and
                // 6 are MIDP Sprite's mirror-rot180, none, rot90 and rot270.
                if (viewY < 20) {
                    transform = 1;
                    arrowX = MathUtil.min(172, MathUtil.max(4, viewX));
                    arrowY = 20;
                    anchor = 17;
                } else if (viewY > 200) {
                    transform = 0;
                    arrowX = MathUtil.min(172, MathUtil.max(4, viewX));
                    arrowY = 200;
                    anchor = 33;
                } else if (viewX < 0) {
                    transform = 5;
                    arrowX = 0;
                    arrowY = -20 + MathUtil.min(196, MathUtil.max(24, viewY));
                    anchor = 6;
                } else {
                    if (viewX <= 176) {
                        continue;
                    }

                    transform = 6;
                    arrowX = 171;
                    arrowY = -20 + MathUtil.min(196, MathUtil.max(24, viewY));
                    anchor = 6;
                }

                // Rows of the spriteSheet arrow strip: 0 for the controlled unit, 5 for the pass
                // target, 10 when that target has offsideFlags bit 1.
                int sourceY;
                if (controlled) {
                    sourceY = 0;
                } else if (!highlighted) {
                    sourceY = 5;
                } else {
                    sourceY = 10;
                }

                GameCanvas.graphics.drawRegion(spriteSheet, 0, sourceY, 8, 5, transform, arrowX, arrowY, anchor);
            }
        }

        int playerCount = queueCount - sceneryCount;
        // The ball is queued only while Focus.focusUnit is null, after playerCount was taken.
        if (Focus.focusUnit == null && Focus.isLoaded()) {
            queueDraw(3, Focus.focusX, Focus.focusY, Focus.focusZ, 3, 0, 0);
            Focus.drawShadow();
        }

        int pos = 7;
        // Record frame size: 7 header values, 3 per queued entry, plus one extra each for players
        // and nets. The ball is queued after teamCount is taken and has no extra value.
        int[] frame = new int[7 + queueCount * 3 + playerCount + netCount];
        // Recording stops while paused. A non-zero recordTicks ends recording after that many
        // frames; at 0 recording runs until the flag is cleared.
        boolean record = !paused && recording;
        if (record) {
            if (0 != recordTicks) {
                --recordTicks;
                if (0 == recordTicks) {
                    recording = false;
                }
            }

            frame[0] = centerX;
            frame[1] = centerY;
            frame[2] = focusSlot;
        }

        if (queueCount > 0) {
            int netIndex = -1;
            int ballIndex = -1;
            int end = queueCount;
            int scan = end;

            // The backward scan leaves netIndex and ballIndex at the lowest index holding id 1 and
            // id 3.
            while (scan-- > 0) {
                int id;
                if ((id = drawQueue[scan][0]) == 1) {
                    netIndex = scan;
                    continue;
                }

                if (id == 3) {
                    ballIndex = scan;
                }
            }

            // draw the far net (and a ball behind it) last
            if (netIndex != -1) {
                // With the ball's z at least the net's, the ball goes to the last slot and the net
                // to the one before, so the ball draws over the net. Otherwise only the net moves
                // to the end. end then keeps the moved entries out of the sort.
                if (ballIndex != -1 && drawQueue[ballIndex][3] >= drawQueue[netIndex][3]) {
                    int[] swap = drawQueue[--end];
                    drawQueue[end] = drawQueue[ballIndex];
                    drawQueue[ballIndex] = swap;
                }

                int[] swap = drawQueue[--end];
                drawQueue[end] = drawQueue[netIndex];
                drawQueue[netIndex] = swap;
            }

            // sort the rest back to front by depth
            while (end-- > 1) {
                int other = end;

                while (other-- > 0) {
                    if (drawQueue[other][2] < drawQueue[end][2]) {
                        int[] swap = drawQueue[other];
                        drawQueue[other] = drawQueue[end];
                        drawQueue[end] = swap;
                    }
                }
            }

            for (int entry = 0; entry < queueCount; ++entry) {
                if (record) {
                    // Bit 64 records whether world x ≤ 0, the same test that picks the goal
                    // transform below.
                    frame[pos++] = drawQueue[entry][0] | (drawQueue[entry][1] <= 0 ? 64 : 0);
                    frame[pos++] = drawQueue[entry][4];
                    frame[pos++] = drawQueue[entry][5];
                }

                int id;
                switch (id = drawQueue[entry][0]) {
                    case 0:
                    case 1:
                        if (drawQueue[entry][1] <= 0) {
                            goalSprite.transform = 0;
                        } else {
                            goalSprite.transform = 2;
                        }

                        goalSprite.draw(drawQueue[entry][4], drawQueue[entry][5], 1 - id, true);
                        if (record) {
                            frame[pos++] = goalSprite.frame;
                        }
                        break;
                    case 2:
                        GameCanvas.graphics.drawImage(cornerFlagImage, drawQueue[entry][4], drawQueue[entry][5], 36);
                        break;
                    case 3:
                        Focus.draw(drawQueue[entry][4], drawQueue[entry][5]);
                        break;
                    default: {
                        int unitIndex = drawQueue[entry][0] & 31;
                        UnitSprite unit = unitSlots[unitIndex];
                        if (record) {
                            // The unit's extra value is frame << 3 | transform, so a transform
                            // must fit in three bits.
                            frame[pos++] = unit.spriteModel.frame << 3 | unit.spriteModel.transform;
                        }

                        unit.draw(drawQueue[entry][4], drawQueue[entry][5]);
                        break;
                    }
                }
            }
        }

        // The net animation advances once per unpaused frame.
        if (netAnimating && !paused) {
            if (goalSprite.isFinished()) {
                goalSprite.setSequence(0, 0);
                netAnimating = false;
            } else {
                goalSprite.advance();
            }
        }

        // The frame array itself goes into the ring slot, replacing whatever that slot held.
        if (record) {
            frameRing[ringWrite] = frame;
            // ringCount grows up to 179 and then stays there. ringWrite wraps at 180. Focus fields
            // are stored after the draw so the frame holds the state that was shown.
            ringCount = MathUtil.max(ringWrite = (ringWrite + 1) % 180, ringCount);
            frame[3] = Focus.focusX;
            frame[4] = Focus.focusY;
            frame[5] = Focus.focusZ;
            frame[6] = Focus.ballSprite.frame;
        }

        GameCanvas.graphics.setClip(0, 0, 176, 220);
        // The HUD block runs while bit 8 of this class's frameCounter is set; setupTiming sets it
        // to 10, which has that bit.
        if ((frameCounter & 8) != 0) {
            drawTopBar();
            if ((GameCanvas.dirtyFlags & 134) != 0) {
                GameCanvas.graphics.setColor(6710886);
                GameCanvas.graphics.fillRect(0, 200, 176, 20);
                GameCanvas.graphics.setColor(3359812);
                GameCanvas.graphics.fillRect(0, 200, 176, 2);
                if (!paused) {
                    GameCanvas.graphics.setColor(1127219);
                    GameCanvas.graphics.fillRect(hudLayout[21], hudLayout[22], 74, 12);
                    if (showPlayerMarker && controlledUnit != null) {
                        GameCanvas.drawText(controlledUnit.name, hudLayout[23], hudLayout[24], 6);
                        if ((controlledUnit.cardFlags & 8) != 0) {
                            GameCanvas.graphics.setColor(16768256);
                            GameCanvas.graphics.fillRect(hudLayout[25], hudLayout[26], 6, GameCanvas.fontLineHeight);
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.drawRect(hudLayout[25], hudLayout[26], 6, GameCanvas.fontLineHeight - 1);
                        }
                    }
                }
            }

            if (!paused) {
                // Gauge fill width is hudLayout[20] * actionState[3] / 256: with 47 and 128 that
                // is 23 pixels.
                if (showPlayerMarker && controlledUnit != null && UnitSprite.actionState[3] > 0) {
                    int barX = hudLayout[18];
                    int barY = hudLayout[19];
                    GameCanvas.graphics.drawImage(gaugeImage, barX, barY, 20);
                    GameCanvas.graphics.drawRegion(gaugeFillImage, 0, 0, hudLayout[20] * UnitSprite.actionState[3] >> 8, 2, 0, barX + 1, barY + 1, 20);
                }

                if (phase == 4 && shotMarkImage != null) {
                    GameCanvas.graphics.drawRegion(shootoutPanelImage, 0, 0, 76, 13, 1, hudLayout[27], hudLayout[29], 40);
                    GameCanvas.graphics.drawRegion(shootoutPanelImage, 0, 0, 76, 13, 0, hudLayout[27], hudLayout[30], 40);
                    int iconX = hudLayout[28] + 8;
                    GameCanvas.graphics.drawImage(firstTeamFlag, iconX, hudLayout[32], 3);
                    GameCanvas.graphics.drawImage(secondTeamFlag, iconX, hudLayout[31], 3);
                    int markX = hudLayout[28] + 16;

                    // Shot n reads bits 8+2n of each side's word. 1 draws the left 7x7 mark, 2 the
                    // right one, other values nothing. Example: shot 2 uses bits 12-13.
                    for (int shot = 0; shot < 5; ++shot) {
                        int first = scoreBoard[2] >> 8 + (shot << 1) & 3;
                        int second = scoreBoard[3] >> 8 + (shot << 1) & 3;
                        int centerMark = markX + 5;
                        if (first == 1) {
                            GameCanvas.graphics.drawRegion(shotMarkImage, 0, 0, 7, 7, 0, centerMark, hudLayout[32], 3);
                        } else if (first == 2) {
                            GameCanvas.graphics.drawRegion(shotMarkImage, 7, 0, 7, 7, 0, centerMark, hudLayout[32], 3);
                        }

                        if (second == 1) {
                            GameCanvas.graphics.drawRegion(shotMarkImage, 0, 0, 7, 7, 0, centerMark, hudLayout[31], 3);
                        } else if (second == 2) {
                            GameCanvas.graphics.drawRegion(shotMarkImage, 7, 0, 7, 7, 0, centerMark, hudLayout[31], 3);
                        }

                        markX += 12;
                    }
                } else if (phase == 5 && shotMarkImage != null) {
                    GameCanvas.graphics.drawRegion(suddenDeathPanelImage, 0, 0, 28, 13, 1, hudLayout[33], hudLayout[35], 40);
                    GameCanvas.graphics.drawRegion(suddenDeathPanelImage, 0, 0, 28, 13, 0, hudLayout[33], hudLayout[36], 40);
                    int iconX = hudLayout[34] + 8;
                    GameCanvas.graphics.drawImage(firstTeamFlag, iconX, hudLayout[38], 3);
                    GameCanvas.graphics.drawImage(secondTeamFlag, iconX, hudLayout[37], 3);
                    int markX = hudLayout[34] + 16 + 5;
                    // Sudden death shows one mark, from bits 18-19, the bits a sixth shot would
                    // use.
                    int first = scoreBoard[2] >> 18 & 3;
                    int second = scoreBoard[3] >> 18 & 3;
                    if (first == 1) {
                        GameCanvas.graphics.drawRegion(shotMarkImage, 0, 0, 7, 7, 0, markX, hudLayout[38], 3);
                    } else if (first == 2) {
                        GameCanvas.graphics.drawRegion(shotMarkImage, 7, 0, 7, 7, 0, markX, hudLayout[38], 3);
                    }

                    if (second == 1) {
                        GameCanvas.graphics.drawRegion(shotMarkImage, 0, 0, 7, 7, 0, markX, hudLayout[37], 3);
                    } else if (second == 2) {
                        GameCanvas.graphics.drawRegion(shotMarkImage, 7, 0, 7, 7, 0, markX, hudLayout[37], 3);
                    }
                } else if (GameCanvas.flagsData[3] == 0) {
                    GameCanvas.graphics.setClip(0, 20, 176, 180);
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.drawRect(hudLayout[39] - 30, hudLayout[40] - 21, 30, 42);
                    GameCanvas.graphics.drawRect(hudLayout[39], hudLayout[40] - 21, 30, 42);
                    GameCanvas.graphics.drawRect(hudLayout[39] - 30, hudLayout[40] - 12, 8, 24);
                    GameCanvas.graphics.drawRect(hudLayout[39] + 30 - 8, hudLayout[40] - 12, 8, 24);
                    GameCanvas.graphics.drawRect(hudLayout[39] - 30, hudLayout[40] - 4, 2, 8);
                    GameCanvas.graphics.drawRect(hudLayout[39] + 30 - 2, hudLayout[40] - 4, 2, 8);
                    GameCanvas.graphics.drawArc(hudLayout[39] - 5, hudLayout[40] - 5, 10, 10, 0, 360);
                    if (!paused && 0 != (GameCanvas.frameCounter & 16)) {
                        drawRadarTeam(0);
                        drawRadarTeam(1);
                    } else {
                        drawRadarTeam(1);
                        drawRadarTeam(0);
                    }

                    toRadar(Focus.focusX, Focus.focusY);
                    drawBallMarker(aimScreenX, aimScreenY);
                    GameCanvas.graphics.setClip(0, 0, 176, 220);
                }
            }
        } else if (GameCanvas.dirtyFlags != 0) {
            GameCanvas.graphics.setColor(6710886);
            GameCanvas.graphics.fillRect(0, 0, 176, 20);
            GameCanvas.graphics.fillRect(0, 200, 176, 20);
            GameCanvas.graphics.setColor(3359812);
            GameCanvas.graphics.fillRect(0, 18, 176, 2);
            GameCanvas.graphics.fillRect(0, 200, 176, 2);
        }

        GameCanvas.drawBanner(110, true);
        if (0 != countdownTicks) {
            // The band opens to 17 pixels over the first 4 ticks and closes over the last 4.
            // Example: countdownTicks 70 gives (72-70)*17/4 = 8.
            if (countdownTicks <= 72) {
                int bandHeight;
                if (countdownTicks >= 68) {
                    bandHeight = (72 - countdownTicks) * 17 / 4;
                } else if (4 < countdownTicks) {
                    bandHeight = 17;
                } else {
                    bandHeight = countdownTicks * 17 / 4;
                }

                int top = 145 - (bandHeight >> 1);
                int bottom = top + bandHeight;
                if (4 < countdownTicks && countdownTicks < 68) {
                    int textX = 0;
                    int textWidth = GameCanvas.stringWidth(statusText) + 2;
                    int lineWidth;
                    // Lines sweep in over ticks 67-64, stay full width from 63 down to 9, and
                    // sweep out below that. The status text slides with them from the left, or
                    // from the right when gameFlags bit 4 is set.
                    if (countdownTicks > 63) {
                        lineWidth = (68 - countdownTicks) * 176 / 5;
                        if (GameCanvas.gameType != 5) {
                            textX = (68 - countdownTicks) * textWidth / 5;
                        }
                    } else if (countdownTicks > 9) {
                        lineWidth = 176;
                        if (GameCanvas.gameType != 5) {
                            textX = textWidth;
                        }
                    } else {
                        lineWidth = (countdownTicks - 4) * 176 / 5;
                        if (GameCanvas.gameType != 5) {
                            textX = (countdownTicks - 4) * textWidth / 5;
                        }
                    }

                    GameCanvas.graphics.setColor(13421772);
                    GameCanvas.graphics.fillRect(176 - lineWidth, top - 1, lineWidth, 1);
                    GameCanvas.graphics.fillRect(0, bottom, lineWidth, 1);
                    if (GameCanvas.gameType != 5) {
                        if ((gameFlags & 4) != 0) {
                            textX = 176 - textX;
                        } else {
                            textX -= textWidth;
                        }
                    }

                    // Flags and scores appear only while the lines are full width. A score blinks
                    // every 4 frames when gameFlags bit 8 (first side) or bit 4 (second side) is
                    // set. Type 5 shows the low bytes of scoreBoard[2] and [3] instead, plus [4]
                    // and [5] in phase 5.
                    if (lineWidth == 176) {
                        GameCanvas.graphics.drawImage(GameCanvas.imageFlagA, 20, 145, 6);
                        GameCanvas.graphics.drawImage(GameCanvas.imageFlagB, 156, 145, 10);
                        if (GameCanvas.gameType == 5) {
                            int firstScore = scoreBoard[2] & 255;
                            int secondScore = scoreBoard[3] & 255;
                            if (phase == 5) {
                                firstScore += scoreBoard[4];
                                secondScore += scoreBoard[5];
                            }

                            GameCanvas.setFont(GameCanvas.fontSmall, GameCanvas.charMapB);
                            GameCanvas.drawText(String.valueOf(firstScore), 60, 145, 10);
                            GameCanvas.drawText(String.valueOf(secondScore), 116, 145, 6);
                            GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);
                            GameCanvas.drawText("-", 88, 145, 3);
                        } else {
                            GameCanvas.setFont(GameCanvas.fontSmall, GameCanvas.charMapB);
                            if (paused || 0 == (gameFlags & 8) || 0 == (GameCanvas.frameCounter & 4)) {
                                GameCanvas.drawText(String.valueOf(scoreBoard[0]), 60, 145, 10);
                            }

                            if (paused || 0 == (gameFlags & 4) || 0 == (GameCanvas.frameCounter & 4)) {
                                GameCanvas.drawText(String.valueOf(scoreBoard[1]), 116, 145, 6);
                            }

                            GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);
                            GameCanvas.drawText("-", 88, 145, 3);
                            GameCanvas.drawText(statusText, textX + 1, bottom + 6 + 2, 20);
                        }
                    }
                }
            }

            if (!paused) {
                --countdownTicks;
            }
        }

        // The fade is drawn after HUD and banner, so it covers them.
        drawFade();
        if (!paused && !replayActive) {
            if ((frameCounter & 8) == 0) {
                GameCanvas.softKeyIndex = 272;
                GameCanvas.tooltipId = -1;
                GameCanvas.drawMessageOverlay();
            }

            if (0 == (GameCanvas.frameCounter & 8)) {
                GameCanvas.graphics.setColor(1127219);
                GameCanvas.graphics.fillRect(171, 218, 1, 1);
                GameCanvas.graphics.fillRect(170, 217, 3, 1);
                GameCanvas.graphics.fillRect(169, 216, 5, 1);
                GameCanvas.graphics.fillRect(168, 215, 7, 1);
            }
        }

        // Pause is set after drawing, so this frame still ran unpaused.
        if (!paused && (GameCanvas.inputHistory[4] & 64) != 0) {
            paused = true;
        }
    }

    /**
     * Formats challengeTicks at 18 ticks per second as mm'ss''cc. Example: 1000 ticks gives 5555
     * hundredths, so 00'55''55.
     */
    public static final String formatChallengeTime() {
        int hundredths = challengeTicks * 100 / 18;
        int centi = hundredths % 100;
        int secs = hundredths / 100 % 60;
        int mins = hundredths / 6000;
        String centiStr;
        if (centi < 10) {
            centiStr = new StringBuffer().append('0').append(Integer.toString(centi)).toString();
        } else {
            centiStr = Integer.toString(centi);
        }

        String secStr;
        if (secs < 10) {
            secStr = new StringBuffer().append('0').append(Integer.toString(secs)).toString();
        } else {
            secStr = Integer.toString(secs);
        }

        String minStr;
        if (mins < 10) {
            minStr = new StringBuffer().append('0').append(Integer.toString(mins)).toString();
        } else {
            minStr = Integer.toString(mins);
        }

        return new StringBuffer().append(minStr).append("'").append(secStr).append("''").append(centiStr).toString();
    }

    /**
     * Also stores ticks in challengeTicks, which update() and drawTopBar read.
     */
    public static final String formatChallengeTime(int ticks) {
        challengeTicks = ticks;
        return formatChallengeTime();
    }

    public static final byte[] readBytes(int start, int len) {
        return GameCanvas.readResource(start, len);
    }

    /**
     * Reads length bytes and returns length/2 big-endian shorts; an odd last byte is ignored.
     * Example: length 12 gives 6 values.
     */
    public static final short[] readShorts(int offset, int length) {
        GameCanvas.loadResource(offset, length);
        short[] table = new short[length >> 1];

        for (int index = 0; index < table.length; index++) {
            table[index] = (short) ((((GameCanvas.resourceBuffer[index << 1]) & 255) << 8) | (GameCanvas.resourceBuffer[(index << 1) + 1]) & 255);
        }
        return table;
    }

    public static final Image readImage(int offset, int len) {
        return GameCanvas.loadImage(offset, len);
    }

    /**
     * Image bank layout: a 16-bit count, then count 16-bit start offsets from the buffer start.
     * Each image runs to the next start, the last to length. Example: count 3 with starts 8, 100,
     * 100 and length 300 gives sizes 92, 0 and 200, and the empty one stays null.
     */
    public static final Image[] readImages(int offset, int length) {
        GameCanvas.loadResource(offset, length);

        //get # frames
        int count = ((GameCanvas.resourceBuffer[0] & 255) << 8) | (GameCanvas.resourceBuffer[1] & 255);

        //start pos
        int[] starts = new int[count];
        int pos = 2;
        for (int i = 0; i < count; i++) {
            starts[i] = ((GameCanvas.resourceBuffer[pos] & 255) << 8) | (GameCanvas.resourceBuffer[pos + 1] & 255);
            pos += 2;
        }

        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            int size;
            if (i < count - 1) {
                size = starts[i + 1] - starts[i];
            } else {
                size = length - starts[i];
            }

            if (size > 0) {
                images[i] = Image.createImage(GameCanvas.resourceBuffer, starts[i], size);
            }
        }

        return images;
    }

    /**
     * Like readImages on the current buffer, but before each image patchLength bytes of recordBuffer
     * are copied in and a 4-byte big-endian CRC-32 is rewritten at crcPos. The image decoder thus
     * accepts the patched chunk.
     */
    public static final Image[] readImageFrames(int patchOffset, int sourceOffset, int patchLength, int crcOffset) {
        int count = ((GameCanvas.resourceBuffer[0] & 255) << 8) | (GameCanvas.resourceBuffer[1] & 255);
        int[] starts = new int[count];

        int pos = 2;
        for (int i = 0; i < count; i++) {
            starts[i] = ((GameCanvas.resourceBuffer[pos] & 255) << 8) | (GameCanvas.resourceBuffer[pos + 1] & 255);
            pos += 2;
        }

        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            int size;
            if (i < count - 1) {
                size = starts[i + 1] - starts[i];
            } else {
                // Here the last image runs to the end of resourceBuffer rather than to a given
                // length.
                size = GameCanvas.resourceBuffer.length - starts[i];
            }

            if (size > 0) {
                // Each image gets the same patchLength bytes from GameCanvas.recordBuffer at
                // patchOffset inside it.
                System.arraycopy(GameCanvas.recordBuffer, sourceOffset, GameCanvas.resourceBuffer, starts[i] + patchOffset, patchLength);
                int start = starts[i];
                int crcPos = starts[i] + patchOffset + crcOffset;
                // The 256-entry table for the reflected CRC-32 polynomial is built on first use
                // and kept in GameCanvas.crcTable.
                if (null == GameCanvas.crcTable) {
                    GameCanvas.crcTable = new int[256];
                    for (int n = 0; n != 256; n++) {
                        int value = n;
                        for (int bit = 8; bit != 0; bit--) {
                            if (0 == (value & 1)) {
                                value >>>= 1;
                            } else {
                                value = 0xedb88320 ^ value >>> 1;
                            }
                        }
                        GameCanvas.crcTable[n] = value;
                    }
                }

                // recompute the CRC-32 of the patched chunk
                int crc = -1;
                // The checksum covers start+37 up to crcPos, starts from all ones, is inverted at
                // the end and is written high byte first.
                for (int p = start + 37; p != crcPos; p++) {
                    crc = GameCanvas.crcTable[(crc ^ GameCanvas.resourceBuffer[p]) & 0xff] ^ crc >>> 8;
                }
                int checksum = ~crc;
                GameCanvas.resourceBuffer[crcPos] = (byte) (checksum >> 24);
                GameCanvas.resourceBuffer[crcPos + 1] = (byte) (checksum >> 16);
                GameCanvas.resourceBuffer[crcPos + 2] = (byte) (checksum >> 8);
                GameCanvas.resourceBuffer[crcPos + 3] = (byte) checksum;
                images[i] = GameCanvas.createImage(start, size);
            }
        }

        return images;
    }

    /**
     * Builds the two-part goal sprite from one image and shared pointer bytes. It then copies
     * frame sizes into scenery rows 4-9, so render() culls goals with the sprite's real size.
     */
    public static void loadGoalSprites() {
        GameCanvas.openResource("/t");
        goalImage = GameCanvas.loadImage(0x13B, 2106);
        pointerBytes = GameCanvas.readResource(2421, 16);
        byte[] frameData = GameCanvas.readResource(2437, 16);
        paletteBuffer = readShorts(2453, 12);
        goalSprite = new ActionQueue(2, frameData, paletteBuffer);
        goalSprite.setImage(0, goalImage);
        goalSprite.partData[0] = pointerBytes;
        goalSprite.setImage(1, goalImage);
        goalSprite.partData[1] = pointerBytes;
        goalSprite.setSequence(0, 0);
        goalSprite.setTiming(1, true);
        GameCanvas.releaseResources();
        // row carries over from the first loop into the second: rows 4-7 take frame 1's size, rows
        // 8-9 frame 0's size and vertical offset.
        int row = 4;
        short postWidth = goalSprite.frameWidth(1);
        short postHeight = goalSprite.frameHeight(1);

        for (; row < 8; ++row) {
            sceneryRows[row][7] = postWidth;
            sceneryRows[row][8] = postHeight;
        }

        short netWidth = goalSprite.frameWidth(0);
        short netHeight = goalSprite.frameHeight(0);
        // The two id-1 rows get opposite x offsets of width minus |x offset|, one per goal end.
        int netOffset = netWidth - MathUtil.absValue(goalSprite.offsetX(0));
        sceneryRows[8][5] = (short) netOffset;
        sceneryRows[9][5] = (short) (-netOffset);
        int netLift = MathUtil.absValue(goalSprite.offsetY(0));

        for (; row < 10; ++row) {
            sceneryRows[row][6] = (short) (-netLift);
            sceneryRows[row][7] = netWidth;
            sceneryRows[row][8] = netHeight;
        }

    }

    /**
     * Example: x 13440 maps to hudLayout[39] + (13568*151 >> 16) = +31, and y 8704 to
     * hudLayout[40] - 22. The results go to aimScreenX/aimScreenY.
     */
    private static void toRadar(int x, int y) {
        if (mirrored) {
            x = -x;
        }

        aimScreenX = hudLayout[39] + ((x + 128) * aimScaleX >> 16);
        aimScreenY = hudLayout[40] - ((y + 128) * aimScaleY >> 16);
    }

    /**
     * Blinks between the two colour pairs every 8 frames, except while paused outside
     * GameCanvas.stateCurrent 18.
     */
    public static final void drawBallMarker(int x, int y) {
        int colorIdx;
        if (!paused || 18 == GameCanvas.stateCurrent) {
            if (0 != (GameCanvas.frameCounter & 8)) {
                colorIdx = 2;
            } else {
                colorIdx = 0;
            }
        } else {
            colorIdx = 0;
        }

        GameCanvas.graphics.setColor(markerColors[colorIdx]);
        GameCanvas.graphics.drawRect(x - 2, y - 2, 4, 4);
        GameCanvas.graphics.setColor(markerColors[colorIdx + 1]);
        GameCanvas.graphics.fillRect(x - 1, y - 1, 3, 3);
    }

    /**
     * Kind 0 draws a plus outline and a 3x3 fill. Other kinds draw a square outline with a
     * single-pixel centre, using colour pair (kind-1)*2.
     */
    public static final void drawRadarDot(int x, int y, int kind) {
        int pairBase;
        if (kind == 0) {
            GameCanvas.graphics.setColor(lineColors[0]);
            GameCanvas.graphics.drawRect(x - 1, y - 2, 2, 4);
            GameCanvas.graphics.drawRect(x - 2, y - 1, 4, 2);
            GameCanvas.graphics.setColor(lineColors[1]);
            GameCanvas.graphics.fillRect(x - 1, y - 1, 3, 3);
        } else {
            pairBase = kind - 1 << 1;
            GameCanvas.graphics.setColor(lineColors[pairBase]);
            GameCanvas.graphics.drawRect(x - 1, y - 1, 2, 2);
            GameCanvas.graphics.setColor(lineColors[pairBase + 1]);
            GameCanvas.graphics.fillRect(x, y, 1, 1);
        }
    }

    /**
     * Side 0 uses slots 0-10 and side 1 slots 11-21. The controlled unit and side 0's pass target
     * get kind 0 while their markers are on.
     */
    private static void drawRadarTeam(int side) {
        int start;
        if (side == 0) {
            start = 0;
        } else {
            start = 11;
        }

        for (int i = 11; i-- > 0; ) {
            UnitSprite unit = unitSlots[start];
            if (!unit.inactive) {
                toRadar(unit.posX, unit.posY);
                int kindMark;
                if ((!showPlayerMarker || unit != controlledUnit) && (!showPassTargetMarker || unit != passTargets[0])) {
                    kindMark = unit.side + 1;
                } else {
                    kindMark = 0;
                }
                drawRadarDot(aimScreenX, aimScreenY, kindMark);
            }
            ++start;
        }
    }

    /**
     * Allocates 180 empty slots; render() fills them while recording is set.
     */
    public static final void initReplay() {
        frameRing = new int[180][];
        ringWrite = 0;
        ringCount = 0;
        recording = false;
    }

    /**
     * Starts at the oldest frame: ringWrite once the ring is full, else 0. exitAfter makes the
     * replay leave by itself 36 frames after it reaches the newest frame.
     */
    public static final void startReplay(boolean exitAfter) {
        replayActive = true;
        lastHeld = false;
        cursorIndex = 179 == ringCount ? ringWrite : 0;
        exitAfterFade = exitAfter;
        holdTicks = 0;
    }

    /**
     * Allocates the AI arrays. influenceMap still needs initInfluenceMap before update() reads it,
     * and occupancy starts at zero.
     */
    public static final void initAi() {
        sideScores = new int[2][6];
        candidates = new UnitSprite[2];
        sideQueue = new byte[2][11];
        influenceMap = new short[512];
        occupancy = new byte[512];
        rangeLocked = false;
        formationLines = new int[2][3];
        passTargets = new UnitSprite[2];
        supportRunners = new UnitSprite[2];
        targetCells = new int[2];
        targetCells[0] = -1;
        targetCells[1] = -1;
        crossTargets = new UnitSprite[2];
    }

    /**
     * Fills the 32x16 influenceMap from the 8x16 cellWeights in four mirrored copies. Each source row
     * goes to two rows, one counted from the top and one from the bottom. Within a row, one copy
     * is written rightward from column 16 and one, negated, leftward from column 15, so the two
     * halves of the pitch carry opposite signs.
     */
    public static final void initInfluenceMap() {
        for (int i = 0; cellWeights.length != i; i++) {
            // Index i of cellWeights is row i>>4, column i&15. For i=17 (row 1, column 1) the
            // target is 17+16+16 = 49, which is row 1, column 17.
            influenceMap[i + 16 + (i >> 4 << 4)] = cellWeights[i];
            // For i=17 the other three writes go to 46 (row 1, column 14, negated), 465 (row 14,
            // column 17) and 462 (row 14, column 14, negated). All 512 cells are written, so a
            // call resets the map. Row 0 and column 15 of cellWeights become rows 0 and 15 and
            // columns 0 and 31.
            influenceMap[15 + (i >> 4 << 5) - (i & 15)] = (short) (-cellWeights[i]);
            influenceMap[16 + ((15 - (i >> 4)) << 5) + (i & 15)] = cellWeights[i];
            influenceMap[15 + ((15 - (i >> 4)) << 5) - (i & 15)] = (short) (-cellWeights[i]);
        }
    }

    // adds delta to a cell and half of it to the eight neighbouring cells
    private static void addInfluence(int cell, short delta) {
        if (cell == -1) {
            return;
        }

        short half;
        // Halving rounds toward zero: -3 gives -1 just as 3 gives 1. Adding and later removing the
        // same weight therefore leaves neighbours unchanged; a plain -3 >> 1 would give -2.
        if (delta < 0) {
            half = (short) ((delta + 1) >> 1);
        } else {
            half = (short) (delta >> 1);
        }

        influenceMap[cell] = (short) (influenceMap[cell] + delta);
        int row = cell >> 5;
        int index = neighbourOffsets.length;

        while (index >= 2) {
            int dy = neighbourOffsets[--index];
            int dx = neighbourOffsets[--index];
            int neighborCell = cell + dx + (dy << 5);

            // Example: for cell 32 (row 1, column 0) with dx -1, dy 0, the result 31 is in row 0,
            // not row 1, so the wrap is rejected.
            if (neighborCell >= 0 && neighborCell < 512 && (neighborCell >> 5) == row + dy) {
                influenceMap[neighborCell] = (short) (influenceMap[neighborCell] + half);
            }
        }
    }

    /**
     * Same spread as addInfluence, but the sign follows the cell's half. Columns 16-31 (bit 16
     * set) gain delta and columns 0-15 lose it, matching initInfluenceMap's positive right copies
     * and negated left ones.
     */
    public static final void addBallInfluence(int cell, short delta) {
        if (cell == -1) {
            return;
        }

        short half = delta < 0 ? (short) ((delta + 1) >> 1) : (short) (delta >> 1);

        if ((cell & 16) != 0) {
            influenceMap[cell] = (short) (influenceMap[cell] + delta);
        } else {
            influenceMap[cell] = (short) (influenceMap[cell] - delta);
        }

        int row = cell >> 5;
        int index = neighbourOffsets.length;

        while (index >= 2) {
            int dy = neighbourOffsets[--index];
            int dx = neighbourOffsets[--index];
            int neighborCell = cell + dx + (dy << 5);

            if (neighborCell >= 0 && neighborCell < 512 && (neighborCell >> 5) == row + dy) {
                if ((neighborCell & 16) != 0) {
                    influenceMap[neighborCell] = (short) (influenceMap[neighborCell] + half);
                } else {
                    influenceMap[neighborCell] = (short) (influenceMap[neighborCell] - half);
                }
            }
        }
    }

    /**
     * Only side 0 units can be controlled. A change resets the hold counter and blocks automatic
     * switching for 9 calls of autoSelectPlayer.
     */
    public static final void selectPlayer(UnitSprite unit) {
        if (unit != null && unit.side == 0 && controlledUnit != unit) {
            GameCanvas.resetHoldCounter();
            controlledUnit = unit;
            GameCanvas.dirtyFlags |= 128;
            selectCooldown = 9;
        }
    }

    /**
     * Switches to side 0's chase candidate when there is no current unit, side 0 is not flagged to
     * chase, the candidate is under twice the current dist with the current flagsMask bit 4 clear,
     * the current flagsMask bit 2 is clear, or the ball is at z 72 or more. Without a usable
     * candidate it takes the nearest side 0 unit, passing over a status-bit-1 nearest one outside
     * state 8.
     */
    public static final void autoSelectPlayer() {
        if (controlledUnit != null && selectCooldown > 0) {
            --selectCooldown;
        } else {
            UnitSprite unit = candidates[0];
            if (unit != null && ((unit.status & 1) == 0 || currentState == 8)) {
                if (controlledUnit == null || sideScores[0][5] == 0 || (controlledUnit.flagsMask & 4) == 0 && unit.dist < (controlledUnit.dist << 1) || (controlledUnit.flagsMask & 2) == 0 || Focus.focusZ >= 72) {
                    selectPlayer(unit);
                }
            } else {
                UnitSprite[] players = findNearestUnits(0, 2, 0, true, true);
                if (players[0] != null) {
                    if (players[1] != null && (players[0].status & 1) != 0 && currentState != 8) {
                        selectPlayer(players[1]);
                    } else {
                        selectPlayer(players[0]);
                    }
                }
            }
        }
    }

    /**
     * Mode 0 spans x from 400 behind the ball to the table width ahead of it, mode 1 the reverse,
     * other modes centre it; y is set to ±8704. Example: width 5120, mode 1, focusX -10000 gives
     * -15120..-9600, shifted to -13440..-8320 to stay inside ±13440.
     */
    private static void setMarkingRange(int side, int mode) {
        if (rangeLocked) {
            return;
        }

        if (mode == 0) {
            rangeMinX = Focus.focusX - 400;
            rangeMinY = Focus.focusX + sideTables[side][0];
        } else if (mode == 1) {
            rangeMinX = Focus.focusX - sideTables[side][0];
            rangeMinY = Focus.focusX + 400;
        } else {
            rangeMinX = Focus.focusX - (sideTables[side][0] >> 1);
            rangeMinY = Focus.focusX + (sideTables[side][0] >> 1);
        }

        rangeMaxX = 8704;
        rangeMaxY = -8704;
        if (rangeMinX < -13440) {
            rangeMinX = -13440;
            rangeMinY = -13440 + sideTables[side][0];
        } else if (rangeMinY > 13440) {
            rangeMinX = 13440 - sideTables[side][0];
            rangeMinY = 13440;
        }

        rangeLocked = false;
    }

    /**
     * Fixes a 6720-wide x range from minX and a 4352-high y range below maxY, shifted inside
     * ±13440. It stays until unlockMarkingRange.
     */
    public static final void lockMarkingRange(int minX, int maxY) {
        if (rangeLocked) {
            return;
        }

        rangeMinX = minX;
        rangeMinY = minX + 6720;
        rangeMaxX = maxY;
        rangeMaxY = maxY - 4352;
        if (rangeMinX < -13440) {
            rangeMinX = -13440;
            rangeMinY = -6720;
        } else if (rangeMinY > 13440) {
            rangeMinX = 6720;
            rangeMinY = 13440;
        }

        rangeLocked = true;
    }

    public static final void unlockMarkingRange() {
        rangeLocked = false;
    }

    /**
     * Cell centre in world units: columns are 896 wide from x -14336, rows 1243 high downward from
     * y 9944. Example: cell 49 (row 1, column 17) gives x 1344, y 8080.
     */
    public static final void cellCenter(int cell) {
        cellX = ((cell & 31) * 896) - 14336 + (896 >> 1);
        cellY = (9944 - ((cell >> 5) * 1243)) - (1243 >> 1);
    }

    /**
     * Inverse of cellCenter. Example: (1344, 8080) gives cx 15680/896 = 17 and cy 1864/1243 = 1,
     * so cell 49. Division truncates toward zero, so points up to one cell beyond the left or top
     * edge still map to column 0 or row 0.
     */
    public static final int cellAt(int worldX, int worldY) {
        int cx = (worldX + 14336) / 896;
        int cy = (9944 - worldY) / 1243;
        if (cx < 0 || cx >= 32 || cy < 0 || cy >= 16) {
            return -1;
        }
        return cx + (cy << 5);
    }

    /**
     * Single-result version of findNearestUnits. It falls back to the inverted mask only when
     * nothing qualifies.
     */
    public static final UnitSprite findNearestUnit(int side, int flagMask, boolean useCurrentPosition, boolean fallback) {
        int from;
        if (side == 0) {
            from = 0;
        } else {
            from = 11;
        }

        int to = from + 11;
        boolean excludePossessor = (flagMask & 512) != 0;
        UnitSprite best = null;
        int bestDist = 8388607;

        for (int i = to; i-- > from; ) {
            UnitSprite unit = unitSlots[i];
            if ((unit.status & flagMask) != 0 || unit.inactive || excludePossessor && unit == possessor) {
                continue;
            }

            int focusX = Focus.focusX;
            int focusY = Focus.focusY;
            int dx;
            int dy;
            if (useCurrentPosition) {
                dx = focusX - unit.posX;
                dy = focusY - unit.posY;
            } else {
                dx = focusX - unit.homeX;
                dy = focusY - unit.homeY;
            }

            int dist = MathUtil.distance(dx, dy);
            if (dist < bestDist) {
                bestDist = dist;
                best = unit;
            }
        }

        if (best == null && fallback) {
            best = findNearestUnit(side, ~flagMask, useCurrentPosition, false);
        }

        return best;
    }

    /**
     * Returns the count nearest players of a side to the ball, excluding statuses in flagMask,
     * hidden players, and the unit in possession when bit 512 is set. Insertion sort keeps ascending
     * order. If too few qualify and fallback is set, the gaps are filled from players with the
     * opposite mask, and may still be null.
     */
    public static final UnitSprite[] findNearestUnits(int side, int count, int flagMask, boolean useCurrentPosition, boolean fallback) {
        UnitSprite[] nearest = new UnitSprite[count];
        int[] distances = new int[count];

        int from;
        if (side == 0) {
            from = 0;
        } else {
            from = 11;
        }

        int to = from + 11;
        boolean excludePossessor = (flagMask & 512) != 0;
        int entries = 0;
        distances[0] = 8388607;

        for (int i = to; i-- > from; ) {
            UnitSprite unit = unitSlots[i];
            if ((unit.status & flagMask) != 0 || unit.inactive || excludePossessor && unit == possessor) {
                continue;
            }

            if (entries < count) {
                entries++;
            }
            int focusX = Focus.focusX;
            int focusY = Focus.focusY;
            int dx;
            int dy;
            if (useCurrentPosition) {
                dx = focusX - unit.posX;
                dy = focusY - unit.posY;
            } else {
                dx = focusX - unit.homeX;
                dy = focusY - unit.homeY;
            }

            int dist = MathUtil.distance(dx, dy);
            for (int j = entries; j-- > 0; ) {
                if (dist >= distances[j]) {
                    break;
                }

                if (j + 1 < count) {
                    distances[j + 1] = distances[j];
                    nearest[j + 1] = nearest[j];
                }

                distances[j] = dist;
                nearest[j] = unit;
            }
        }

        // When fewer than count qualify, the rest are filled from one search with the inverted
        // mask and no further fallback.
        if (entries < count && fallback) {
            int remaining = count - entries;
            UnitSprite[] others = findNearestUnits(side, remaining, ~flagMask, useCurrentPosition, false);
            for (int i = 0; i < remaining; i++) {
                nearest[entries++] = others[i];
            }
        }

        return nearest;
    }

    /**
     * A cross target is set only when the chaser is wide (|y|≥5161) and deep in the attacking half.
     * Then the highest-ranked visible player of that side within 3072 of the point 8704 toward the
     * centre line at the goal line is the target. Otherwise the chaser itself is.
     */
    private static void updateCrossTarget(int side) {
        UnitSprite chaser;
        if ((chaser = candidates[side]) == null) {
            crossTargets[side] = null;
            return;
        }

        int chaserX = chaser.posX;
        int chaserY;
        if ((chaserY = chaser.posY) > -5161 && chaserY < 5161 || side == 0 && chaserX < 6400 || side == 1 && chaserX > -6400) {
            crossTargets[side] = null;
            return;
        }

        byte[] queue = sideQueue[side];
        // Example: a side 0 chaser at y 6000 gives the point (10624, -2704). sideQueue order
        // decides who is tried first, and the scan stops at the first inactive unit.
        int goalX = side == 0 ? 10624 : -10624;
        int goalY;
        if (chaserY < 0) {
            goalY = chaserY + 8704;
        } else {
            goalY = chaserY - 8704;
        }

        for (int rank = 0; rank < 11; ++rank) {
            UnitSprite other;
            if ((other = unitSlots[queue[rank]]).inactive) {
                break;
            }

            if (MathUtil.distance(other.posX - goalX, other.posY - goalY) < 3072) {
                crossTargets[side] = other;
                return;
            }
        }

        crossTargets[side] = chaser;
    }

    /**
     * Every 16 frames, on a change of defending side, or when forced, marking is rebuilt. Links
     * are cleared, then each attacker in range is paired with the nearest free defender in state
     * 17. The unit in possession is assigned first so it gets a marker on the correct side, then
     * reassigned by distance last.
     */
    public static final void updateMarking(boolean force) {
        int startA;
        int startB;

        // lastSide remembers otherSide, so a change of side rebuilds marking at once. otherSide's
        // slots supply the markers (startA), and the other side's slots the marked units (startB).
        if (lastSide != otherSide || force || (GameCanvas.frameCounter & 15) == 0) {
            if ((lastSide = otherSide) == 0) {
                startA = 0;
                startB = 11;
            } else {
                startA = 11;
                startB = 0;
            }

            if (lastSide == 0) {
                setMarkingRange(lastSide, 1);
            } else {
                setMarkingRange(lastSide, 0);
            }

            for (int i = unitSlots.length; i-- > 0; ) {
                unitSlots[i].markingPartner = null;
            }

            UnitSprite previousCamera = null;
            // The possessor is handled first when it is the other side's chase candidate and lies
            // below formationLines[otherSide][2] for otherSide 0, or at or above it for otherSide
            // 1.
            if (possessor != null && possessor == candidates[1 - lastSide] && ((lastSide == 1) ^ (possessor.posX < formationLines[lastSide][2]))) {
                previousCamera = possessor;
                assignMarker(startA, previousCamera, true, true);
            }

            boolean strict = currentState == 2;
            for (int i = 11; i-- > 0; ) {
                UnitSprite unit = unitSlots[startB + i];
                // Only visible units that are not status bit 1 and have no offsideFlags bit 1,
                // inside the marking box, get a marker. In state 2 the marker must also have the
                // unit within its home-based marking range.
                if ((unit.status & 1) == 0 && unit.posX >= rangeMinX && unit.posX <= rangeMinY && unit.posY >= rangeMaxY && unit.posY <= rangeMaxX && (unit.offsideFlags & 1) == 0 && !unit.inactive && unit != previousCamera) {
                    assignMarker(startA, unit, strict, false);
                }
            }

            if (previousCamera != null) {
                previousCamera.markingPartner = null;
                assignMarker(startA, previousCamera, true, false);
            }
        }
    }

    /**
     * Links anchor and unit both ways. A closer unit replaces the previous partner and unlinks it,
     * so each unit has at most one link.
     */
    private static void assignMarker(int startIndex, UnitSprite anchor, boolean useDistance, boolean requireSameSide) {
        int bestDist = 8388607;

        for (int i = 0; i < 11; i++) {
            UnitSprite unit;

            // Markers must be in state 17, free, visible and not status bit 1. requireSameSide
            // keeps side 0 markers at or below the anchor's x and side 1 markers above it.
            if ((unit = unitSlots[startIndex + i]).state != 17 || unit.markingPartner != null || (unit.status & 1) != 0 || unit.inactive) {
                continue;
            }

            if (requireSameSide && ((unit.side == 1) ^ (unit.posX > anchor.posX))) {
                continue;
            }

            if (useDistance) {
                int dx = anchor.posX - unit.homeX;
                int dy = anchor.posY - unit.homeY;

                if (MathUtil.absValue(dx) > unit.getMarkingRangeX() || MathUtil.absValue(dy) > unit.getMarkingRangeY()) {
                    continue;
                }
            }

            int dist = MathUtil.distance(anchor.posX - unit.posX, anchor.posY - unit.posY);
            if (dist < bestDist) {
                if (anchor.markingPartner != null) {
                    anchor.markingPartner.markingPartner = null;
                }
                anchor.markingPartner = unit;
                unit.markingPartner = anchor;
                bestDist = dist;
            }
        }
    }

    /**
     * Walks slots of the own side backward from an offset given by shootoutRound until a visible player
     * is found. If every player is hidden this never returns. After slot 0 it wraps to slot 10.
     */
    public static UnitSprite pickPenaltyTaker() {
        int baseIndex = (ownSide == 0) ? 0 : 11;
        // Example: round 0 starts at slot 10, round 1 at 9, round 10 at slot 0, and round 11 at 10
        // again. Hidden players are passed over toward lower slots.
        int pos = 11 - shootoutRound % 11;

        for (; ; ) {
            if (pos == 0) {
                pos = 10;
            } else {
                pos--;
            }

            UnitSprite unit = unitSlots[pos + baseIndex];
            if (!unit.inactive) {
                return unit;
            }
        }
    }

    public static final void setupSetPiece() {
        UnitSprite.speedCap = 111;
        // State 16: every unit without status bit 1, on both sides, takes action 37. The rally
        // point is (±6720, 8704) on the lead unit's half.
        if (currentState == 16) {
            UnitSprite.leadUnit = findNearestUnit(0, 1, true, true);

            for (int i = unitSlots.length; i-- > 0; ) {
                UnitSprite unit = unitSlots[i];
                if ((unit.status & 1) == 0) {
                    unitSlots[i].chooseMode(false);
                    unitSlots[i].requestAction(37, false);
                }
            }

            UnitSprite.rallyX = (UnitSprite.leadUnit.posX < 0) ? -6720 : 6720;
            UnitSprite.rallyY = 8704;
        } else {
            // Lead choice: the possessor when "gameFlags bit 4 clear" differs from "side is 1".
            // Otherwise lastToucher under the same test, otherwise the possessor's opponent
            // nearest to the ball.
            if ((gameFlags & 4) == 0 ^ (possessor.side == 1)) {
                UnitSprite.leadUnit = possessor;
            } else if (lastToucher != null && (((gameFlags & 4) == 0) ^ (lastToucher.side == 1))) {
                UnitSprite.leadUnit = lastToucher;
            } else {
                UnitSprite.leadUnit = findNearestUnit(1 - possessor.side, 1, true, true);
            }

            UnitSprite.leadUnit.chooseMode(true);
            UnitSprite.leadUnit.requestAction(37, false);

            int primaryGroupMode = (UnitSprite.leadUnit.modeIndex == 5) ? 3 : UnitSprite.leadUnit.modeIndex;
            // The four nearest teammates of the lead without status bit 1 copy its mode, with mode
            // 5 turned into 3.
            UnitSprite[] group = findNearestUnits(UnitSprite.leadUnit.side, 4, 1, true, true);

            for (int i = group.length; i-- > 0; ) {
                if (group[i] != null && group[i] != UnitSprite.leadUnit) {
                    group[i].modeIndex = primaryGroupMode;
                    group[i].requestAction(37, false);
                }
            }

            // Range covering the other team's slots other than its first (keeper) slot, computed
            // from the taker's slotOffset. It assumes slotOffset is 0 or 11.
            int secondaryGroupMin = 11 - UnitSprite.leadUnit.slotOffset + 1;
            // Example: lead slotOffset 0 gives slots 12-21, and slotOffset 11 gives 1-10.
            int secondaryGroupMax = 11 - UnitSprite.leadUnit.slotOffset + 11;

            for (int i = secondaryGroupMax; i-- > secondaryGroupMin; ) {
                unitSlots[i].requestAction(37, false);
            }

            if (UnitSprite.leadUnit.modeIndex == 0) {
                UnitSprite.rallyY = UnitSprite.leadUnit.posY;
            } else {
                // Rally y is the lead's own y in mode 0, else ±7904 on its side. Rally x is its x
                // clamped to ±11840.
                UnitSprite.rallyY = (UnitSprite.leadUnit.posY > 0) ? 7904 : -7904;
            }

            if (UnitSprite.leadUnit.posX < -11840) {
                UnitSprite.rallyX = -11840;
            } else if (UnitSprite.leadUnit.posX > 11840) {
                UnitSprite.rallyX = 11840;
            } else {
                UnitSprite.rallyX = UnitSprite.leadUnit.posX;
            }

            UnitSprite.rallyOffset = 0;
        }
    }

    /**
     * Stages a penalty. The ball goes to x ±10624 by ownSide, with the camera pinned there through
     * cameraOverride. The taker stands 512 behind the ball at y 256, and the other side's slot-0
     * unit on the goal line at ±13440.
     */
    public static final void setupPenalty(UnitSprite taker) {
        if (ownSide == 0) {
            cameraPanX = 11904;
            Focus.setFocus(10624, 0, 36, true);
        } else {
            cameraPanX = -11904;
            Focus.setFocus(-10624, 0, 36, true);
        }

        cameraPanY = 0;
        followedUnit = null;
        cameraOverride = new int[2];
        cameraOverride[0] = cameraPanX;
        cameraOverride[1] = cameraPanY;
        UnitSprite.speedCap = 83;
        UnitSprite keeper = unitSlots[otherSide * 11];
        if (ownSide == 0) {
            taker.posX = Focus.focusX - 512;
            taker.posY = 256;
            taker.heading = 0;
            keeper.posX = 13440;
            keeper.posY = 0;
            keeper.heading = 128;
        } else {
            taker.posX = Focus.focusX + 512;
            taker.posY = 256;
            taker.heading = 128;
            keeper.posX = -13440;
            keeper.posY = 0;
            keeper.heading = 0;
        }

        candidates[ownSide] = taker;
        candidates[otherSide] = keeper;
        // The human side, 0, controls the taker when it shoots and the keeper when it defends;
        // each case requests its own forced actions.
        if (taker.side == 0) {
            taker.requestAction(7, true);
            keeper.requestAction(36, true);
            selectPlayer(taker);
        } else {
            taker.requestAction(28, true);
            keeper.requestAction(11, true);
            selectPlayer(keeper);
        }

        UnitSprite.sideBehaviourFlags[0] = 66;
        UnitSprite.sideBehaviourFlags[1] = 66;
    }

    /**
     * Swaps source for its prepared replacement (source.substitutionPartner). Position, home, cell and status
     * carry over, so occupancy and the influence map stay consistent. The slot is overwritten.
     */
    public static final UnitSprite substituteUnit(UnitSprite source) {
        UnitSprite replacement = source.substitutionPartner;
        replacement.typeIndex = source.typeIndex;
        replacement.status = source.status;
        replacement.posX = source.posX;
        replacement.posY = source.posY;
        replacement.homeX = source.homeX;
        replacement.homeY = source.homeY;
        replacement.cellIndex = source.cellIndex;
        replacement.onPitch = source.onPitch;
        replacement.substitutionRole = 0;
        replacement.substitutionPartner = null;
        // The replacement restarts in action 32 with status bit 1 and in 17 without, the same
        // split applyLineup uses.
        if ((replacement.status & 1) != 0) {
            replacement.requestAction(32, true);
        } else {
            replacement.requestAction(17, true);
        }

        replacement.facingIndex = 2;
        source.spriteModel = null;
        replacement.createModel();
        unitSlots[replacement.typeIndex + replacement.slotOffset] = replacement;
        GameCanvas.swapPlayers(source.playerIndex, replacement.playerIndex);
        return replacement;
    }

    /**
     * Opponents are slots 11-21; with all false only the first flagsData[8] stay visible. With
     * restore, a returning unit with no queued state resumes its previous state unless that was
     * -1, 38 or 19. In those cases it falls back to 32 or 17 by status bit 1. A unit with no
     * previous state goes back to its home position.
     */
    public static final void showOpponents(boolean all, boolean restore) {
        for (int index = 0; index < 11; ++index) {
            UnitSprite unit = unitSlots[index + 11];
            if (!all && index >= GameCanvas.flagsData[8]) {
                unit.inactive = true;
            } else if (unit.inactive) {
                unit.inactive = false;
                if (restore) {
                    if (unit.queuedState == -1) {
                        if (unit.prevState != -1 && unit.prevState != 38 && unit.prevState != 19) {
                            unit.requestAction(unit.prevState, true);
                        } else if ((unit.status & 1) != 0) {
                            unit.requestAction(32, true);
                        } else {
                            unit.requestAction(17, true);
                        }
                    }

                    if (unit.prevState == -1) {
                        unit.posX = unit.homeX;
                        unit.posY = unit.homeY;
                    }
                }
            }
        }

    }

    /**
     * Reconciles unitSlots with the lineup order in GameCanvas.players. Players moving into a slot
     * take over the state of whoever held it, or the state saved from a player displaced earlier.
     * Keepers are reset into action 32. Players substituted with substitutionRole 2 are cloned and listed
     * in the overlay as pairs.
     */
    public static final void applyLineup(int side) {
        int groupBase;
        int slotBase;
        if (side == 0) {
            groupBase = 0;
            slotBase = 0;
        } else {
            groupBase = 16;
            slotBase = 11;
        }

        // saved holds state under the old slot (typeIndex) of a player moving in. When the loop
        // reaches that slot, the unit object there has already been overwritten. Example swap of
        // slots 3 and 7: at slot 3 the incoming player saves its state as saved[7] and copies the
        // old slot-3 unit. At slot 7 the incoming player copies saved[7]. Slot 10 saves nothing,
        // since no later slot could read it.
        int[][] saved = new int[11][];
        int nameCount = 0;
        String[] names = new String[6];

        for (int slot = 0; slot < 11; ++slot) {
            UnitSprite player = GameCanvas.players[slot + groupBase];
            UnitSprite current = unitSlots[slot + slotBase];
            if (player != current) {
                if (slot < 10) {
                    int[] state = new int[6];
                    state[0] = player.status;
                    state[1] = player.posX;
                    state[2] = player.posY;
                    state[3] = player.homeX;
                    state[4] = player.homeY;
                    state[5] = player.cellIndex;
                    saved[player.typeIndex] = state;
                }

                int oldStatus = player.status;
                int[] state = saved[slot];
                if (state == null) {
                    player.status = current.status;
                    player.posX = current.posX;
                    player.posY = current.posY;
                    player.homeX = current.homeX;
                    player.homeY = current.homeY;
                    player.cellIndex = current.cellIndex;
                } else {
                    player.status = state[0];
                    player.posX = state[1];
                    player.posY = state[2];
                    player.homeX = state[3];
                    player.homeY = state[4];
                    player.cellIndex = state[5];
                }

                player.typeIndex = slot;
                // Units with substitutionRole 2 are not placed here. They fall through to
                // substituteUnit, which puts the replacement in the slot.
                if (player.substitutionRole != 2) {
                    unitSlots[slot + slotBase] = player;
                    // A unit that becomes status bit 1 is rebuilt into action 32, and one that
                    // stops being bit 1 is rebuilt into 17. Other moves keep their model and
                    // action.
                    if ((player.status & 1) != 0) {
                        player.createModel();
                        player.requestAction(32, true);
                        continue;
                    }

                    if ((oldStatus & 1) != 0) {
                        player.createModel();
                        player.requestAction(17, true);
                    }
                    continue;
                }
            }

            if (player.substitutionRole == 2) {
                UnitSprite replacement = substituteUnit(player);
                names[nameCount++] = player.name;
                names[nameCount++] = replacement.name;
            }
        }

        // The overlay lists incoming names first and outgoing names second, in matching order;
        // names holds at most three pairs.
        if (nameCount > 0 && phase != 4 && phase != 5) {
            overlayLines = new String[nameCount];
            int half = nameCount >> 1;

            for (int i = 0; i < half; ++i) {
                overlayLines[i] = names[(i << 1) + 1];
                overlayLines[i + half] = names[i << 1];
            }

            hintTimer = 54;
        }

    }

    /**
     * With fromResult, side 1's formation id keeps its bits in 4032 and gains a value chosen by
     * scoreBoard[1] - scoreBoard[0]: -2 or less, -1, 0, 1, or 2 and more. Formations are then
     * reloaded only for sides whose id no longer matches UnitSprite.formationIds.
     */
    public static final void updateKitFlags(boolean fromResult) {
        if (fromResult) {
            GameCanvas.teamSlots[1][2] &= 4032;
            int difference;
            if ((difference = scoreBoard[1] - scoreBoard[0]) <= -2) {
                GameCanvas.teamSlots[1][2] |= 9;
            } else if (difference == -1) {
                GameCanvas.teamSlots[1][2] |= 25;
            } else if (difference == 0) {
                GameCanvas.teamSlots[1][2] |= 4096;
            } else if (difference == 1) {
                GameCanvas.teamSlots[1][2] |= 38;
            } else {
                GameCanvas.teamSlots[1][2] |= 29;
            }
        }

        boolean firstChanged = UnitSprite.formationIds[0] != GameCanvas.teamSlots[0][2];
        boolean secondChanged = UnitSprite.formationIds[1] != GameCanvas.teamSlots[1][2];
        if (firstChanged || secondChanged) {
            if (!fromResult) {
                GameCanvas.collectGarbage();
            }

            GameCanvas.openResource("/s");
            GameCanvas.loadResource(0, 366);
            GameCanvas.loadFormations();
            if (firstChanged) {
                Steering.loadFormation(0);
            }

            if (secondChanged) {
                Steering.loadFormation(1);
            }

            GameCanvas.releaseResources();
            GameCanvas.formationPositions = null;
            GameCanvas.formationVariants = null;
            GameCanvas.formationLines = null;
        }

    }

    /**
     * Caps value on the side's forward axis: side 0 gets min(value, limit), side 1 max(value,
     * -limit). Example: side 1, value 6826, limit -5120 gives max(6826, 5120) = 6826.
     */
    private static int limitForward(int side, int value, int limit) {
        if (side == 0) {
            if (value < limit) {
                return value;
            }
            return limit;
        }

        if (value > -limit) {
            return value;
        }
        return -limit;
    }

    /**
     * The matching floor: side 0 gets max(value, limit), side 1 min(value, -limit). Example: side
     * 0, value 2000, limit 3520 gives 3520.
     */
    private static int clampOpposite(int side, int value, int limit) {
        if (side == 0) {
            if (value > limit) {
                return value;
            }
            return limit;
        }

        if (value < -limit) {
            return value;
        }
        return -limit;
    }

    /**
     * Scores a shot from (restartX, restartY) against the goal at x=13440. Distance, angle and time
     * each add at least 100. The sum is divided by attemptCount, which must not be 0, then scaled
     * by the drill's flags and the difficulty.
     */
    public static final void computeScore() {
        // Distance points: 100 plus 60/256 per unit beyond 6400, or 105/256 per unit inside it. A
        // distance of 8440 gives 100 + (2040*60 >> 8) = 578.
        shotDistance = MathUtil.distance(restartX - 13440, restartY);
        if (shotDistance > 6400) {
            distancePoints = (100 + (((shotDistance - 6400) * 60) >> 8));
        } else {
            distancePoints = (100 + (((6400 - shotDistance) * 105) >> 8));
        }

        scoreTotal = distancePoints;
        // The angle is folded into 0..128 and pays 14 per unit, so 20 gives 380.
        shotAngle = MathUtil.angleOf(13440 - restartX, -restartY);
        if (shotAngle > 128) {
            shotAngle = 256 - shotAngle;
        }

        anglePoints = 100 + shotAngle * 14;
        scoreTotal += anglePoints;
        // Time pays 2133/256 per tick under 144: 0 ticks gives 1299, 72 ticks 699, and 144 or more
        // 100.
        if (challengeTicks >= 144) {
            timePoints = 100;
        } else {
            timePoints = 100 + (((144 - challengeTicks) * 2133) >> 8);
        }

        scoreTotal += timePoints;
        scoreShare = scoreTotal / attemptCount;
        // Drill flags scale the per-attempt share: both set keeps it, entry 3 alone gives 179/256,
        // entry 2 alone 128/256, and neither 76/256.
        if (drillConfigs[drillIndex][3] == 1 && drillConfigs[drillIndex][2] == 1) {
            scoreAdj = scoreShare;
        } else if (drillConfigs[drillIndex][3] == 1 && drillConfigs[drillIndex][2] == 0) {
            scoreAdj = (scoreShare * 179) >> 8;
        } else if (drillConfigs[drillIndex][3] == 0 && drillConfigs[drillIndex][2] == 1) {
            scoreAdj = (scoreShare << 7) >> 8;
        } else {
            scoreAdj = (scoreShare * 76) >> 8;
        }

        scoreBonus = scoreAdj;
        // Difficulty (flagsData[1]) then scales by 204/256, 1, 307/256 or 358/256 for levels 0 to
        // 3, and the result is added to scoreSum.
        switch (GameCanvas.flagsData[1]) {
            case 0:
                scoreBonus = (scoreBonus * 204) >> 8;
                break;
            case 1:
            default:
                break;
            case 2:
                scoreBonus = (scoreBonus * 307) >> 8;
                break;
            case 3:
                scoreBonus = (scoreBonus * 358) >> 8;
        }

        scoreSum += scoreBonus;
    }
}
