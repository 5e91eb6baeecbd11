import javax.microedition.lcdui.Image;

/**
 * The match ball. All state is static. World units: the goal lines are at x = ±13440, the
 * touchlines at y = ±8704, and z = 36 is a ball resting on the ground. Velocities are per tick;
 * gravity is 8 per tick squared, the value Autopilot's shot solver assumes.
 */
public final class Focus {

    /** Ball position. */
    public static int focusX;
    public static int focusY;
    public static int focusZ;
    /** Ball velocity per tick. All three are exactly 0 once the ball has come to rest. */
    public static int velocityX;
    public static int velocityY;
    public static int velocityZ;
    /**
     * The unit whose animation carries the ball (keeper's hands, throw-in taker), or null when
     * the ball is free. While set, UnitSprite moves the ball and the physics here is skipped.
     */
    public static UnitSprite focusUnit;
    /**
     * Where and how the ball left play, 0 while it is in play: 0x1 / 0x2 over the +y / -y
     * touchline, 0x4 / 0x8 into the -x / +x goal, 0x10 / 0x20 over the -x / +x goal line outside
     * the goal, with 0x40 / 0x80 for the +y / -y half of that goal line. Set when the ball first
     * leaves the pitch, kept while it stays outside and cleared when it comes back in.
     */
    public static int outFlags;
    /** Position left by the last predict(n). Autopilot also uses these as scratch space. */
    public static int predictedX;
    public static int predictedY;
    public static int predictedZ;
    /** The free ball's sprite: frame 0 is the ball, frame 1 its shadow. */
    public static ActionQueue ballSprite;
    /** The ball's cell in GameEngine's influence map, -1 for none. Only GameEngine uses it. */
    public static int focusCell = -1;
    /** Ball image strip and its part table, also the ball layer (4) of every player model. */
    public static Image[] focusImage;
    public static byte[] focusBytes;

    /** Ball sprite frames, one part each (module, dx, dy, 0): frame 0 ball, frame 1 shadow. */
    private static final byte[] FRAMES = {0, 0, 0, 0, 1, 0, 0, 0};

    /**
     * Ticks a strike's path is followed to tell whether it is a shot: a full-power strike (426 per
     * tick) crosses the whole pitch in 64, and 200 also follow a slow, high ball through its bounces.
     */
    private static final int SHOT_TICKS = 200;

    private Focus() {
    }

    /**
     * Takes the ball graphics loaded from /t by GameEngine.loadImages(false) (the strip at 2465
     * and the part table at 2946), builds the ball sprite and puts the ball on the centre spot.
     * Must run before UnitSprite.createModel, which copies focusImage and focusBytes.
     */
    public static void resetAll() {
        focusImage = GameEngine.ballImages;
        focusBytes = GameEngine.indexBytes;
        ballSprite = new ActionQueue(1, FRAMES, null);
        ballSprite.setImage(0, focusImage);
        ballSprite.partData[0] = focusBytes;
        ballSprite.frame = 0;
        focusCell = -1;
        // 36 is the resting height on the ground.
        setFocus(0, 0, 36, true);
    }

    /** Drops the ball graphics and the holder. */
    public static void release() {
        focusImage = null;
        focusBytes = null;
        ballSprite = null;
        focusUnit = null;
    }

    /**
     * Places the ball at (x, y, z). With reset the ball is also stopped, freed, back in play and
     * untouched (possession cleared), as every restart needs.
     */
    public static void setFocus(int x, int y, int z, boolean reset) {
        focusX = x;
        focusY = y;
        focusZ = z;
        if (reset) {
            velocityX = 0;
            velocityY = 0;
            velocityZ = 0;
            focusUnit = null;
            outFlags = 0;
            GameEngine.possessor = null;
            GameEngine.lastToucher = null;
        }
    }

    /**
     * Releases the ball from unit with the unit's kick vector (kickX, kickY, kickZ). strike is true
     * for a foot strike and false for a soft touch or a hand release; both count as a touch. The
     * ball is played here, so the unit's team-mates beyond the offside line are marked. A strike
     * whose path leaves play over the goal line that the unit's side attacks (side 0 attacks +x)
     * counts as a shot in GameEngine.counterTable, and one that goes into that goal also as a shot
     * on target.
     */
    public static void kick(UnitSprite unit, boolean strike) {
        // Freeing the ball first lets updatePhysics move it on the next tick.
        focusUnit = null;
        velocityX = unit.kickX;
        velocityY = unit.kickY;
        velocityZ = unit.kickZ;
        // touch reads the offside marks from the previous play, so it must run before new marks
        // are set.
        touch(unit);
        GameLogic.markOffsideTeammates(unit);
        if (strike) {
            // futureFlags restores the ball and predictedX/Y/Z, so the shot test leaves no trace.
            int out = futureFlags(SHOT_TICKS);
            // 0x28 is the +x goal or the +x goal line and 0x14 the -x pair; 0x8 and 0x4 are the
            // goals themselves.
            if ((out & (unit.side == 0 ? 0x28 : 0x14)) != 0) {
                GameEngine.counterTable[3 + unit.side]++;
                if ((out & (unit.side == 0 ? 0x8 : 0x4)) != 0) {
                    GameEngine.counterTable[6 + unit.side]++;
                }
            }
        }
    }

    /** unit catches the ball: it holds it from now on, at the current height. */
    public static void focusOn(UnitSprite unit) {
        focusUnit = unit;
        velocityX = 0;
        velocityY = 0;
        velocityZ = 0;
        touch(unit);
    }

    /**
     * unit is now in possession (GameEngine.possessor) and the last unit to touch (lastToucher). A
     * unit marked offside when the ball was last played (offsideFlags bit 2) is caught offside.
     */
    private static void touch(UnitSprite unit) {
        if ((unit.offsideFlags & 2) != 0) {
            GameEngine.offsideUnit = unit;
        }
        GameEngine.possessor = unit;
        GameEngine.lastToucher = unit;
    }

