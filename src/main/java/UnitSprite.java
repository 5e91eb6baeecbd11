/**
 * Models one unit on one of two sides and moves it through a numbered state machine once per tick.
 * advanceState first refreshes the vector to the focus point. When nextState differs from state,
 * it runs the old state's exit actions and the new state's entry actions, then the current state's
 * per-tick body, most of which hands off to UnitStateHandler, Autopilot and Steering.
 * Steering.updateSprite runs last unless state 38 is current or pending. Requests are written to
 * nextState by requestAction or requestKick and take effect on the next advanceState call. Static
 * fields such as actionState, the input machine advanced by handleInput, are shared by every unit.
 */
public final class UnitSprite {
    public static final int SCALE_A = MathUtil.sqrt(4096);
    public static final int SCALE_B = MathUtil.sqrt(4194304);
    public static final int SIDE_OFFSET = MathUtil.cosine(80);
    public static final int TURN_RATE = MathUtil.cosine(32);
    public static final int MAX_SPEED = MathUtil.cosine(32);
    public static final int SPEED_RATIO = ((MAX_SPEED - SIDE_OFFSET) * 256) / 142;
    public static final int ROLL_RATE = MathUtil.cosine(32);
    /**
     * Not final, unlike the constants around it. State 9 compares the sine of setPieceAngle
     * against plus and minus this value to bound how far the angle tilts.
     */
    public static int tiltLimit = MathUtil.sine(32);
    public static final int ACCEL_RATE = MathUtil.cosine(36);
    public static int nearLimit;
    public static int farLimit;
    public static int offsetA;
    public static int offsetB;

    /**
     * 0 or 1, set by initType. It indexes the per-side tables in GameEngine, and many branches
     * mirror x positions, velocities or angles for side 1.
     */
    public int side;
    public int slotOffset;
    public int typeIndex;
    public int playerIndex;
    /**
     * Fixed at construction. followRally uses its low two bits to spread followers vertically, so
     * units whose ids share those bits get the same offset.
     */
    public final int id;
    /**
     * Six per-unit values. stats[3] shortens the state 18 cooldown and stats[2] lowers getSpeed by
     * 32 per point.
     */
    public byte[] stats = new byte[6];
    /**
     * createModel reads bits 2 and 3 as an index 0..3 into GameEngine.iconSetB and also reads the
     * low two bits.
     */
    public int appearance;
    public int roleMask;
    public byte secondaryRoles;
    public byte cardFlags;
    public UnitSprite substitutionPartner;
    public String name;
    /**
     * Masks tested against GameCanvas.inputHistory entries. updateKeyCounters and the set-piece
     * states treat leftMask and rightMask as opposite directions on the x axis.
     */
    public static int leftMask;
    public static int rightMask;

    /**
     * Bit flags. initType sets bit 0 for typeIndex 0, and that bit selects the second model set
     * and the fallback state 32. The groups 0x6, 0x38 and 0xc0 pick the tiers in getSpeed and the
     * marking ranges.
     */
    public int status;
    public int posX;
    public int posY;
    /**
     * Point ahead of the unit along its target vector, rebuilt by updateDistance. It equals the
     * position whenever targetSpeed or targetDistance is zero.
     */
    public int leadX;
    public int leadY;
    public int velX;
    public int velY;
    public int speed;
    /**
     * Angle on a 256-step circle, as the & 0xff wrap and the plus or minus 64 quarter turns in
     * state 11 show.
     */
    public int heading;
    public int cellIndex;
    public int action;
    public int launchSpeed;

    /**
     * Shared by all units. Counts the calls for which updateInputSpeed has held targetSpeed at 111
     * since the last press seen at history index 6.
     */
    private static int sprintFrames;

    /**
     * Vector and distance from this unit to the focus point, refreshed by updateDistance at the
     * start of each advanceState and after placements.
     */
    public int dx;
    public int dy;
    public int dist;
    /**
     * State 14 holds back until sideTables[side][9] frames after this frame when the other side
     * touched last.
     */
    public static int lastKickFrame;
    public UnitSprite markingPartner;
    public byte substitutionRole;
    public boolean inactive;
    /**
     * Bit 0 switches the pass-target marker drawn in draw from source row 5 to source row 10.
     */
    public int offsideFlags;

    public static final int[] formationIds = new int[2];

    public static byte[] formationOffsets;
    public static final int[][] formationBounds = new int[2][4];

    public int homeX;
    public int homeY;
    /**
     * State 11 sets headingTarget to a quarter turn off the current heading, with headingStep 256,
     * just before starting one of the dive actions.
     */
    public int headingTarget;
    public int headingStep;
    public boolean diveGround;
    public boolean diveMirrored;

    public boolean divePlanned;
    /**
     * 0 means no dive chosen, and 1 to 4 pick one of four actions in state 11. Entry to state 11
     * clears it and entry to state 36 picks 0..4 at random.
     */
    public static int keeperDive;
    /**
     * Set when the state 7 taker commits to kick 5. While it is set, state 11 steers toward x of
     * minus or plus 13184 on y 0. Entries to states 11 and 36 clear it.
     */
    public static boolean penaltyTaken;

    private UnitStateHandler stateHandler;
    public Autopilot autopilot;

    public static int stageL;
    public static int stageM;
    public static int stageN;
    public static int stageO;

    /**
     * Rebuilt from zero on each updateDistance call. Other code reads bit 1 for facing or
     * nearness, bit 2 for the near range and bit 4 for the closest range. State 0 clears bit 4 by
     * hand with & -5.
     */
    public int flagsMask;

    public static final int[] actionState = new int[6];

    public static int reachCheckFrame;

    public static UnitSprite reachCheckUnit;

    public static boolean reachCheckResult;

    public static int aimVx;
    public static int aimVy;
    public static int aimVz;
    public static int aimDistance;
    public static int aimSpeed;
    public static int aimCosine;

    public int kickX;
    public int kickY;
    public int kickZ;

    /**
     * Shared markers that hold a unit of either side. Entering state 1 or 14 clears each one only
     * when it belongs to the entering unit's side.
     */
    public static UnitSprite returnPassUnit;
    public static UnitSprite runningUnit;
    public static final int[] runPoint = new int[2];

    public boolean onPitch;
    public ActionQueue spriteModel;

    /**
     * Starts at 2, the level band that updateFacing picks when the heading is close to horizontal.
     */
    public int facingIndex = 2;

    private static byte[] modelBytesA;
    private static byte[] modelBytesB;
    private static short[] modelShortsA;
    private static short[] modelShortsB;

    /**
     * -1 means no state. prevState keeps the state left at the last transition, which state 10
     * entry reads. queuedState stores an unforced request made while 38 is pending in nextState.
     */
    public int prevState = -1;
    public int state = -1;
    public int nextState = -1;
    public int queuedState = -1;

    /**
     * Per-state counter whose meaning changes with the state. It counts down in most set pieces,
     * counts up in state 10, and starts below zero in state 13.
     */
    public int cooldown;
    /**
     * Point index along the walk-out route in state 12. In state 30 it is the even start index
     * into jogOffsets.
     */
    public int routeIndex;

    /**
     * Eight values read as four x, y pairs. State 30 entry picks the start pair at random.
     */
    public static final int[] jogOffsets = {1024, 0, -512, 512, 0, -1024, -512, 512};

    /**
     * The unit the others follow in the rally states. headForRally and followRally give it the
     * rally point itself and place the others around it.
     */
    public static UnitSprite leadUnit;