    /** First part of the tick: moves the free ball. */
    public static void updatePhysics() {
        if (focusUnit != null) {
            return;
        }
        advance();
    }

    /**
     * Late part of the tick, after the units have acted and before GameLogic reads outFlags: a
     * held ball counts as touched by its holder; a free ball gets its out flags, and a new goal
     * starts the net animation.
     */
    public static void updateState() {
        if (focusUnit != null) {
            touch(focusUnit);
            return;
        }
        int before = outFlags;
        // before is read first because checkOut overwrites outFlags. The net starts only on the
        // tick a goal flag is newly raised.
        if ((checkOut() & 0xc) != 0 && (before & 0xc) == 0) {
            GameEngine.startNetAnimation();
        }
    }

    /**
     * Simulates the free ball n ticks ahead, leaves the position in predictedX/Y/Z and returns the
     * out flags raised on the way (0 if it stays in play). A held ball stays where it is.
     */
    public static int predict(int n) {
        int x = focusX;
        int y = focusY;
        int z = focusZ;
        int vx = velocityX;
        int vy = velocityY;
        int vz = velocityZ;
        // checkOut can also zero the velocity in the net, so the whole state, flags included, is
        // saved and put back.
        int flags = outFlags;
        int raised = 0;
        if (focusUnit == null) {
            while (n-- > 0) {
                advance();
                raised |= checkOut();
            }
        }
        predictedX = focusX;
        predictedY = focusY;
        predictedZ = focusZ;
        focusX = x;
        focusY = y;
        focusZ = z;
        velocityX = vx;
        velocityY = vy;
        velocityZ = vz;
        outFlags = flags;
        return raised;
    }

    /** The out flags the ball raises within n ticks; predictedX/Y/Z are left unchanged. */
    public static int futureFlags(int n) {
        int x = predictedX;
        // predict overwrites the predicted fields, and Autopilot may be using them as scratch
        // space.
        int y = predictedY;
        int z = predictedZ;
        int flags = predict(n);
        predictedX = x;
        predictedY = y;
        predictedZ = z;
        return flags;
    }

    /**
     * One tick of motion. In the air the ball falls at 8 per tick squared. On landing it bounces
     * back up at half the speed, or stays down if that is under 16; on the ground it rolls and
     * slows by 8 per tick until it stops exactly.
     */
    private static void advance() {
        focusX += velocityX;
        focusY += velocityY;
        focusZ += velocityZ;
        // The ball moves first and gravity acts afterwards, so a ball in flight gains 8 downward
        // per tick.
        if (focusZ > 36) {
            velocityZ -= 8;
            return;
        }
        // Clamped so the ball never goes below the ground.
        focusZ = 36;
        if (velocityZ < 0) {
            // Example: landing at -40 bounces up at 20; at -30 the bounce would be 15 and is
            // dropped.
            velocityZ = -velocityZ >> 1;
            if (velocityZ < 16) {
                velocityZ = 0;
            }
            return;
        }
        // Rolling friction does not act on the tick of a bounce.
        if (velocityZ == 0) {
            int speed = MathUtil.distance(velocityX, velocityY);
            // Zeroing at 8 or less stops the ball exactly instead of leaving a creep of 1 or 2
            // units.
            if (speed <= 8) {
                velocityX = 0;
                velocityY = 0;
            } else {
                // The direction is kept and the speed cut by 8, rounded toward zero. Example: (60,
                // 80) at speed 100 becomes (55, 73).
                velocityX = velocityX * (speed - 8) / speed;
                velocityY = velocityY * (speed - 8) / speed;
            }
        }
    }

    /**
     * Updates outFlags from the position and returns them. The flags are taken when the ball
     * first leaves the pitch and kept while it stays out, so a ball that flies over the bar and
     * drops behind the goal stays a goal-line exit. A ball in the goal stops in the net.
     */
    private static int checkOut() {
        // The lines themselves are in play. Coming back in clears every flag.
        if (focusX >= -13440 && focusX <= 13440 && focusY >= -8704 && focusY <= 8704) {
            return outFlags = 0;
        }
        if (outFlags != 0) {
            return outFlags;
        }
        // A ball out over both a touchline and a goal line counts as a goal-line exit.
        if (focusX < -13440 || focusX > 13440) {
            // The goal mouth is |y| < 1093 below a height of 625. Only the horizontal velocity is
            // stopped, so the ball can still drop in the net.
            if (focusY > -1093 && focusY < 1093 && focusZ < 625) {
                outFlags = focusX < 0 ? 0x4 : 0x8;
                velocityX = 0;
                velocityY = 0;
            } else {
                outFlags = (focusX < 0 ? 0x10 : 0x20) | (focusY > 0 ? 0x40 : 0x80);
            }
        } else {
            outFlags = focusY > 0 ? 0x1 : 0x2;
        }
        return outFlags;
    }

    /** Draws the free ball at screen point (x, y). */
    public static void draw(int x, int y) {
        ballSprite.draw(x, y, 0, true);
    }

    /** Draws the ball's shadow on the ground below it. */
    public static void drawShadow() {
        GameEngine.projectPoint(focusX, focusY, 0, GameEngine.mirrored);
        // draw reads only frame, so swapping it in and back out needs no updateFrame.
        int frame = ballSprite.frame;
        ballSprite.frame = 1;
        ballSprite.draw(GameEngine.viewX, GameEngine.viewY, 0, true);
        ballSprite.frame = frame;
    }

    /** True once the ball graphics are loaded (resetAll) and until release. */
    public static boolean isLoaded() {
        return ballSprite != null;
    }
}