    public int modeIndex;
    public static int rallyX;
    public static int rallyY;
    /**
     * Shared by every follower. headForRally flips its sign on each call and grows it by 800 on
     * the positive turn.
     */
    public static int rallyOffset;
    /**
     * Each value 0..10 appears once and is added to slotOffset, so the order covers the eleven
     * units of a side, with the last entry checked first.
     */
    public static final int[] walkOutOrder = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10};

    /**
     * Two routes selected by GameEngine.introRoute. Route 1 has 12 ints, so three points, each an
     * x, y pair for side 0 followed by one for side 1.
     */
    private static int[][] walkOutRoutes = {
            {16500, 14700, 17200, 14700, 16000, 13300, 16700, 13300, 15500, 11500, 16200, 11500, 14200, 9000, 14700, 8500},
            {-650, 14700, 650, 14700, -650, 13450, 650, 13450, -650, 8022, 650, 8022}};
    /**
     * Written by requestKick and read by performKick. Leaving state 19 sets it to -1.
     */
    private static int kickType;
    /**
     * Shared aim angle for set pieces. Entry to state 8 copies the taker's heading into it, and
     * states 3, 8 and 9 turn it from input.
     */
    public static int setPieceAngle;

    public static short[][][] actionSteps;

    public int auxA;

    public int auxB;

    /**
     * Combined with sideBehaviourFlags[side] and masked by ~behaviourMask, as state 24 entry
     * shows. A behaviourMask of -1 marks a stopped unit in the rally code.
     */
    public int behaviourFlags;
    public int behaviourMask;
    public static final int[] sideBehaviourFlags = new int[2];
    public UnitSprite faceUnit;
    public int faceX;
    public int faceY;
    public int turnMode;
    public int targetSpeed;
    public static int speedCap;
    public int targetX;
    public int targetY;
    /**
     * When true, targetX and targetY are an absolute point. When false, they are a vector from the
     * unit, as updateDistance shows.
     */
    public boolean absoluteTarget;
    public boolean brakeAtTarget;
    /**
     * Length of the target vector. updateDistance sets it only while targetSpeed is nonzero, so
     * otherwise it keeps its last value, which followRally still reads.
     */
    public int targetDistance;
    public int aimX;
    public int aimY;
    public int prevDist;
    public int maxDist;
    public int minDist;
    public int avoidDx;
    public int avoidDy;
    public int pushX;
    public int pushY;
    public int avoidTimer;
    public static final int[][] sideLines = new int[2][4];
    /**
     * One bit per unit at typeIndex + slotOffset. State 4 checks all three masks and states 3 and
     * 5 check only unitsTooClose, each allowing a 13-tick countdown while a bit is set.
     */
    public static int unitsBeyondLine;
    /**
     * Per-side radius around the origin. At state 24 entry, a unit with behaviour bit 0x20 inside
     * this radius is moved to x of minus the radius for side 0, or plus it for side 1.
     */
    public static final int[] ballClearances = new int[2];
    public static int unitsTooClose;
    public static int unitsOutOfBounds;

    /**
     * Creates the handler and autopilot with a reference back to this unit. spriteModel stays null
     * until initType or createModel runs, and draw, drawShadow and updateFacing all use it.
     */
    public UnitSprite(int unitId) {
        stateHandler = new UnitStateHandler(this);
        autopilot = new Autopilot(this);
        id = unitId;
    }

    /**
     * Types 0..10 are side 0. From 11 up the index is rebased to 0 and the unit goes to side 1,
     * with slotOffset = 11 as its roster offset.
     */
    public final void initType(int type) {
        if (type < 11) {
            this.typeIndex = type;
            side = 0;
            slotOffset = 0;
        } else {
            this.typeIndex = type - 11;
            side = 1;
            slotOffset = 11;
        }
        // Status bit 0 must be set before createModel, which reads it to choose the model set and
        // the side index for layer 2.
        if (this.typeIndex == 0) {
            status |= 1;
        }
        createModel();
        // Every unit starts at the same fixed point with no cell and zero velocity. turnMode 2 is
        // also the value restored when leaving states 0, 2 and 37.
        posX = 14592;
        posY = 10200;
        cellIndex = -1;
        velX = 0;
        velY = 0;
        turnMode = 2;
    }

    /**
     * Drops the shared unit markers and the loaded tables. The next createModel call for each
     * model set reads its arrays again from GameEngine, so units created afterwards still get a
     * model.
     */
    public static final void clearCaches() {
        reachCheckUnit = null;
        returnPassUnit = null;
        runningUnit = null;
        leadUnit = null;
        modelBytesA = null;
        modelShortsA = null;
        modelBytesB = null;
        modelShortsB = null;
        formationOffsets = null;
        actionSteps = null;
    }

    /**
     * The exit switch runs on the old state before state is replaced, so exit code sees the old
     * state's setup. The entry switch runs before the per-tick body, so a new state's first body
     * call in the same tick already sees its entry setup.
     */
    public final void advanceState() {
        // An inactive unit with no state clears its bit in the three position masks and does
        // nothing else.
        // The bit index typeIndex + slotOffset is 0..10 for side 0 and 11..21 for side 1.
        if (inactive) {
            if (state == -1) {
                int mask = ~(1 << (typeIndex + slotOffset));
                unitsBeyondLine &= mask;
                unitsTooClose &= mask;
                unitsOutOfBounds &= mask;
                return;
            }
            // An inactive unit that still has a state is forced towards state -1, so the next tick
            // reaches the branch above.
            requestAction(-1, true);
        }
        // Refreshing first lets the entry actions and state bodies read current dx, dy, dist and
        // flagsMask. The inactive branch above skips this.
        updateDistance();
        UnitStateHandler handler;
        // At most one exit and one entry run per call. A request made by an entry or body action
        // is picked up on the next call, except state 10 entry, which switches to 35 itself.
        if ((handler = stateHandler).unit.nextState != handler.unit.state) {
            // Leave the current state
            switch (handler.unit.state) {
                case 10: {
                    handler.endBallHold();
                    break;
                }
                case 19: {
                    UnitSprite unit = handler.unit;
                    // Leaving the kick state discards kickType, so the next state 19 relies on
                    // requestKick setting it again.
                    kickType = -1;
                    unit.behaviourMask = 0;
                    break;
                }
                case 13:
                    Steering.faceBall(handler.unit);
                    break;
                case 11:
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                case 2: {
                    handler.unit.turnMode = 2;
                    break;
                }
                case 31: {
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                }
                case 27:
                    // Pairs with entry to states 6 and 27, which set GameEngine.aimCar to this
                    // unit, so the marker is cleared whichever of them is left.
                    GameEngine.aimCar = null;
                    break;
                case 7: {
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                }
                case 28:
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                case 25:
                    Steering.faceBall(handler.unit);
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                case 32: {
                    UnitStateHandler stateRef = handler;
                    Steering.faceBall(handler.unit);
                    Steering.setBehaviourMask(stateRef.unit, 0);
                    break;
                }
                case 18:
                    Steering.faceBall(handler.unit);
                    break;
                case 29: {
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                }
                case 4: {
                    handler.unit.behaviourMask = 0;
                    break;
                }
                case 3: {
                    handler.unit.behaviourMask = 0;
                    break;
                }
                case 21:
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                case 12: {
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                }
                case 22: {
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                }
                case 36: {
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                }
                case 0:
                    handler.unit.turnMode = 2;
                    break;
                case 20: {
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                }
                case 8:
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                case 30:
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                case 33:
                    Steering.faceBall(handler.unit);
                    break;
                case 35:
                    handler.endBallHold();
                    break;
                case 37: {
                    UnitSprite unit;
                    (unit = handler.unit).turnMode = 2;
                    unit.behaviourMask = 0;
                    break;
                }
                case 6: {
                    GameEngine.aimCar = null;
                    break;
                }
                case 23:
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                case 5:
                    // Leaving state 5 resets the shared input machine, so a charge started during
                    // the throw is not carried into the next state.
                    resetActionState();
                    Steering.faceBall(handler.unit);
                    Steering.setBehaviourMask(handler.unit, 0);
                    break;
                case 38:
                    ActorUpdater.stopAction(handler.unit);
                    break;
                default:
                    break;

            }

            // prevState must be written before state changes, because entry to state 10 reads it
            // to tell a return from state 35 apart from other entries.
            handler.unit.prevState = handler.unit.state;
            handler.unit.state = handler.unit.nextState;

            // Enter the new state
            switch (handler.unit.state) {
                case 13: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviour(handler.unit, 1);
                    Steering.setSpeed(stateRef.unit, 83);
                    stateRef.unit.cooldown = -GameEngine.sideTables[stateRef.unit.side][10];
                    break;
                }
                case 29: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviourMask(handler.unit, -1);
                    stateRef.unit.velX = 0;
                    stateRef.unit.velY = 0;
                    stateRef.unit.cooldown = 18;
                    break;
                }
                case 6: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviour(handler.unit, 1);
                    GameEngine.aimCar = stateRef.unit;
                    break;
                }
                case 3: {
                    UnitStateHandler stateRef = handler;
                    handler.placeForCorner();
                    Steering.setBehaviour(stateRef.unit, 1);
                    Steering.setSpeed(stateRef.unit, 33);
                    // An absolute waypoint at the position the unit has after placeForCorner, with
                    // brake set, so it holds there while the corner is set up.
                    Steering.setWaypoint(stateRef.unit, stateRef.unit.posX, stateRef.unit.posY, true, true);
                    stateRef.unit.cooldown = 0;
                    break;
                }
                case 1: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviour(handler.unit, 1);
                    Steering.setSpeed(stateRef.unit, 0);
                    resetActionState();
                    // Only markers that belong to this side are dropped. The other side keeps its
                    // running and return-pass units.
                    if (runningUnit != null && runningUnit.side == stateRef.unit.side) {
                        runningUnit = null;
                    }
                    if (returnPassUnit != null && returnPassUnit.side == stateRef.unit.side) {
                        returnPassUnit = null;
                    }
                    break;
                }
                case 2:
                    Steering.setBehaviour(handler.unit, 1);
                    break;
                case 22: {
                    UnitStateHandler stateRef = handler;
                    handler.placeForKickOff();
                    stateRef.unit.cooldown = 45;
                    break;
                }
                case 33: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviour(handler.unit, 1);
                    stateRef.unit.cooldown = 0;
                    break;
                }
                case 12: {
                    UnitSprite unit;
                    (unit = handler.unit).behaviourMask = -1;
                    unit.onPitch = false;
                    unit.routeIndex = 0;
                    // Units line up along y 8704, with x from their overall index. A side 0 unit
                    // of type 3 gets (3 - 11) << 8 = -2048, and a side 1 unit of type 3 gets (14 -
                    // 11) << 8 = 768.
                    unit.posX = ((unit.typeIndex + unit.slotOffset) - 11) << 8;
                    unit.posY = 8704;
                    break;
                }
                case 11: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviourMask(handler.unit, -1);
                    Steering.setBehaviour(stateRef.unit, 1);
                    Steering.setSpeed(stateRef.unit, 33);
                    stateRef.unit.velX = 0;
                    stateRef.unit.velY = 0;
                    keeperDive = 0;
                    stateRef.unit.cooldown = 36;
                    penaltyTaken = false;
                    break;
                }
                case 8: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviourMask(handler.unit, 96);
                    stateRef.unit.velX = 0;
                    stateRef.unit.velY = 0;
                    Steering.setBehaviour(stateRef.unit, 1);
                    Steering.setSpeed(stateRef.unit, 33);
                    Steering.setWaypoint(stateRef.unit, stateRef.unit.posX, stateRef.unit.posY, true, true);
                    setPieceAngle = stateRef.unit.heading;
                    break;
                }
                case 7: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviourMask(handler.unit, -1);
                    stateRef.unit.velX = 0;
                    stateRef.unit.velY = 0;
                    resetActionState();
                    break;
                }
                case 32: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviour(handler.unit, 1);
                    Steering.setBehaviourMask(stateRef.unit, 64);
                    break;
                }
                case 18: {
                    UnitStateHandler stateRef = handler;
                    handler.unit.cooldown = 9;
                    // A higher stats[3] lowers the cooldown. For stats[3] 0..3 the shift is 4 and
                    // the cooldown stays 9. For 8..11 the shift is 2, so 9 >> 2 = 2 and the
                    // cooldown becomes 7.
                    int shift = 4 - (stateRef.unit.stats[3] >> 2);
                    stateRef.unit.cooldown -= (9 >> shift);
                    Steering.setSpeed(stateRef.unit, 0);
                    Steering.setBehaviour(stateRef.unit, 1);
                    // Faces one cosine step along the current heading, so the unit keeps its
                    // facing while its speed is set to zero.
                    Steering.facePoint(stateRef.unit, stateRef.unit.posX + MathUtil.cosine(stateRef.unit.heading),
                            stateRef.unit.posY + MathUtil.sine(stateRef.unit.heading));
                    break;
                }
                case 19: {
                    UnitSprite unit;
                    (unit = handler.unit).behaviourFlags = 1;
                    unit.behaviourMask = -1;
                    // Heads for the focus point at speed 83. performKick then runs every tick
                    // while state 19 lasts.
                    Steering.setWaypoint(unit, Focus.focusX, Focus.focusY, true, true);
                    unit.targetSpeed = 83;
                    break;
                }
                case 21: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviourMask(handler.unit, -1);
                    stateRef.unit.velX = 0;
                    stateRef.unit.velY = 0;
                    break;
                }
                case 30: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviour(handler.unit, 1);
                    Steering.setBehaviourMask(stateRef.unit, 8);
                    Steering.setSpeed(stateRef.unit, 83);
                    // Clearing the low bit picks an even start index, 0, 2, 4 or 6, so routeIndex
                    // begins at an x, y pair in jogOffsets.
                    stateRef.unit.routeIndex = MathUtil.randomBelow(jogOffsets.length) & -2;
                    stateRef.unit.cooldown = MathUtil.randomBelow(18);
                    break;
                }
                case 15:
                    Steering.setBehaviour(handler.unit, 1);
                    break;
                case 34: {
                    UnitStateHandler stateRef = handler;
                    handler.placeForGoalKick();
                    Steering.setBehaviour(stateRef.unit, 0);
                    stateRef.unit.cooldown = 45;
                    break;
                }
                case 9: {
                    UnitStateHandler stateRef = handler;
                    handler.placeForGoalKick();
                    Steering.setBehaviour(stateRef.unit, 1);
                    Steering.setSpeed(stateRef.unit, 33);
                    Steering.setWaypoint(stateRef.unit, stateRef.unit.posX, stateRef.unit.posY, true, true);
                    break;
                }
                case 17:
                    Steering.setBehaviour(handler.unit, 1);
                    break;
                case 5: {
                    UnitStateHandler stateRef = handler;
                    handler.placeForThrowIn();
                    stateRef.unit.cooldown = 0;
                    break;
                }
                case 36: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviourMask(handler.unit, -1);
                    Steering.setBehaviour(stateRef.unit, 1);
                    Steering.setSpeed(stateRef.unit, 33);
                    stateRef.unit.velX = 0;
                    stateRef.unit.velY = 0;
                    // Picks keeperDive 0..4 at random here. State 11 entry instead clears it, and
                    // its body sets it from input.
                    keeperDive = MathUtil.randomBelow(5);
                    stateRef.unit.cooldown = 36;
                    penaltyTaken = false;
                    break;
                }
                case 14: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviour(handler.unit, 1);
                    Steering.faceBall(stateRef.unit);
                    stateRef.unit.cooldown = GameEngine.sideTables[stateRef.unit.side][8];
                    if (runningUnit != null && runningUnit.side == stateRef.unit.side) {
                        runningUnit = null;
                    }
                    if (returnPassUnit != null && returnPassUnit.side == stateRef.unit.side) {
                        returnPassUnit = null;
                    }
                    break;
                }
                case 20: {
                    UnitStateHandler stateRef = handler;
                    handler.placeForCorner();
                    Steering.setBehaviour(stateRef.unit, 0);
                    stateRef.unit.cooldown = 45;
                    break;
                }
                case 24: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviourMask(handler.unit, 0);
                    Steering.setBehaviour(stateRef.unit, 32);
                    // Placement only happens while GameEngine.lastToucher is null. Otherwise the
                    // unit keeps its position and only the behaviour settings above change.
                    if (GameEngine.lastToucher == null) {
                        // Scatter around the home spot
                        stateRef.unit.posX = stateRef.unit.homeX + MathUtil.randomBelow(128) - 64;
                        stateRef.unit.posY = stateRef.unit.homeY + MathUtil.randomBelow(128) - 64;
                        stateRef.unit.velX = 0;
                        stateRef.unit.velY = 0;
                        int behaviourBits = (stateRef.unit.behaviourFlags | sideBehaviourFlags[stateRef.unit.side])
                                & ~stateRef.unit.behaviourMask;
                        // Worked case: side 0 with clearance 1000, scattered to a spot 600 from
                        // the origin. The unit is moved to x -1000 with y unchanged.
                        if ((behaviourBits & 0x20) != 0 && MathUtil.distance(stateRef.unit.posX, stateRef.unit.posY)
                                < ballClearances[stateRef.unit.side]) {
                            if (stateRef.unit.side == 0) {
                                stateRef.unit.posX = -ballClearances[stateRef.unit.side];
                            } else {
                                stateRef.unit.posX = ballClearances[stateRef.unit.side];
                            }
                        }
                        stateRef.unit.updateDistance();
                        // dx and dy are recomputed after the move so that the new heading faces
                        // the focus point from the final spot.
                        stateRef.unit.heading = MathUtil.angleOf(stateRef.unit.dx, stateRef.unit.dy);
                    }
                    break;
                }
                case 10: {
                    UnitStateHandler stateRef = handler;
                    // Entered from 35, it stays in state 10 with the input reset. From anywhere
                    // else, state and nextState are both set to 35 at once and the hands setup
                    // runs, so no further transition is pending.
                    if (handler.unit.prevState == 35) {
                        resetActionState();
                        Steering.setBehaviourMask(stateRef.unit, -2);
                        Steering.setSpeed(stateRef.unit, 33);
                    } else {
                        stateRef.unit.nextState = 35;
                        stateRef.unit.state = stateRef.unit.nextState;
                        stateRef.takeBallInHands();
                    }
                    break;
                }
                case 25: {
                    UnitStateHandler stateRef = handler;
                    handler.placeForThrowIn();
                    stateRef.unit.cooldown = 45;
                    break;
                }
                case 31: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviourMask(handler.unit, -1);
                    stateRef.unit.cooldown = 45;
                    break;
                }
                case 23: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviour(handler.unit, 0);
                    Steering.setBehaviourMask(stateRef.unit, 16);

                    // Fixed start at x 0 and y 960 or -960 by side, with opposite quarter-turn
                    // headings. Velocity and cooldown are zeroed after the distance refresh.
                    stateRef.unit.posX = 0;
                    if (stateRef.unit.side == 0) {
                        stateRef.unit.posY = 960;
                        stateRef.unit.heading = -64;
                    } else {
                        stateRef.unit.posY = -960;
                        stateRef.unit.heading = 64;
                    }
                    stateRef.unit.updateDistance();
                    stateRef.unit.velX = 0;
                    stateRef.unit.velY = 0;
                    stateRef.unit.cooldown = 0;
                    break;
                }
                case 35:
                    handler.takeBallInHands();
                    break;
                case 4: {
                    UnitStateHandler stateRef = handler;
                    handler.placeForKickOff();
                    stateRef.unit.cooldown = 0;
                    break;
                }
                case 27: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviour(handler.unit, 1);
                    Steering.setSpeed(stateRef.unit, 83);
                    Steering.setBehaviourMask(stateRef.unit, 0);
                    // A relative waypoint of 0, 0 gives targetDistance 0, so updateDistance leaves
                    // the lead point at the unit itself.
                    Steering.setWaypoint(stateRef.unit, 0, 0, false, false);
                    GameEngine.aimCar = stateRef.unit;
                    break;
                }
                case 28: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviourMask(handler.unit, -1);
                    stateRef.unit.velX = 0;
                    stateRef.unit.velY = 0;
                    stateRef.unit.cooldown = 45;
                    break;
                }
                case 0:
                    Steering.setBehaviour(handler.unit, 1);
                    break;
                case 37: {
                    handler.unit.headForRally();
                    break;
                }
                case 26: {
                    UnitStateHandler stateRef = handler;
                    Steering.setBehaviour(handler.unit, 1);
                    Steering.setSpeed(stateRef.unit, 33);
                    Steering.setBehaviourMask(stateRef.unit, 0);
                    stateRef.unit.cooldown = 9;
                    Steering.setWaypoint(stateRef.unit, 0, 0, false, false);
                    break;
                }
                default:
                    break;

            }

        }

        // Run the current state
        switch (handler.unit.state) {
            case 25:
                handler.takeThrowIn();
                break;
            case 37:
                handler.unit.followRally();
                break;
            case 24: {
                UnitStateHandler stateRef = handler;
                // Waits for GameEngine.currentState 2, then hands off. Units with status bit 0 go
                // to 32 and all others to 17.
                if (GameEngine.currentState == 2) {
                    if ((stateRef.unit.status & 1) != 0) {
                        stateRef.unit.requestAction(32, true);
                    } else {
                        stateRef.unit.requestAction(17, true);
                    }
                }
                break;
            }
            case 7: {
                UnitStateHandler stateRef = handler;
                // Input is read only while no banner shows. Mask 512 enables the shot charge, and
                // once the code reaches 512 the penalty flag is set and kick 5 is requested.
                if (0 == GameCanvas.bannerTimer) {
                    stateRef.unit.handleInput(512);
                    if (actionState[1] == 512) {
                        penaltyTaken = true;
                        stateRef.unit.requestKick(5);
                    }
                }
                break;
            }
            case 35:
                handler.distributeFromHands();
                break;
            case 1: {
                UnitStateHandler stateRef = handler;
                if (GameEngine.controlledUnit != stateRef.unit) {
                    // The fallback used by several states: status bit 0 goes to 32, units of
                    // GameEngine.ownSide go to 16, and the other side's units go to 17.
                    if ((stateRef.unit.status & 1) != 0) {
                        stateRef.unit.requestAction(32, true);
                    } else if (GameEngine.ownSide == stateRef.unit.side) {
                        stateRef.unit.requestAction(16, true);
                    } else {
                        stateRef.unit.requestAction(17, true);
                    }
                    break;
                }
                // A focusZ of 428 or more moves the controlled unit to state 2. State 2 sends it
                // back to 1 only under its own test on focusZ below 428.
                if (Focus.focusZ >= 428) {
                    stateRef.unit.requestAction(2, true);
                    break;
                }
                // Bit 0x80 at history index 4 tries a slide tackle, and the shared input is set
                // idle when one starts.
                if ((GameCanvas.inputHistory[4] & 0x80) != 0 && stateRef.unit.autopilot.trySlideTackle(2)) {
                    actionState[1] = 1;
                    break;
                }
                // With no 0x1010 bit at history index 0, the unit tries to stop the focus. Failing
                // that, it follows direction input and input speed.
                if ((GameCanvas.inputHistory[0] & 0x1010) == 0) {
                    if (!stateRef.unit.autopilot.tryStopBall(0)) {
                        stateRef.unit.steerByInput();
                        stateRef.unit.updateInputSpeed();
                    }
                    break;
                }
                // An opposing holder has this unit in its bit 2 range. A standing tackle is tried
                // first, and if it does not start, the unit chases an intercept point.
                if (GameEngine.possessor != null && GameEngine.possessor.side != stateRef.unit.side &&
                        !GameEngine.possessor.inactive &&
                        (GameEngine.possessor.flagsMask & 2) != 0) {
                    if (!stateRef.unit.autopilot.tryStandingTackle(2)) {
                        // Solve for the time at which the chased unit can be reached
                        int ddx = GameEngine.possessor.posX - stateRef.unit.posX;
                        int ddy = GameEngine.possessor.posY - stateRef.unit.posY;
                        // These solve |d + v t| = 111 t, where d is the offset to the holder and v
                        // is its velocity. 12321 is 111 squared, matching the chase speed set
                        // below. With b = 2 qb, the roots are (-qb ± sqrt(qb² - qa qc)) / qa, all
                        // scaled down by 256.
                        int qa = ((GameEngine.possessor.velX * GameEngine.possessor.velX + GameEngine.possessor.velY * GameEngine.possessor.velY) - 12321) >> 8;
                        int qb = (GameEngine.possessor.velX * ddx + GameEngine.possessor.velY * ddy) >> 8;
                        int qc = (ddx * ddx + ddy * ddy) >> 8;
                        int root;
                        // qa of zero leaves a linear equation with root -qc / (2 qb). No real
                        // solution gives root -1.
                        if (qa == 0) {
                            if (qb != 0) {
                                root = -qc / (qb << 1);
                            } else {
                                root = -1;
                            }
                        } else {
                            int disc;
                            if ((disc = qb * qb - qa * qc) < 0) {
                                root = -1;
                            } else if (disc == 0) {
                                root = (-qb) / qa;
                            } else if (qa > 0) {
                                root = (-qb + MathUtil.sqrt(disc)) / qa;
                            } else {
                                root = (-qb - MathUtil.sqrt(disc)) / qa;
                            }
                        }

                        int aimTx;
                        int aimTy;
                        // A root of zero or less, including the -1 markers and times rounded down
                        // to 0, falls back to the plain vector to the focus point.
                        if (root > 0) {
                            aimTx = (GameEngine.possessor.posX + GameEngine.possessor.velX * root) - stateRef.unit.posX;
                            aimTy = (GameEngine.possessor.posY + GameEngine.possessor.velY * root) - stateRef.unit.posY;
                        } else {
                            aimTx = stateRef.unit.dx;
                            aimTy = stateRef.unit.dy;
                        }

                        // Step sideways when approaching from the front
                        int rx = GameEngine.possessor.posX - stateRef.unit.posX;
                        int ry = GameEngine.possessor.posY - stateRef.unit.posY;
                        if ((GameEngine.possessor.dx * rx + GameEngine.possessor.dy * ry) > 0 &&
                                GameEngine.possessor.dist != 0) {
                            // step scales the holder's dx, dy perpendicular to a length near 200.
                            // With possessor.dist 1000, step is 51200 / 1000 = 51, and (dy * 51)
                            // >> 8 shrinks 1000 to about 199.
                            int step = (200 << 8) / GameEngine.possessor.dist;
                            // The sign of the cross product picks which of the two perpendiculars
                            // is added to the aim vector.
                            if ((GameEngine.possessor.dx * ry) < (GameEngine.possessor.dy * rx)) {
                                aimTx -= (GameEngine.possessor.dy * step) >> 8;
                                aimTy += (GameEngine.possessor.dx * step) >> 8;
                            } else {
                                aimTx += (GameEngine.possessor.dy * step) >> 8;
                                aimTy -= (GameEngine.possessor.dx * step) >> 8;
                            }
                        }

                        Steering.setWaypoint(stateRef.unit, aimTx, aimTy, false, false);
                        // Within 1024 of the aim point, the unit uses GameEngine.topSpeeds[0].
                        // Farther out it uses 111.
                        if (MathUtil.distance(aimTx, aimTy) < 1024) {
                            Steering.setSpeed(stateRef.unit, GameEngine.topSpeeds[0]);
                        } else {
                            Steering.setSpeed(stateRef.unit, 111);
                        }
                    }
                    break;
                }
                // No opposing holder in range. The side's candidate heads for the sideScores point
                // and any other unit runs along dx, dy, both at speed 111.
                if (!stateRef.unit.autopilot.tryStopBall(0)) {
                    if (GameEngine.candidates[stateRef.unit.side] == stateRef.unit) {
                        Steering.setWaypoint(stateRef.unit,
                                GameEngine.sideScores[stateRef.unit.side][0],
                                GameEngine.sideScores[stateRef.unit.side][1], true, false);
                    } else {
                        Steering.setWaypoint(stateRef.unit, stateRef.unit.dx, stateRef.unit.dy, false,
                                false);
                    }
                    Steering.setSpeed(stateRef.unit, 111);
                }
                break;
            }
            case 29:
                handler.waitForRestartKick();
                break;
            case 4: {
                UnitStateHandler stateRef = handler;
                if (0 == GameCanvas.bannerTimer) {
                    // While all three masks are zero, the countdown is reset to 13. Once a bit is
                    // set, input is still read for 13 more ticks and then stops until the masks
                    // clear.
                    if (unitsBeyondLine == 0 && unitsTooClose == 0 && unitsOutOfBounds == 0) {
                        stateRef.unit.cooldown = 13;
                    } else {
                        if (stateRef.unit.cooldown == 0) {
                            break;
                        }
                        stateRef.unit.cooldown--;
                    }
                    stateRef.unit.handleInput(4);
                    if (actionState[1] == 4) {
                        if (stateRef.unit.side == 0) {
                            // The two sides get opposite velocity signs.
                            stateRef.unit.autopilot.setVelocityTo(38, 94);
                        } else {
                            stateRef.unit.autopilot.setVelocityTo(-38, -94);
                        }
                    }
                }
                break;
            }
            case 30:
                handler.jogWhileWaiting();
                break;
            case 10: {
                UnitStateHandler stateRef = handler;
                // Counts ticks in the hands. After 108 ticks, or as soon as another unit is
                // controlled, the state moves to 35.
                stateRef.unit.cooldown++;
                if (GameEngine.controlledUnit == stateRef.unit && stateRef.unit.cooldown <= 108) {
                    if ((GameCanvas.inputHistory[0] & leftMask) != 0) {
                        // Left steps stop at x -12672 for side 0 and at 10624 for side 1. Right
                        // steps stop at -10624 and at 12672, so each side moves in a 2048-wide
                        // band.
                        if ((stateRef.unit.side == 0 && stateRef.unit.posX > -12672) ||
                                (stateRef.unit.side == 1 && stateRef.unit.posX > 10624)) {
                            Steering.setWaypoint(stateRef.unit, stateRef.unit.posX - 256, stateRef.unit.posY, true,
                                    true);
                        }
                    } else if ((GameCanvas.inputHistory[0] & rightMask) != 0) {
                        if ((stateRef.unit.side == 0 && stateRef.unit.posX < -10624) ||
                                (stateRef.unit.side == 1 && stateRef.unit.posX < 12672)) {
                            Steering.setWaypoint(stateRef.unit, stateRef.unit.posX + 256, stateRef.unit.posY, true,
                                    true);
                        }
                    }

                    if (GameEngine.currentState == 8) {
                        // 516 is 512 | 4: a pass code leads to passToOpenMate and a charged shot
                        // leads to playHighBall.
                        stateRef.unit.handleInput(516);
                        if (actionState[1] == 4) {
                            stateRef.unit.autopilot.passToOpenMate(Focus.focusZ, 199,
                                    0, 32);
                        } else if (actionState[1] == 512) {
                            int power;
                            int range;
                            // Same power rule as in performKick: over 355 uses range 2000,
                            // otherwise 1100.
                            if ((power = 256 + (actionState[3] << 8 >> 8)) > 355) {
                                range = 2000;
                            } else {
                                range = 1100;
                            }
                            stateRef.unit.autopilot.playHighBall(range, power, 32);
                        }
                    }
                } else {
                    stateRef.unit.requestAction(35, true);
                }
                break;
            }
            case 38: {
                ActorUpdater.updateActor(handler.unit);
                break;
            }
            case 27:
                handler.moveClearForThrowIn();
                break;
            case 33:
                handler.rushOutForBall();
                break;
            // The controlled unit on the wrong side goes to 1, and one without flag bit 2 goes to
            // 2. Both checks are skipped while GameEngine.currentState is 3.
            case 0: {
                UnitStateHandler stateRef = handler;
                if (GameEngine.controlledUnit == stateRef.unit) {
                    if (GameEngine.currentState != 3) {
                        if (GameEngine.ownSide != stateRef.unit.side) {
                            stateRef.unit.requestAction(1, true);
                            break;
                        }
                        if ((stateRef.unit.flagsMask & 2) == 0) {
                            stateRef.unit.requestAction(2, true);
                            break;
                        }
                    }
                    // Input is read, then steering and speed, then tryAction. In currentState 3
                    // the code is forced idle instead of being carried out.
                    stateRef.unit.handleInput(-1);
                    stateRef.unit.steerByInput();
                    stateRef.unit.updateInputSpeed();
                    if (GameEngine.currentState == 3) {
                        actionState[1] = 1;
                    } else if (!stateRef.unit.tryAction(stateRef.unit.state)) {
                        int waypointY = stateRef.unit.dy;
                        // When a charged shot meets an aim vector whose dot product with the
                        // heading is below minus aimSpeed times MAX_SPEED, the waypoint y moves
                        // 120 against aimVy's sign and the unit faces x plus or minus 13440.
                        if (actionState[1] == 512 &&
                                (aimVx * MathUtil.cosine(stateRef.unit.heading) + aimVy * MathUtil.sine(stateRef.unit.heading)) < -(aimSpeed * MAX_SPEED)) {
                            if (aimVy > 0) {
                                waypointY -= 120;
                            } else {
                                waypointY += 120;
                            }
                            if (stateRef.unit.side == 0) {
                                Steering.facePoint(stateRef.unit, 13440, 0);
                            } else {
                                Steering.facePoint(stateRef.unit, -13440, 0);
                            }
                            // & -5 clears bit 4 of flagsMask, which stays cleared until the next
                            // updateDistance call.
                            stateRef.unit.flagsMask &= -5;
                        }
                        Steering.setWaypoint(stateRef.unit, stateRef.unit.dx, waypointY, false, false);
                    }
                } else {
                    if ((stateRef.unit.status & 1) != 0) {
                        stateRef.unit.requestAction(32, true);
                    } else if (GameEngine.ownSide == stateRef.unit.side) {
                        stateRef.unit.requestAction(16, true);
                    } else {
                        stateRef.unit.requestAction(17, true);
                    }
                }
                break;
            }
            case 12:
                handler.unit.updateWalkOut();
                break;
            case 22:
                handler.takeKickOff();
                break;
            case 18:
                handler.recoverThenRejoin();
                break;
            case 11: {
                UnitStateHandler stateRef = handler;
                // Once penaltyTaken is set, the unit heads to x -13184 for side 0 or 13184 for
                // side 1 on y 0 every tick.
                if (penaltyTaken) {
                    Steering.setBehaviourMask(stateRef.unit, -2);
                    if (stateRef.unit.side == 0) {
                        Steering.setWaypoint(stateRef.unit, -13184, 0, true, true);
                    } else {
                        Steering.setWaypoint(stateRef.unit, 13184, 0, true, true);
                    }
                }
                if (GameEngine.possessor == null) {
                    // Before anyone holds the focus, one input group picks dive 1 or 2 and the
                    // other picks 3 or 4, each at random.
                    if ((GameCanvas.inputHistory[4] & 0x701) != 0) {
                        keeperDive = 1 + MathUtil.randomBelow(2);
                    } else if ((GameCanvas.inputHistory[4] & 0x1c002) != 0) {
                        keeperDive = 3 + MathUtil.randomBelow(2);
                    }
                    break;
                }
                // With no dive chosen, the unit intercepts while the cooldown counts down from 36,
                // then moves to state 32.
                if (keeperDive == 0) {
                    if (stateRef.unit.cooldown != 0) {
                        stateRef.unit.cooldown--;
                        stateRef.unit.autopilot.tryIntercept();
                        break;
                    }
                    stateRef.unit.requestAction(32, true);
                    break;
                }
                // Turn a quarter circle to one side of the current heading
                if ((keeperDive == 1 || keeperDive == 2) ^ (stateRef.unit.side == 0)) {
                    stateRef.unit.headingTarget = stateRef.unit.heading - 64 & 0xff;
                } else {
                    stateRef.unit.headingTarget = stateRef.unit.heading + 64 & 0xff;
                }
                // The target is a quarter turn off the heading with step 256, and then one of four
                // dive actions starts through ActorUpdater.
                stateRef.unit.headingStep = 256;
                switch (keeperDive) {
                    case 1:
                        ActorUpdater.setAction(38, 34, 38, stateRef.unit);
                        break;
                    case 2:
                        ActorUpdater.setAction(38, 33, 38, stateRef.unit);
                        break;
                    case 3:
                        ActorUpdater.setAction(38, 35, 38, stateRef.unit);
                        break;
                    case 4:
                        ActorUpdater.setAction(38, 32, 38, stateRef.unit);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 15:
                handler.chaseBall();
                break;
            case 28:
                handler.takePenalty();
                break;
            case 31:
                handler.takeFreeKick();
                break;
            case 32:
                handler.guardGoal();
                break;
            case 5: {
                UnitStateHandler stateRef = handler;
                // Same 13-tick countdown as state 4, but keyed only on unitsTooClose, and the unit
                // keeps facing the controlled unit.
                Steering.faceUnit(handler.unit, GameEngine.controlledUnit);
                if (unitsTooClose == 0) {
                    stateRef.unit.cooldown = 13;
                } else {
                    if (stateRef.unit.cooldown == 0) {
                        break;
                    }
                    stateRef.unit.cooldown--;
                }
                stateRef.unit.handleInput(68);
                if (actionState[1] == 4) {
                    stateRef.unit.autopilot.throwTo(GameEngine.controlledUnit, false, 29);
                } else if (actionState[1] == 64) {
                    // The charge scales the second argument: charge 0 gives 128 and a full 256
                    // gives 128 + 184 = 312.
                    stateRef.unit.autopilot.setVelocityAt(712, 128 + (actionState[3] * 184 >> 8), 29);
                }
                break;
            }
            case 36:
                handler.facePenalty();
                break;
            case 21:
                handler.waitForGoalKick();
                break;
            case 2: {
                UnitStateHandler stateRef = handler;
                // Only the controlled unit acts here. In currentState 3 it goes to 0, and when its
                // side's candidate has status bit 0 it goes to 1.
                if (GameEngine.controlledUnit == stateRef.unit) {
                    if (GameEngine.currentState == 3) {
                        stateRef.unit.requestAction(0, true);
                    } else if (GameEngine.candidates[stateRef.unit.side] == null ||
                            (GameEngine.candidates[stateRef.unit.side].status & 1) == 0) {
                        if (!stateRef.unit.autopilot.playReturnPass()) {
                            // If sideScores[1 - side][5] is 1 and focusZ is under 428, the unit
                            // goes to state 1 instead of reading input.
                            if (GameEngine.sideScores[1 - stateRef.unit.side][5] == 1 && Focus.focusZ < 428) {
                                stateRef.unit.requestAction(1, true);
                            } else {
                                stateRef.unit.handleInput(-1);
                                // For a shot code with flag bit 1, the unit faces the sum of the
                                // unit vectors toward the focus point and toward x plus or minus
                                // 13440 on y 0. That direction lies midway between the two.
                                if ((stateRef.unit.flagsMask & 1) != 0 &&
                                        (actionState[1] == 256 || actionState[1] == 512)) {
                                    int steerX;
                                    if (stateRef.unit.side == 0) {
                                        steerX = 13440;
                                    } else {
                                        steerX = -13440;
                                    }
                                    int angA = MathUtil.angleOf(Focus.focusX - stateRef.unit.posX, Focus.focusY - stateRef.unit.posY);
                                    int angB = MathUtil.angleOf(steerX - stateRef.unit.posX, 0 - stateRef.unit.posY);
                                    Steering.facePoint(stateRef.unit,
                                            stateRef.unit.posX + MathUtil.cosine(angA) + MathUtil.cosine(angB),
                                            stateRef.unit.posY + MathUtil.sine(angA) + MathUtil.sine(angB));
                                } else {
                                    Steering.faceBall(stateRef.unit);
                                }
                                // Codes 1, 2, 32 and 256 may end the tick with a stop attempt.
                                // Codes 4, 8, 16, 64, 128, 512 and 1024 go straight to tryAction.
                                if ((actionState[1] == 1 || actionState[1] == 2 || actionState[1] == 32 ||
                                        actionState[1] == 256) && stateRef.unit.autopilot.tryStopBall(0)) {
                                    break;
                                }
                                if (!stateRef.unit.tryAction(0)) {
                                    Steering.setSpeed(stateRef.unit, 111);
                                    if (actionState[1] == 1 && (GameCanvas.inputHistory[0] & 0x1ef0f) != 0) {
                                        int moveSx = 0;
                                        int moveSy = 0;
                                        if ((GameCanvas.inputHistory[0] & leftMask) != 0) {
                                            moveSx = -256;
                                        } else if ((GameCanvas.inputHistory[0] & rightMask) != 0) {
                                            moveSx = 256;
                                        }
                                        if ((GameCanvas.inputHistory[0] & 0x701) != 0) {
                                            moveSy = 256;
                                        } else if ((GameCanvas.inputHistory[0] & 0x1c002) != 0) {
                                            moveSy = -256;
                                        }
                                        // The test is true when dx > 0 disagrees with moveSx < 0,
                                        // or dy > 0 with moveSy < 0. For example, dy 400 with
                                        // moveSy 0 gives 1 ^ 0, so the unit heads straight for the
                                        // focus point.
                                        if (((stateRef.unit.dx > 0 ? 1 : 0) ^ (moveSx < 0 ? 1 : 0)) != 0 ||
                                                ((stateRef.unit.dy > 0 ? 1 : 0) ^ (moveSy < 0 ? 1 : 0)) != 0) {
                                            Steering.setWaypoint(stateRef.unit, Focus.focusX, Focus.focusY, true, true);
                                            break;
                                        }
                                    }
                                    // If no run is being followed, the candidate uses the
                                    // sideScores point and other units use the focus point.
                                    if (!stateRef.unit.autopilot.followRun()) {
                                        if (GameEngine.candidates[stateRef.unit.side] == stateRef.unit) {
                                            Steering.setWaypoint(stateRef.unit,
                                                    GameEngine.sideScores[stateRef.unit.side][0],
                                                    GameEngine.sideScores[stateRef.unit.side][1], true, true);
                                        } else {
                                            Steering.setWaypoint(stateRef.unit, Focus.focusX, Focus.focusY, true, true);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // The side's candidate exists and has status bit 0 set, so the unit
                        // returns to state 1.
                        stateRef.unit.requestAction(1, true);
                    }
                } else {
                    if ((stateRef.unit.status & 1) != 0) {
                        stateRef.unit.requestAction(32, true);
                    } else if (GameEngine.ownSide == stateRef.unit.side) {
                        stateRef.unit.requestAction(16, true);
                    } else {
                        stateRef.unit.requestAction(17, true);
                    }
                }
                break;
            }
            case 17:
                handler.defendAndMark();
                break;
            case 26:
                handler.getOpenForThrowIn();
                break;
            case 20:
                handler.takeCorner();
                break;
            case 3: {
                UnitStateHandler stateRef = handler;
                // Angle input and the kick are handled only from GameEngine.subState 3 on with no
                // banner showing.
                if (GameEngine.subState >= 3 && GameCanvas.bannerTimer == 0) {
                    if ((GameCanvas.inputHistory[0] & leftMask) != 0) {
                        if (stateRef.unit.posY > 0) {
                            // setPieceAngle moves 4 per tick but stays inside a band that depends on
                            // the quadrant of the unit's position.
                            if (((stateRef.unit.posX < 0) && setPieceAngle < 192) ||
                                    ((stateRef.unit.posX > 0) && setPieceAngle < 224)) {
                                setPieceAngle += 4;
                            }
                        } else {
                            if (((stateRef.unit.posX < 0) && setPieceAngle > 64) ||
                                    ((stateRef.unit.posX > 0) && setPieceAngle > 32)) {
                                setPieceAngle -= 4;
                            }
                        }
                    } else if ((GameCanvas.inputHistory[0] & rightMask) != 0) {
                        if (stateRef.unit.posY > 0) {
                            if (((stateRef.unit.posX < 0) && setPieceAngle > 160) ||
                                    ((stateRef.unit.posX > 0) && setPieceAngle > 192)) {
                                setPieceAngle -= 4;
                            }
                        } else {
                            if (((stateRef.unit.posX < 0) && setPieceAngle < 96) ||
                                    ((stateRef.unit.posX > 0) && setPieceAngle < 64)) {
                                setPieceAngle += 4;
                            }
                        }
                    }
                    // Places the taker 512 scaled cosine and sine units behind the focus point,
                    // opposite setPieceAngle, so turning the angle walks the unit around the
                    // focus.
                    Steering.setWaypoint(stateRef.unit,
                            Focus.focusX - ((512 * MathUtil.cosine(setPieceAngle)) >> 8),
                            Focus.focusY - ((512 * MathUtil.sine(setPieceAngle)) >> 8), true, true);
                    if (unitsTooClose == 0) {
                        stateRef.unit.cooldown = 13;
                    } else {
                        if (stateRef.unit.cooldown == 0) {
                            break;
                        }
                        stateRef.unit.cooldown--;
                    }

                    // 68 is 64 | 4: a pass code requests kick 0 and a charged high ball requests
                    // kick 3.
                    stateRef.unit.handleInput(68);
                    if (actionState[1] == 4) {
                        stateRef.unit.requestKick(0);
                    } else if (actionState[1] == 64) {

                        stateRef.unit.requestKick(3);
                    }
                }
                break;
            }
            case 13:
                handler.playOnBall();
                break;
            case 6: {
                UnitStateHandler stateRef = handler;
                // In currentState 2 the unit returns to state 0. Otherwise no direction at history
                // index 1 stops it, a direction at index 6 gives 111, and any other direction
                // raises speed to at least 83.
                if (GameEngine.currentState == 2) {
                    stateRef.unit.requestAction(0, true);
                } else {
                    if ((GameCanvas.inputHistory[1] & 0x1ef0f) == 0) {
                        Steering.setSpeed(stateRef.unit, 0);
                    } else if ((GameCanvas.inputHistory[6] & 0x1ef0f) != 0) {
                        Steering.setSpeed(stateRef.unit, 111);
                    } else if (stateRef.unit.targetSpeed < 83) {
                        Steering.setSpeed(stateRef.unit, 83);
                    }
                    // Sideways steps stop 2560 from focusX either way. Vertical steps have no
                    // limit here.
                    if ((GameCanvas.inputHistory[1] & 0x1ef0f) != 0) {
                        int moveSx;
                        if ((GameCanvas.inputHistory[1] & leftMask) != 0 &&
                                stateRef.unit.posX > Focus.focusX - 2560) {
                            moveSx = -256;
                        } else if ((GameCanvas.inputHistory[1] & rightMask) != 0 &&
                                stateRef.unit.posX < Focus.focusX + 2560) {
                            moveSx = 256;
                        } else {
                            moveSx = 0;
                        }
                        int moveSy;
                        if ((GameCanvas.inputHistory[1] & 0x1c002) != 0) {
                            moveSy = -256;
                        } else if ((GameCanvas.inputHistory[1] & 0x701) != 0) {
                            moveSy = 256;
                        } else {
                            moveSy = 0;
                        }
                        Steering.setWaypoint(stateRef.unit, moveSx, moveSy, false, false);
                    }
                }
                break;
            }
            case 34:
                handler.takeGoalKick();
                break;
            case 19:
                handler.unit.performKick();
                break;
            case 8: {
                UnitStateHandler stateRef = handler;
                if (GameEngine.subState >= 3 && GameCanvas.bannerTimer == 0) {
                    int goalDx;
                    // goalDx is the offset from x 13440 for side 0, or from -13440 for side 1, to
                    // the focus point. For side 0 with focusX 10000 it is -3440.
                    if (stateRef.unit.side == 0) {
                        goalDx = Focus.focusX - 13440;
                    } else {
                        goalDx = Focus.focusX + 13440;
                    }
                    int newAngle = setPieceAngle;
                    // When |focusY| is larger than |goalDx|, left and right turn the angle, with
                    // the sign set by focusY. Otherwise up and down turn it, with the sign set by
                    // side.
                    if (Focus.focusY > 0 &&
                            MathUtil.absValue(goalDx) < Focus.focusY) {
                        if ((GameCanvas.inputHistory[0] & leftMask) != 0) {
                            newAngle += 2;
                        } else if ((GameCanvas.inputHistory[0] & rightMask) != 0) {
                            newAngle -= 2;
                        }
                    } else if (Focus.focusY < 0 &&
                            MathUtil.absValue(goalDx) < -Focus.focusY) {
                        if ((GameCanvas.inputHistory[0] & leftMask) != 0) {
                            newAngle -= 2;
                        } else if ((GameCanvas.inputHistory[0] & rightMask) != 0) {
                            newAngle += 2;
                        }
                    } else {
                        if (stateRef.unit.side == 0) {
                            if ((GameCanvas.inputHistory[0] & 0x1c002) != 0) {
                                newAngle += 2;
                            } else if ((GameCanvas.inputHistory[0] & 0x701) != 0) {
                                newAngle -= 2;
                            }
                        } else {
                            if ((GameCanvas.inputHistory[0] & 0x1c002) != 0) {
                                newAngle -= 2;
                            } else if ((GameCanvas.inputHistory[0] & 0x701) != 0) {
                                newAngle += 2;
                            }
                        }
                    }
                    int angleCos = MathUtil.cosine(newAngle);
                    int angleSin = MathUtil.sine(newAngle);
                    // The new angle is used only when it lies within 32 angle units of the
                    // direction from the focus point toward the x plus or minus 13440 point. Other
                    // turns leave both waypoint and angle unchanged.
                    if ((goalDx * angleCos + Focus.focusY * angleSin) <
                            -MathUtil.cosine(32) * MathUtil.distance(goalDx, Focus.focusY)) {
                        int waypointY;
                        // The waypoint y is clamped to -9300..9440, and setPieceAngle is committed
                        // only when the new angle passes the cone test above.
                        if ((waypointY = Focus.focusY - ((angleSin * 1280) >> 8)) < -9300) {
                            waypointY = -9300;
                        } else if (waypointY > 9440) {
                            waypointY = 9440;
                        }
                        Steering.setWaypoint(stateRef.unit, Focus.focusX - ((angleCos * 1280) >> 8), waypointY,
                                true, true);
                        setPieceAngle = newAngle;
                    }

                    // 580 is 512 | 64 | 4, giving kick 7 for a shot, 9 for a high ball and 8 for a
                    // pass.
                    stateRef.unit.handleInput(580);
                    if (actionState[1] == 4) {
                        stateRef.unit.requestKick(8);
                    } else if (actionState[1] == 64) {
                        stateRef.unit.requestKick(9);
                    } else if (actionState[1] == 512) {
                        stateRef.unit.requestKick(7);
                    }
                }
                break;
            }
            case 16:
                handler.supportAttack();
                break;
            case 9: {
                UnitStateHandler stateRef = handler;
                int angleSin = MathUtil.sine(setPieceAngle);
                // Tilting is limited so that sin(setPieceAngle) stays within plus or minus tiltLimit.
                if ((GameCanvas.inputHistory[0] & 0x701) != 0 &&
                        angleSin > -tiltLimit) {
                    if (stateRef.unit.side != 0) {
                        setPieceAngle += 4;
                    } else {
                        setPieceAngle -= 4;
                    }
                } else if ((GameCanvas.inputHistory[0] & 0x1c002) != 0 &&
                        angleSin < tiltLimit) {
                    if (stateRef.unit.side == 0) {
                        setPieceAngle += 4;
                    } else {
                        setPieceAngle -= 4;
                    }
                }

                // 240 shifted by 6 matches 960 shifted by 8, so the taker stands farther behind
                // the focus point than in state 3's 512.
                Steering.setWaypoint(stateRef.unit,
                        Focus.focusX - ((240 * MathUtil.cosine(setPieceAngle)) >> 6),
                        Focus.focusY - ((240 * MathUtil.sine(setPieceAngle)) >> 6), true, true);
                // 516 allows a pass, which requests kick 0, and a shot, which requests kick 1. A
                // high ball code is not acted on here.
                stateRef.unit.handleInput(516);
                if (actionState[1] == 4) {
                    stateRef.unit.requestKick(0);
                } else if (actionState[1] == 512) {
                    stateRef.unit.requestKick(1);
                }
                break;
            }
            case 14: {
                UnitStateHandler stateRef = handler;
                // Checks run in order: control, holding the focus, and not being the side's
                // candidate each hand off to another state at once.
                if (GameEngine.controlledUnit == stateRef.unit) {
                    stateRef.unit.requestAction(0, true);
                    break;
                }
                if (GameEngine.possessor == stateRef.unit) {
                    stateRef.unit.requestAction(13, true);
                    break;
                }
                if (GameEngine.candidates[stateRef.unit.side] != stateRef.unit) {
                    if (GameEngine.ownSide == stateRef.unit.side) {
                        stateRef.unit.requestAction(16, true);
                    } else {
                        stateRef.unit.requestAction(17, true);
                    }
                    break;
                }
                // A status-bit-0 unit holds the focus, so the cooldown is reset and the unit
                // waits.
                if (Focus.focusUnit != null &&
                        (Focus.focusUnit.status & 1) != 0) {
                    stateRef.unit.cooldown = GameEngine.sideTables[stateRef.unit.side][8];
                    break;
                }
                if (GameEngine.lastToucher != null &&
                        GameEngine.lastToucher.side != stateRef.unit.side &&
                        lastKickFrame + GameEngine.sideTables[stateRef.unit.side][9] > GameCanvas.frameCounter) {
                    break;
                }
                // Without flag bit 1 the unit stops and turns to the focus point before doing
                // anything else.
                if ((stateRef.unit.flagsMask & 1) == 0) {
                    Steering.setSpeed(stateRef.unit, 0);
                    Steering.faceBall(stateRef.unit);
                    break;
                }
                if (GameEngine.possessor != null &&
                        GameEngine.possessor.side != stateRef.unit.side &&
                        !GameEngine.possessor.inactive &&
                        (GameEngine.possessor.flagsMask & 2) != 0) {
                    // While the cooldown runs, the unit positions itself instead of tackling. When
                    // the cooldown is zero it falls through to the tackle attempts below.
                    if (stateRef.unit.cooldown != 0) {
                        stateRef.unit.cooldown--;
                        int steerSide;
                        if (stateRef.unit.side == 0) {
                            steerSide = -13440;
                        } else {
                            steerSide = 13440;
                        }
                        int relX = GameEngine.possessor.posX - stateRef.unit.posX;
                        int relY = GameEngine.possessor.posY - stateRef.unit.posY;
                        // True when the vector from the point at x steerSide, y 0 to the holder
                        // and the vector from this unit to the holder are less than a quarter turn
                        // apart.
                        if ((GameEngine.possessor.posX - steerSide) * relX +
                                GameEngine.possessor.posY * relY > 0) {
                            int proj;
                            // The holder moves toward this unit. If the unit is farther than 1024
                            // from the focus, it heads to the sideScores point at 83; otherwise it
                            // stands still.
                            if ((proj = GameEngine.possessor.dx * relX + GameEngine.possessor.dy * relY) > 0) {
                                if (stateRef.unit.dist > 1024) {
                                    Steering.setWaypoint(stateRef.unit,
                                            GameEngine.sideScores[stateRef.unit.side][0],
                                            GameEngine.sideScores[stateRef.unit.side][1], true, true);
                                    Steering.setSpeed(stateRef.unit, 83);
                                    stateRef.unit.cooldown = GameEngine.sideTables[stateRef.unit.side][8];
                                    break;
                                }
                                Steering.setSpeed(stateRef.unit, 0);
                                break;
                            }
                            // perp is |rel| * possessor.dist scaled by 256, so the next test
                            // compares proj against cos(32) times the product of both lengths,
                            // which is a check on the angle between the two vectors.
                            int perp = (MathUtil.distance(relX, relY) * GameEngine.possessor.dist) >> 8;
                            if (proj < -MathUtil.cosine(32) * perp) {
                                Steering.setSpeed(stateRef.unit, 0);
                                break;
                            }
                            // Aims ahead of the holder along its heading by the per-side distance
                            // sideTables[side][7].
                            int offX = (MathUtil.cosine(GameEngine.possessor.heading) *
                                    GameEngine.sideTables[stateRef.unit.side][7]) >> 8;
                            int offY = (MathUtil.sine(GameEngine.possessor.heading) *
                                    GameEngine.sideTables[stateRef.unit.side][7]) >> 8;
                            Steering.setWaypoint(stateRef.unit, GameEngine.possessor.posX + offX,
                                    GameEngine.possessor.posY + offY, true, true);
                            Steering.setSpeed(stateRef.unit, 83);
                            stateRef.unit.cooldown = GameEngine.sideTables[stateRef.unit.side][8];
                            break;
                        }
                    }
                    // Tackles and a stop attempt come first. The shadowing move with the same
                    // sideways step as state 1 runs only when none of them starts.
                    if (!(stateRef.unit.autopilot.considerStandingTackle() ||
                            stateRef.unit.autopilot.considerSlideTackle() ||
                            stateRef.unit.autopilot.tryStopBall(13))) {

                        int tx = stateRef.unit.dx;
                        int ty = stateRef.unit.dy;
                        int relX4 = GameEngine.possessor.posX - stateRef.unit.posX;
                        int relY4 = GameEngine.possessor.posY - stateRef.unit.posY;
                        if (GameEngine.possessor.dx * relX4 + GameEngine.possessor.dy * relY4 > 0 &&
                                GameEngine.possessor.dist != 0) {
                            int step = (200 << 8) / GameEngine.possessor.dist;
                            if ((GameEngine.possessor.dx * relY4) < (GameEngine.possessor.dy * relX4)) {
                                tx -= (GameEngine.possessor.dy * step) >> 8;
                                ty += (GameEngine.possessor.dx * step) >> 8;
                            } else {
                                tx += (GameEngine.possessor.dy * step) >> 8;
                                ty -= (GameEngine.possessor.dx * step) >> 8;
                            }
                        }
                        Steering.setWaypoint(stateRef.unit, tx, ty, false, false);
                        Steering.setSpeed(stateRef.unit, GameEngine.sideTables[stateRef.unit.side][6]);
                    }
                    break;
                }
                // No opposing holder in range, so the unit moves to state 15.
                stateRef.unit.requestAction(15, true);
                break;
            }
            case 23:
                handler.receiveKickOff();
                break;
            default:
                break;
        }

        // While state 38 is current or pending, the sprite update is skipped.
        if (state != 38 && nextState != 38) {
            Steering.updateSprite(this);
        }
    }

    /**
     * Returns one band bit in the low five bits and one case bit above. Bands: 1 is far back, 4 is
     * advanced and wide, 16 is farther up, 8 is midway, 2 is the rest. Cases: 256 for band 1 with
     * an opponent or a high focus, 32 with no usable opponent, then 64 or 128 by whether the
     * opponent is ahead of the heading.
     */
    public final int getThreatFlags() {
        int sideX;
        if (side == 0) {
            sideX = posX;
        } else {
            sideX = -posX;
        }
        int threat;
        // sideX mirrors x for side 1. For side 1 at posX -7000 and posY 0, sideX is 7000; the wide
        // test fails on y, 7000 is not over 8320, and it is over 4480, so the band is 8.
        if (sideX < -6720) {
            threat = 1;
        } else if ((sideX > 6400) && (posY < -5161 || posY > 5161)) {
            threat = 4;
        } else if (sideX > 8320) {
            threat = 16;
        } else if (sideX > 4480) {
            threat = 8;
        } else {
            threat = 2;
        }
        int otherSide = 1 - side;
        UnitSprite other;
        int hasOther;
        // The opponent is ignored when missing, in state 18, or when its sideScores[3] exceeds
        // this side's by 17 or more. A gap of 17 gives 1887, over 1792, while 16 gives 1776.
        if ((other = GameEngine.candidates[otherSide]) == null || other.state == 18 ||
                ((GameEngine.sideScores[otherSide][3] - GameEngine.sideScores[side][3]) *
                        111 > 1792)) {
            hasOther = 0;
        } else {
            hasOther = 1;
        }
        if (threat == 1 && ((hasOther != 0) ||
                Focus.focusZ >= 428)) {
            return threat | 256;
        }

        if (hasOther == 0) {
            return threat | 32;
        }

        if ((MathUtil.cosine(heading) * (other.posX - posX) +
                MathUtil.sine(heading) * (other.posY - posY)) > 0) {
            return threat | 64;
        }
        return threat | 128;
    }

    /**
     * Returns {x, y, z} for one attachment slot, read as three signed bytes from mapData. Rows
     * are 6 bytes per slot, 60 bytes per stance for ground poses and 48 for the others, and the
     * mirrored set starts at a separate base.
     */
    public final int[] computeOffsets(int slot, int baseX, int baseY, boolean mirror, boolean ground) {
        int[] offsets = new int[3];
        int stance;
        // facingIndex 0 maps to stance 0, 1..3 to 0..2, and 4 and above to facingIndex - 2. For
        // facingIndex 3, slot 2, mirror and ground the row is 288 + 120 + 12 = 420, and bytes
        // 423..425 are read.
        if (this.facingIndex == 0) {
            stance = this.facingIndex;
        } else if (this.facingIndex < 4) {
            stance = this.facingIndex - 1;
        } else {
            stance = this.facingIndex - 2;
        }
        int row;
        if (mirror && ground) {
            row = 288 + stance * 60 + slot * 6;
        } else if (!mirror && ground) {
            row = 108 + stance * 60 + slot * 6;
        } else if (mirror && !ground) {
            row = 612 + stance * 48 + slot * 6;
        } else {
            row = 468 + stance * 48 + slot * 6;
        }
        int baseIdx = row + 3;
        // xRaw is widened to int so its sign can be flipped for side 1. All three bytes are read
        // as signed values.
        int xRaw = GameEngine.mapData[baseIdx];
        byte yRaw = GameEngine.mapData[baseIdx + 1];
        byte zRaw = GameEngine.mapData[baseIdx + 2];
        if (side == 1) {
            xRaw = -xRaw;
        }
        // y must be found before x, because x is scaled by a factor that grows with the finished
        // y, baseY included. The y curve uses the same constants as moveHeldBall.
        offsets[2] = (zRaw << 16) / 3672;
        offsets[1] = baseY + ((yRaw * -38101 << 8)) / ((yRaw * 209 + 62199664) >> 8);
        offsets[0] = baseX + (xRaw * (offsets[1] * 209 + 9753856) / 420268);
        return offsets;
    }

    /**
     * Tests four conditions in order and returns at the first that decides. The first two return
     * true outright, the third applies when this unit is its side's candidate, and the fourth when
     * the other side has one.
     */
    public final boolean shouldRetreat() {
        // Input bits 0x60000 at history index 0 return true only for side 0 while sideScores[0][5]
        // is 0.
        if ((GameCanvas.inputHistory[0] & 0x60000) != 0 && side == 0 &&
                GameEngine.sideScores[side][5] == 0) {
            return true;
        }

        int frontX;
        if (side == 1) {
            frontX = 13440;
        } else {
            frontX = -13440;
        }
        // True when the focus point is nearer than this unit to the x plus or minus 13440, y 0
        // point, unless the side's candidate is another unit with flag bit 4.
        if (MathUtil.distance(Focus.focusX - frontX, Focus.focusY) < MathUtil.distance(posX - frontX, posY) &&
                (GameEngine.candidates[side] == null || GameEngine.candidates[side] == this ||
                        (GameEngine.candidates[side].flagsMask & 4) == 0)) {
            return true;
        }
        if (GameEngine.candidates[side] == this) {
            int ownX;
            if (side == 0) {
                ownX = GameEngine.candidates[side].posX - -13440;
            } else {
                ownX = GameEngine.candidates[side].posX - 13440;
            }
            int ownY = GameEngine.candidates[side].posY;
            int ownDist = MathUtil.distance(ownX, ownY);
            // The candidate returns false only if an opponent candidate exists, this side's
            // sideScores[3] is at least the other's, a value of 20 also needs sideScores[4] at
            // least the other's, and any one of the four last alternatives holds.
            if (GameEngine.candidates[1 - side] != null &&
                    GameEngine.sideScores[side][3] >= GameEngine.sideScores[1 - side][3] &&
                    (GameEngine.sideScores[side][3] != 20 ||
                            GameEngine.sideScores[side][4] >= GameEngine.sideScores[1 - side][4]) &&
                    ((ownX << 8 >= -ownDist * MathUtil.cosine(32) && side == 1) ||
                            (ownX << 8 <= ownDist * MathUtil.cosine(32) && side == 0) ||
                            (ownX * MathUtil.cosine(GameEngine.candidates[1 - side].heading) +
                                    ownY * MathUtil.sine(GameEngine.candidates[1 - side].heading)) >= 0 ||
                            (GameCanvas.flagsData[1] == 2 &&
                                    ownDist >= 1536 + GameCanvas.flagsData[8] * 6144 / 11))) {
                return false;
            }
            return true;
        }
        if (GameEngine.candidates[1 - side] != null) {
            int ownX;
            if (side == 0) {
                ownX = -(GameEngine.candidates[1 - side].posX - -13440);
            } else {
                ownX = GameEngine.candidates[1 - side].posX - 13440;
            }
            int otherDist = MathUtil.distance(ownX, GameEngine.candidates[1 - side].posY);
            // A non-candidate returns true only when every test holds: focusX is past 7808, the
            // opponent candidate has flag bit 2 and lies within a cone, focusX is within 256 of
            // the other side's offside line, and the opponent candidate is nearer than its own.
            if (GameEngine.candidates[side] != this && GameEngine.candidates[side] != null &&
                    ((side == 0 && Focus.focusX < -7808) ||
                            (side == 1 && Focus.focusX > 7808)) &&
                    (GameEngine.candidates[1 - side].flagsMask & 2) != 0 &&
                    ((ownX << 8 < -otherDist * MathUtil.cosine(32) && side == 1) ||
                            (ownX << 8 > otherDist * MathUtil.cosine(32) && side == 0)) &&
                    Focus.focusX < GameEngine.offsideLines[1 - side] + 256 &&
                    Focus.focusX > GameEngine.offsideLines[1 - side] - 256 &&
                    MathUtil.distance(GameEngine.candidates[1 - side].posX - posX,
                            GameEngine.candidates[1 - side].posY - posY) <
                            MathUtil.distance(GameEngine.candidates[side].posX - posX,
                                    GameEngine.candidates[side].posY - posY)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Recomputes the vector and distance to the focus point, the lead point leadX, leadY and the
     * flagsMask bits. flagsMask is rebuilt from zero on every call.
     */
    public final void updateDistance() {
        dx = Focus.focusX - posX;
        dy = Focus.focusY - posY;
        dist = MathUtil.distance(dx, dy);
        flagsMask = 0;
        leadX = posX;
        leadY = posY;
        // The lead point and targetDistance are updated only while targetSpeed is nonzero.
        // Otherwise targetDistance keeps its previous value.
        if (targetSpeed != 0) {
            int tx;
            int ty;
            if (absoluteTarget) {
                tx = targetX - posX;
                ty = targetY - posY;
            } else {
                tx = targetX;
                ty = targetY;
            }
            targetDistance = MathUtil.distance(tx, ty);
            if (targetDistance != 0) {
                // leadX, leadY are moved targetSpeed * 6 units along the target vector: with
                // targetSpeed 83 the lead is 498 units whatever targetDistance is. A zero
                // targetDistance leaves the lead at the current position.
                int lead = ((targetSpeed * 6) << 8) / targetDistance;
                leadX += (tx * lead) >> 8;
                leadY += (ty * lead) >> 8;
            }
        }
        int dot;
        // Bit 1 needs a non-negative dot product with the heading, meaning the focus is ahead or
        // level, or a distance of at most 240.
        if ((dot = dx * MathUtil.cosine(heading) + dy * MathUtil.sine(heading)) >= 0 || dist <= 240) {
            flagsMask |= 1;
        }
        // Bit 2: within 960 units and ahead, or within 480 in any direction. Bit 4 below
        // additionally needs 240 units, a Focus.focusZ of at most 214 and no other unit holding the
        // focus.
        if (dist <= 960 && (dot >= 0 || dist <= 480)) {
            flagsMask |= 2;
            if (Focus.focusZ <= 214 && dist <= 240 && (dot >= 0 || dist <= 120) &&
                    (Focus.focusUnit == null || Focus.focusUnit == this)) {
                flagsMask |= 4;
            }
        }
    }

    /**
     * The status groups are checked in order and the first match wins. Both of the first two
     * groups give 3840, 0xc0 gives 1280, and a unit with none of these bits gets 0.
     */
    public final int getMarkingRangeX() {
        if ((status & 6) != 0) {
            return 3840;
        }
        if ((status & 0x38) != 0) {
            return 3840;
        }
        if ((status & 0xc0) != 0) {
            return 1280;
        }
        return 0;
    }

    /**
     * Any of the three status groups gives 4352, and none gives 0.
     */
    public final int getMarkingRangeY() {
        if ((status & 6) != 0) {
            return 4352;
        }
        if ((status & 0x38) != 0) {
            return 4352;
        }
        if ((status & 0xc0) != 0) {
            return 4352;
        }
        return 0;
    }

    /**
     * In currentState 10, 6 or 9, any status group gives a flat 768. Otherwise the group's
     * per-side table value is used, adjusted by stats[2].
     */
    public final int getSpeed() {

        if (GameEngine.currentState == 10 || GameEngine.currentState == 6 ||
                GameEngine.currentState == 9) {
            if ((status & 6) != 0) {
                return 768;
            }
            if ((status & 0x38) != 0) {
                return 768;
            }
            if ((status & 0xc0) != 0) {
                return 768;
            }

            return 0;
        }

        int tuned;
        if ((status & 6) != 0) {
            tuned = GameEngine.sideTables[side][1];
        } else if ((status & 0x38) != 0) {
            tuned = GameEngine.sideTables[side][2];
        } else if ((status & 0xc0) != 0) {
            tuned = GameEngine.sideTables[side][3];
        } else {

            return 0;
        }

        // Each point of stats[2] costs 32. stats[2] of 4 adds 512 - 128 = 384 to the table value,
        // and 16 or more adds nothing or subtracts.
        return tuned + (512 - (stats[2] << 5));
    }

    /**
     * targetSpeed holds 111 for up to 18 frames after a fresh direction press, then drops to 83.
     * It is 0 when no direction is held and the unit is idle, out of range, or inside the close
     * range.
     */
    private void updateInputSpeed() {
        if (GameEngine.controlledUnit != this) {
            return;
        }

        // With no direction at history index 1, speed drops to 0 when the input is idle, when flag
        // bit 2 is clear, or when flag bit 4 is set.
        if ((GameCanvas.inputHistory[1] & 0x1ef0f) == 0 &&
                (actionState[1] == 1 || (flagsMask & 2) == 0 || (flagsMask & 4) != 0)) {
            targetSpeed = 0;
            return;
        }

        // A direction at index 6 restarts the count at 0. After that, targetSpeed stays 111 for 18
        // more calls and then drops to 83.
        if ((GameCanvas.inputHistory[6] & 0x1ef0f) != 0) {
            sprintFrames = 0;
            targetSpeed = 111;
            return;
        }
        if (targetSpeed >= 111 && sprintFrames < 18) {
            sprintFrames++;
            targetSpeed = 111;
            return;
        }
        targetSpeed = 83;
    }

    /**
     * Sets a relative waypoint from the direction bits, but only for the controlled unit with an
     * idle input code and some direction held at history index 1.
     */
    private void steerByInput() {
        int moveSx;
        if (GameEngine.controlledUnit != this) {
            return;
        }
        if (actionState[1] != 1) {
            return;
        }
        if ((GameCanvas.inputHistory[1] & 0x1ef0f) == 0) {
            return;
        }

        if ((GameCanvas.inputHistory[1] & leftMask) != 0) {
            moveSx = -256;
        } else if ((GameCanvas.inputHistory[1] & rightMask) != 0) {
            moveSx = 256;
        } else {
            moveSx = 0;
        }

        // The vertical bit groups take priority. A pure sideways press gives y 0, and a plain
        // vertical press gives x 0.
        if ((GameCanvas.inputHistory[1] & 0x1c002) != 0) {
            Steering.setWaypoint(this, moveSx, -256, false, false);
        } else if ((GameCanvas.inputHistory[1] & 0x701) != 0) {
            Steering.setWaypoint(this, moveSx, 256, false, false);
        } else if (moveSx != 0) {
            Steering.setWaypoint(this, moveSx, 0, false, false);
        }
    }

    /**
     * Advances the shared input state machine in actionState: [0] frame of last change, [1]
     * current action code, [2] tap counter, [3] charge 0..256, [4] and [5] direction counters.
     * allowedActions is a mask of the action codes the caller allows.
     */
    public final void handleInput(int allowedActions) {
        // State 5 reads input even when another unit is controlled.
        if (GameEngine.controlledUnit != this && state != 5) {
            return;
        }

        if ((GameCanvas.inputHistory[4] & 0x1010) != 0) {
            // A 0x1010 press at index 4 chooses by the current code. A pass with the bit also at
            // index 6 becomes 8. A shot in near range with a low focus becomes 1024. Other charges
            // cancel to 1, and everything else starts a tap at 2. Only 8 and 1024 depend on
            // allowedActions.
            if (actionState[1] == 4 &&
                    (GameCanvas.inputHistory[6] & 0x1010) != 0 &&
                    (allowedActions & 8) != 0) {
                actionState[1] = 8;
            } else if ((actionState[1] == 256 || actionState[1] == 512) &&
                    (flagsMask & 2) != 0 &&
                    Focus.focusZ < 72 &&
                    (allowedActions & 1024) != 0) {
                actionState[1] = 1024;
            } else if (actionState[1] == 256 ||
                    actionState[1] == 512 ||
                    actionState[1] == 32 ||
                    actionState[1] == 64) {
                actionState[1] = 1;
                actionState[3] = 0;
                actionState[2] = 0;
            } else {
                actionState[1] = 2;
                actionState[3] = 0;
                actionState[2] = 0;
            }
            actionState[0] = GameCanvas.frameCounter;
            return;
        }
        // A 0x80 press starts the shot charge at code 256. Permission is checked against bit 512,
        // the code the charge grows into.
        if ((GameCanvas.inputHistory[4] & 0x80) != 0) {
            if ((allowedActions & 512) != 0) {
                actionState[1] = 256;
                actionState[3] = 0;
                actionState[2] = 0;
                actionState[0] = GameCanvas.frameCounter;
                return;
            }
        }
        if ((GameCanvas.inputHistory[4] & 0x60000) != 0) {
            if ((allowedActions & 16) != 0) {
                actionState[1] = 16;
                actionState[3] = 0;
                actionState[2] = 0;
                actionState[0] = GameCanvas.frameCounter;
                return;
            }
        }
        // From code 2, a 0x1010 bit at index 9 makes a pass if bit 4 is allowed.
        if (actionState[1] == 2) {
            if ((GameCanvas.inputHistory[9] & 0x1010) != 0) {
                if ((allowedActions & 4) != 0) {
                    actionState[1] = 4;
                    actionState[0] = GameCanvas.frameCounter;
                    return;
                }
            }
            if ((GameCanvas.inputHistory[0] & 0x1010) != 0) {
                // Three held calls raise the tap counter to 3, and the fourth becomes 128 when a
                // cross target exists and 128 is allowed, or the high-ball charge 32 when 64 is
                // allowed. Otherwise the code stays 2.
                if (actionState[2] < 3) {
                    actionState[2]++;
                } else if (GameEngine.crossTargets[side] != null && (allowedActions & 128) != 0) {
                    actionState[1] = 128;
                } else if ((allowedActions & 64) != 0) {
                    actionState[1] = 32;
                    actionState[3] = 0;
                }
                actionState[0] = GameCanvas.frameCounter;
                return;
            }
        } else if (actionState[1] == 32) {
            // Charge grows 25 per held call. From 0, ten calls reach 250 and the eleventh caps at
            // 256, so the next call switches to 64 even if the bit is still held.
            if ((GameCanvas.inputHistory[9] & 0x1010) != 0 ||
                    actionState[3] >= 256) {
                actionState[1] = 64;
                actionState[0] = GameCanvas.frameCounter;
                return;
            }
            if ((GameCanvas.inputHistory[0] & 0x1010) != 0) {
                actionState[3] += 25;
                if (actionState[3] > 256) {
                    actionState[3] = 256;
                }
                actionState[0] = GameCanvas.frameCounter;
                return;
            }
        } else if (actionState[1] == 256) {
            // Charge grows 51 per call with either bit group held. Five calls reach 255 and the
            // sixth caps at 256, so the seventh turns the code into 512.
            if ((GameCanvas.inputHistory[9] & 0x80) != 0 ||
                    actionState[3] >= 256) {
                actionState[1] = 512;
                actionState[0] = GameCanvas.frameCounter;
            } else if ((GameCanvas.inputHistory[0] & 0x1090) != 0) {

                actionState[3] += 51;
                if (actionState[3] > 256) {
                    actionState[3] = 256;
                }
                actionState[0] = GameCanvas.frameCounter;
            }
            // Direction counters run on every call while the code is 256, including the call that
            // switches to 512.
            updateKeyCounters();
        }
    }

    /**
     * For the controlled unit holding a pass code, a 0x1010 bit at history index 6 starts a
     * one-two toward the side's pass target.
     */
    public final void pollTarget() {
        if (GameEngine.controlledUnit != this) {
            return;
        }
        if (actionState[1] == 4) {
            if ((GameCanvas.inputHistory[6] & 0x1010) != 0) {
                autopilot.startOneTwo(GameEngine.passTargets[side]);
            }
        } else {
            return;
        }
    }

    /**
     * actionState[4] counts up and down presses and actionState[5] counts right and left presses,
     * one step per call. Three calls holding up give 3, and an opposite press counts back.
     */
    public static void updateKeyCounters() {
        if ((GameCanvas.inputHistory[0] & 0x701) != 0) {
            actionState[4]++;
        } else if ((GameCanvas.inputHistory[0] & 0x1c002) != 0) {
            actionState[4]--;
        }

        if ((GameCanvas.inputHistory[0] & rightMask) != 0) {
            actionState[5]++;
        } else if ((GameCanvas.inputHistory[0] & leftMask) != 0) {
            actionState[5]--;
        }
    }

    /**
     * Turns the pending action code into an autopilot call. It returns true only when one was
     * carried out, and falls back to the default action when speed is set or the action is
     * idle.
     */
    private boolean tryAction(int mode) {
        if (GameEngine.controlledUnit != this) {
            return false;
        }

        switch (actionState[1]) {
            case 8: {
                if (autopilot.passIntoSpace(GameEngine.passTargets[side], false, mode)) {
                    return true;
                }
                break;
            }
            case 16: {
                if (autopilot.playOneTwo(GameEngine.passTargets[side], false, mode)) {
                    return true;
                }
                break;
            }
            case 512:
                if (autopilot.shootAtGoal(mode)) {
                    return true;
                }
                break;
            case 64: {
                // Power is 256 + charge * 99 >> 8, so a full charge of 256 gives 355 and no charge
                // gives 256.
                if (autopilot.playHighBall(950, 256 + (actionState[3] * 99 >> 8),
                        mode)) {
                    return true;
                }
                break;
            }
            case 1024:
                if (autopilot.trySidestep(mode)) {
                    ActorUpdater.setAction(38, 20, mode, this);
                    return true;
                }
                break;
            case 128:
                if (autopilot.tryLongBall(mode)) {
                    return true;
                }
                break;
            case 4: {
                if (autopilot.passTo(GameEngine.passTargets[side], 0, 355,
                        false, mode)) {
                    return true;
                }
                break;
            }
            default:
                break;
        }
        // After a failed or idle code, carrying is tried when the unit has speed or the code is
        // idle.
        if ((speed != 0) || actionState[1] == 1) {
            if (autopilot.carryToTarget(mode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * actionState[0] records the frame of the last change, so an input code left unchanged for 27
     * frames falls back to idle.
     */
    public static final void checkTimeout() {
        if (actionState[0] + 27 <= GameCanvas.frameCounter) {
            resetActionState();
        }
    }

    /**
     * Also zeroes GameEngine.tickCounter, so every input reset restarts that counter too.
     */
    public static final void resetActionState() {
        actionState[1] = 1;
        actionState[3] = 0;
        actionState[2] = 0;
        actionState[0] = GameCanvas.frameCounter;
        actionState[4] = 0;
        actionState[5] = 0;
        GameEngine.tickCounter = 0;
    }

    /**
     * Layers 1 to 3 are drawn first, layer 4 only while this unit holds the focus, then layers 5
     * and 6. The animation advances only when the game is not paused.
     */
    public final void draw(int x, int y) {
        int layerIdx;
        for (layerIdx = 1; layerIdx < 4; layerIdx++) {
            spriteModel.draw(x, y, layerIdx, true);
        }

        if (moveHeldBall(true)) {
            spriteModel.draw(x, y, 4, true);
        }

        spriteModel.draw(x, y, 5, true);
        spriteModel.draw(x, y, 6, true);

        if (!GameEngine.paused) {
            spriteModel.advance();
        }

        int frame;
        // The controlled-unit marker uses source row 0. The pass-target marker for side 0's target
        // uses row 5 or 10. Other units return without a marker.
        if ((GameEngine.showPlayerMarker) && this == GameEngine.controlledUnit) {
            frame = 0;
        } else if (!(GameEngine.showPassTargetMarker) || this != GameEngine.passTargets[0]) {
            return;
        } else {
            if ((offsideFlags & 1) == 0) {
                frame = 5;
            } else {
                frame = 10;
            }
        }

        GameCanvas.graphics.drawRegion(GameEngine.spriteSheet, 0, frame, 8, 5, 0, x, y - 32, 17);

    }

    /**
     * Keeps the held focus moving and the animation running for a unit that is not drawn, without
     * drawing the focus when it is released.
     */
    public final void advanceOffscreen() {

        moveHeldBall(false);
        if (!GameEngine.paused) {
            spriteModel.advance();
        }
    }

    /**
     * While this unit holds the focus, moves the focus point with the sprite's animation. When the
     * animation bits read zero, it releases the focus and, if drawBall is set, projects the focus
     * point and draws it there.
     */
    private boolean moveHeldBall(boolean drawBall) {
        if (Focus.focusUnit != this) {
            return false;
        }
        if (spriteModel.frameWidth(4) == 0) {
            Focus.focusUnit = null;
            if (drawBall) {
                GameEngine.projectPoint(Focus.focusX, Focus.focusY, Focus.focusZ, GameEngine.mirrored);
                Focus.draw(GameEngine.viewX, GameEngine.viewY);
            }

            return false;
        }
        // dxCam and dyCam are twice the layer-4 frame centre offset. The divisor 840536 is twice
        // the 420268 used in computeOffsets, so the doubling cancels.
        int dxCam = (spriteModel.offsetX(4) << 1) + spriteModel.frameWidth(4);
        int dyCam = (spriteModel.offsetY(4) << 1) + spriteModel.frameHeight(4);
        int depth;
        int scaleY;
        int shiftX;
        // depth adds the scaled focusZ to dyCam << 7, which is half of dyCam shifted by 8, and
        // runs it through the same y curve as computeOffsets.
        scaleY = ((depth = ((Focus.focusZ * 3672) >> 8) + (dyCam << 7)) *
                -38101) / ((depth * 209 + 62199664) >> 8);

        shiftX = dxCam * (scaleY * 209 + 9753856) / 840536;
        if (GameEngine.mirrored) {
            Focus.focusX = posX - shiftX;
        } else {
            Focus.focusX = posX + shiftX;
        }
        Focus.focusY = posY + scaleY;

        return true;
    }

    /**
     * The shadow is layer 0, drawn with the facing band set from facingIndex.
     */
    public final void drawShadow(int x, int y) {
        spriteModel.setFacingBand(facingIndex);
        spriteModel.draw(x, y, 0, true);
    }

    /**
     * Picks facingIndex 0..4 from the heading: 2 when |sin| is under half of |cos|, 3 or 1 when it
     * is steeper, and 4 or 0 when |sin| is at least twice |cos|. Positive sin gives 3 and 4,
     * negative gives 1 and 0. The 64-bit masks, indexed by sequence >> 1, force or block those bands
     * for particular poses.
     */
    public final void updateFacing() {
        int cosH = MathUtil.cosine(heading);
        int sinH = MathUtil.sine(heading);
        // The pose bit selects the flags. fC lets a pose leave band 2 at any angle. fB needs fC to
        // leave band 2 but then forces the outer band. fA keeps a pose out of the outer band
        // unless fB is set.
        long mask = 1L << (spriteModel.sequence >> 1);
        int fA = (0x1FE980B800000000L & mask) != 0 ? 1 : 0;
        int fB = (0x8E0C0C00000000L & mask) != 0 ? 1 : 0;
        int fC = (0xC0400C00000L & mask) != 0 ? 1 : 0;
        int lim = MathUtil.absValue(cosH);
        if (sinH >= 0) {
            // Worked case with no flags: sin 100 and cos 150 give 100 >= 75, so the band tilts,
            // and 100 < 300, so facingIndex is 3.
            if (sinH >= (lim >> 1) && fB == 0 || fC != 0) {
                if (sinH >= (lim << 1) && fA == 0 || fB != 0) {
                    facingIndex = 4;
                    // In an outer band, poses missing from this mask set transform 0 and return,
                    // skipping the mirroring choice below.
                    if ((0x3C3F378000L & mask) == 0) {
                        spriteModel.transform = 0;
                        return;
                    }
                } else {
                    facingIndex = 3;
                }
            } else {
                facingIndex = 2;
            }
        } else if (sinH <= -(lim >> 1) && fB == 0 || fC != 0) {
            if (sinH <= -(lim << 1) && fA == 0 || fB != 0) {
                facingIndex = 0;
                if ((0x3C3F378000L & mask) == 0) {
                    spriteModel.transform = 0;
                    return;
                }
            } else {
                facingIndex = 1;
            }
        } else {
            facingIndex = 2;
        }
        // Otherwise transform is 0 or 2 by the sign of the cosine, swapped when
        // GameEngine.mirrored is set.
        if (cosH >= 0 ^ GameEngine.mirrored) {
            spriteModel.transform = 0;
        } else {
            spriteModel.transform = 2;
        }
    }

    /**
     * Model arrays are loaded once per set and shared by every unit using that set until
     * clearCaches. Each unit gets its own seven-layer ActionQueue.
     */
    public final void createModel() {
        int sideIdx;
        // Status bit 0 units use the second model set and side index 2 for the layer 2 image and
        // rows. Others use their own side for both layers 1 and 2.
        if ((status & 1) != 0) {
            sideIdx = 2;
            if (modelBytesB == null && modelShortsB == null) {
                modelBytesB = GameEngine.readBytes(47083, 15540);
                modelShortsB = GameEngine.readShorts(62623, 244);
            }


            spriteModel = new ActionQueue(7, modelBytesB, modelShortsB);
        } else {
            sideIdx = side;
            if (modelBytesA == null) {
                modelBytesA = GameEngine.readBytes(15287, 31612);
                modelShortsA = GameEngine.readShorts(46899, 184);
            }
            spriteModel = new ActionQueue(7, modelBytesA, modelShortsA);
        }
        spriteModel.anchor = 33;
        int stepA = (appearance & 0xC) >> 2;
        int stepB;
        if ((stepB = appearance & 3) >= 1) {
            stepB = 0;
        }
        // Layers 0 and 4 share GameEngine.ballImages and indexBytes, and they are the layers
        // drawShadow and moveHeldBall use.
        spriteModel.setImage(0, GameEngine.ballImages);
        spriteModel.setImage(1, GameEngine.iconSetC[side]);
        spriteModel.setImage(2, GameEngine.iconSetC[sideIdx]);
        spriteModel.setImage(3, GameEngine.iconSetB[stepA]);
        spriteModel.setImage(4, GameEngine.ballImages);
        spriteModel.setImage(5, GameEngine.iconSetA[stepB]);
        spriteModel.setImage(6, GameEngine.iconSetA[stepB]);
        spriteModel.partData[0] = GameEngine.indexBytes;
        spriteModel.partData[1] = GameEngine.rawRows[side];
        spriteModel.partData[2] = GameEngine.rawRows[sideIdx];
        spriteModel.partData[3] = GameEngine.tableBytes;
        spriteModel.partData[4] = GameEngine.indexBytes;
        spriteModel.partData[5] = GameEngine.sideBytes;
        spriteModel.partData[6] = GameEngine.sideBytes;
    }

    /**
     * x is the focus x plus dX. y moves by dY from the focus y toward zero: focusY -3000 with dY
     * 500 gives -2500, 3000 gives 2500, and 0 gives -500.
     */
    public final void placeAt(int dX, int dY) {
        posX = Focus.focusX + dX;
        posY = Focus.focusY;
        if (posY < 0) {
            posY += dY;
        } else {
            posY -= dY;
        }
        updateDistance();
    }

    /**
     * Requests 38 and 19 are always ignored here; those states are only set directly, for example
     * by requestKick. While 38 is pending, an unforced request is parked in queuedState instead of
     * replacing it.
     */
    public final void requestAction(int requestedState, boolean force) {
        if (requestedState != 38 && requestedState != 19) {
            if (nextState != 38 || force) {
                nextState = requestedState;
                return;
            }

            queuedState = requestedState;
        }
    }

    /**
     * With isLead set the odds are 1/6 for mode 0, 1/6 for mode 1, 1/3 for mode 3 and 1/3 for mode 5.
     * Without it, mode 1 comes up 1 time in 5 and mode 3 otherwise.
     */
    public final void chooseMode(boolean isLead) {
        int roll;
        if (isLead) {
            if ((roll = MathUtil.randomBelow(6)) < 2) {
                if (roll == 0) {
                    modeIndex = 0;
                    return;
                }
                modeIndex = 1;
                return;
            }
            // Rolls 2 and 3 fall through to mode 3.
            if (roll >= 4) {
                modeIndex = 5;
                return;
            }

        } else if (MathUtil.randomBelow(5) == 0) {
            modeIndex = 1;
            return;
        }
        modeIndex = 3;
    }

    /**
     * Entry action for state 37. It either sets a waypoint, facing and speed 111, or stops the
     * unit with behaviourMask -1, which followRally treats as finished.
     */
    private void headForRally() {
        int waypointX;
        int waypointY;
        if (GameEngine.currentState == 16) {
            // side is 0 or 1, so on frames where frameCounter & 3 is 2 or 3 neither side moves and
            // both stop below.
            if (side == (GameEngine.frameCounter & 3)) {
                if (leadUnit == this) {
                    waypointX = rallyX;
                    waypointY = rallyY;
                    behaviourFlags = 1;
                    behaviourMask = 66;
                } else {
                    // Followers get x from rallyX - 1280 to rallyX - 257, or from rallyX + 256 to
                    // rallyX + 1535, and y up to 2559 below rallyY.
                    if (MathUtil.randomBelow(2) == 0) {
                        waypointX = (rallyX - 1280) + MathUtil.randomBelow(1024);
                    } else {
                        waypointX = (rallyX + 256) + MathUtil.randomBelow(1280);
                    }

                    waypointY = rallyY - MathUtil.randomBelow(2560);
                    behaviourFlags = 3;
                    behaviourMask = 64;
                }
                Steering.setWaypoint(this, waypointX, waypointY, true, true);
                // Faces a point at twice the waypoint y rather than the waypoint itself.
                Steering.facePoint(this, waypointX, waypointY << 1);
                targetSpeed = 111;
                return;
            }
        } else if (GameEngine.phase != 4 && GameEngine.phase != 5) {
            // Only one side moves: side 0 when gameFlags bit 4 is clear, side 1 when it is set.
            if (side == 0 ^ (GameEngine.gameFlags & 4) != 0) {
                behaviourFlags = 3;
                behaviourMask = 64;
                if (leadUnit == this) {
                    Steering.setWaypoint(this, rallyX, rallyY, true, true);
                } else {
                    // Alternate the offset side for each follower
                    if ((rallyOffset = -rallyOffset) >= 0) {
                        // Starting from 0 the offsets run 800, -800, 1600, -1600, 2400, and so on.
                        // The field is shared, so the order depends on the order units call this.
                        rallyOffset += 800;
                    }

                    Steering.setWaypoint(this, rallyX + rallyOffset, rallyY, true, true);
                }
                Steering.facePoint(this, rallyX, rallyY << 1);
                targetSpeed = 111;
                return;
            }

        }
        // Units that do not move here stop at once and are marked with behaviourMask -1.
        behaviourMask = -1;
        velX = 0;
        velY = 0;
    }

    /**
     * Per-tick body of state 37. Stopped units do nothing. Followers outside currentState 16 track
     * the lead's y, and everyone else stops on arrival.
     */
    private void followRally() {
        if (behaviourMask == -1) {
            return;
        }
        if ((GameEngine.currentState != 16) &&
                leadUnit != null && leadUnit != this) {
            // While a follower is still far from its target or the lead is still moving, it keeps
            // targetX and uses the lead's y plus its own offset.
            if (targetDistance > targetSpeed || leadUnit.behaviourMask != -1) {
                // The offset is 0, 64, 128 or 192 from the id's low bits. Id 7 gives 192, negated
                // when rallyY is positive.
                int off = (id & 3) << 6;
                if (rallyY > 0) {
                    off = -off;
                }
                Steering.setWaypoint(this, targetX, leadUnit.posY + off, true, true);
                return;
            }
        } else if (targetDistance > targetSpeed) {
            return;
        }
        behaviourMask = -1;
        velX = 0;
        velY = 0;
    }

    /**
     * Moves the unit along its walk-out route once every unit ahead of it in walkOutOrder has passed
     * index 2 or is inactive.
     */
    private void updateWalkOut() {
        // Nothing moves before GameEngine.subState 2.
        if (GameEngine.subState < 2) {
            return;
        }
        // Wait until every unit ahead in the order has started its route
        int orderPosition = UnitSprite.walkOutOrder.length;
        UnitSprite other;
        // The loop walks walkOutOrder from the end and stops at this unit, so orderPosition is left at
        // its position in the order. That position spaces the final waypoints 256 units apart.
        while (orderPosition-- > 0 && (other = GameEngine.unitSlots[slotOffset +
                UnitSprite.walkOutOrder[orderPosition]]) != this) {
            if (!other.inactive && other.routeIndex < 2) {
                return;
            }
        }
        // Each route point is 4 ints, the x, y pair for side 0 then side 1, so length >> 2 is the
        // number of points. Route 0 has 16 ints, which is 4 points, and at that index the walk-out
        // is done.
        if (routeIndex == (UnitSprite.walkOutRoutes[GameEngine.introRoute].length >> 2)) {
            return;
        }
        // Index of this side's x in the current point. Side 1 at routeIndex 2 reads ints 10 and
        // 11.
        int routeIdx = (side << 1) + (routeIndex << 2);
        // The first call places the unit exactly on point 0. The proximity test below then passes
        // at once and aims it at point 1.
        if (routeIndex == 0) {
            onPitch = true;
            posX = UnitSprite.walkOutRoutes[GameEngine.introRoute][routeIdx];
            posY = UnitSprite.walkOutRoutes[GameEngine.introRoute][routeIdx + 1];
            behaviourFlags = 1;
            behaviourMask = -2;
            targetSpeed = 83;
        }
        // A point counts as reached within 83 on both axes, the speed set above.
        if (MathUtil.absValue(posX - UnitSprite.walkOutRoutes[GameEngine.introRoute][routeIdx]) < 83 && MathUtil.absValue(posY - UnitSprite.walkOutRoutes[GameEngine.introRoute][routeIdx + 1]) < 83) {
            routeIndex++;
            if (routeIndex < (UnitSprite.walkOutRoutes[GameEngine.introRoute].length >> 2)) {
                int nextIdx = (side << 1) + (routeIndex << 2);
                Steering.setWaypoint(this, UnitSprite.walkOutRoutes[GameEngine.introRoute][nextIdx],
                        UnitSprite.walkOutRoutes[GameEngine.introRoute][nextIdx + 1], true, false);
                return;
            }
            // The final x spaces units by 256 from their order position. Position 10 gives 2560 -
            // 3328 = -768 for side 0, and side 1 mirrors it. After this, routeIndex equals the
            // point count, so later calls return early.
            if (side == 0) {
                Steering.setWaypoint(this, (orderPosition << 8) - 3328, 6400, true, true);
            } else {
                Steering.setWaypoint(this, 3328 - (orderPosition << 8), 6400, true, true);
            }
        }
    }

    /**
     * Bypasses requestAction, so state 19 can be scheduled; kickType picks which action
     * performKick performs.
     */
    public final void requestKick(int index) {
        nextState = 19;
        kickType = index;
    }

    /**
     * Odd behaviourMask values delay the kick. Each case passes returnState to its Autopilot call,
     * and an unknown kickType just requests returnState.
     */
    private void performKick() {
        if ((behaviourMask & 1) != 0) {
            if (GameCanvas.bannerTimer != 0 || GameEngine.followedUnit != null) {
                return;
            }
            // Odd behaviourMask values wait while a message is shown or a unit is followed. After
            // that the timer is set to the even value -2, so the wait is not repeated.
            behaviourMask = -2;
        }
        int returnState;
        // During phases 4 and 5 every kicker returns to 29. Otherwise status bit 0 units return to
        // 32 and others to 16.
        if (GameEngine.phase != 4 && GameEngine.phase != 5) {
            if ((status & 1) != 0) {
                returnState = 32;
            } else {
                returnState = 16;
            }

        } else {
            returnState = 29;
        }
        updateKeyCounters();
        switch (kickType) {
            case 4: {
                {
                    // The heading is turned 25 units only for this call and then restored. posX
                    // -100 with posY 200 gives 1 ^ 1 = 0, so the turn is +25.
                    int savedHeading = heading;
                    if (((posX < 0 ? 1 : 0) ^ (posY > 0 ? 1 : 0)) != 0) {
                        heading -= 25;
                    } else {
                        heading += 25;
                    }

                    autopilot.passToOpenMate(1400, 512, 0, returnState);
                    heading = savedHeading;
                    break;
                }
            }
            case 7: {
                autopilot.shootForward(returnState);
                break;
            }
            case 5: {
                autopilot.shootAtGoal(returnState);
                break;
            }
            case 6: {
                autopilot.shootRandom(false, -1, returnState);
                break;
            }
            case 8: {
                autopilot.passToOpenMate(0, 355, 0, returnState);
                break;
            }
            case 10: {
                // A shot is tried only at x 4480 or more for side 0, or -4480 or less for side 1.
                // Nearer in, or when the shot does not happen, it passes with range 1100.
                if ((side == 0 && posX < 4480 ||
                        side == 1 && posX > -4480) || !autopilot.shootRandom(true, 0, returnState)) {
                    autopilot.passToOpenMate(1100, 355, 0, returnState);
                }
                break;
            }
            case 9: {
                {
                    // Power is 256 plus charge * 142 >> 8, from 256 up to 398 at a full charge.
                    autopilot.playHighBall(1100, 256 + (actionState[3] * 142 >> 8), returnState);
                    break;
                }
            }
            case 3: {
                {
                    // Same temporary heading as above, but starting from the shared setPieceAngle.
                    int savedHeading = heading;
                    heading = setPieceAngle;
                    if (((posX < 0 ? 1 : 0) ^ (posY > 0 ? 1 : 0)) != 0) {
                        heading -= 25;
                    } else {
                        heading += 25;
                    }

                    autopilot.setVelocityAt(1400, 256 + (actionState[3] << 8 >> 8),
                            returnState);
                    heading = savedHeading;
                    break;
                }
            }
            case 1: {
                {
                    int power;
                    int range;
                    // A charge of 120 gives power 376, over 355, so the range is 2000. A charge of
                    // 99 or less keeps range 1100.
                    if ((power = 256 + (actionState[3] << 8 >> 8)) > 355) {
                        range = 2000;
                    } else {
                        range = 1100;
                    }

                    autopilot.playHighBall(range, power, returnState);
                    break;
                }
            }
            case 0: {
                autopilot.passToOpenMate(0, 355, 0, returnState);
                break;
            }
            case 2: {
                // One time in four a pass with the third argument 2 is tried first. If it is not
                // made, the lofted ball is played instead.
                if (MathUtil.randomBelow(4) == 0 &&
                        autopilot.passToOpenMate(0, 355, 2, returnState)) {
                    break;
                }
                // This path returns without the default request, leaving the state to loftToBestCell.
                autopilot.loftToBestCell(returnState, false);
                return;
            }
            default:
                requestAction(returnState, true);
                break;
        }
    }
}
