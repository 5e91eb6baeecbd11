import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The ball's rules, run through Focus's own tick (updatePhysics then updateState, as
 * GameEngine.update calls them).
 */
public class FocusTest {

    private UnitSprite kicker;

    @Before
    public void setUp() throws Exception {
        kicker = new UnitSprite(1);
        // A kick marks the kicker's team-mates for offside among GameEngine's units.
        GameEngine.unitSlots = new UnitSprite[] {kicker};
        // A goal starts GameEngine's net animation, so give GameEngine a goal sprite
        // (2 parts, anims 0 idle and 1 ripple of one frame each) as loadGoalSprites would.
        Field goal = GameEngine.class.getDeclaredField("goalSprite");
        goal.setAccessible(true);
        goal.set(null, new ActionQueue(2, new byte[16], new short[] {0, 1, 0, 1, 0, 1}));
    }

    /** Places the ball, kicks it with (vx, vy, vz) and returns how many ticks it was followed. */
    private int kick(int x, int y, int vx, int vy, int vz, int maxTicks) {
        // z 36 is the ball on the ground, and every rest position is expected back at 36.
        Focus.setFocus(x, y, 36, true);
        kicker.kickX = vx;
        kicker.kickY = vy;
        kicker.kickZ = vz;
        Focus.kick(kicker, true);
        int ticks = 0;
        // Stops at the tick limit, once an out flag is set, or once the ball is still.
        while (ticks < maxTicks && Focus.outFlags == 0
                && (Focus.velocityX != 0 || Focus.velocityY != 0 || Focus.velocityZ != 0)) {
            Focus.updatePhysics();
            Focus.updateState();
            ticks++;
        }
        return ticks;
    }

    @Test
    public void kickedBallRollsToRestWherePredicted() {
        Focus.setFocus(0, 0, 36, true);
        kicker.kickX = 200;
        kicker.kickY = 0;
        kicker.kickZ = 0;
        Focus.kick(kicker, true);
        // predict returns 0 and leaves the rest position in predictedX, taken before the real run.
        assertEquals(0, Focus.predict(100));
        int restX = Focus.predictedX;
        // Placed and kicked afresh, so the run starts from the same point predict saw.
        kick(0, 0, 200, 0, 0, 100);
        // Rolling slows the ball by 8 per tick: 200 + 192 + ... + 8 = 2600.
        assertEquals(2600, Focus.focusX);
        assertEquals(restX, Focus.focusX);
        assertEquals(0, Focus.focusY);
        assertEquals(36, Focus.focusZ);
        assertEquals(0, Focus.velocityX | Focus.velocityY | Focus.velocityZ);
        assertEquals(0, Focus.outFlags);
        // The kick makes the kicker both possessor and last toucher.
        assertSame(kicker, GameEngine.possessor);
        assertSame(kicker, GameEngine.lastToucher);
    }

    @Test
    public void loftedBallLandsAndStopsOnTheGround() {
        // A lofted kick (vz 64) falls back to z 36 and stops within 200 ticks.
        kick(0, 0, 100, 0, 64, 200);
        assertEquals(36, Focus.focusZ);
        assertEquals(0, Focus.velocityX | Focus.velocityY | Focus.velocityZ);
    }

    @Test
    public void ballOverTouchlineSetsTouchlineFlag() {
        // At 300 per tick from y 8000 the ball crosses within 20 ticks. Positive y sets 0x1,
        // negative y sets 0x2.
        kick(0, 8000, 0, 300, 0, 20);
        assertEquals(0x1, Focus.outFlags);
        kick(0, -8000, 0, -300, 0, 20);
        assertEquals(0x2, Focus.outFlags);
    }

    @Test
    public void ballIntoGoalSetsGoalFlagAndStops() {
        // Inside the posts at x 12000 the goal stops the ball. Positive x sets 0x8, negative x
        // sets 0x4.
        kick(12000, 0, 300, 0, 0, 20);
        assertEquals(0x8, Focus.outFlags);
        assertEquals(0, Focus.velocityX);
        kick(-12000, 500, -300, 0, 0, 20);
        assertEquals(0x4, Focus.outFlags);
    }

    @Test
    public void ballWideOfGoalSetsGoalLineAndHalfFlags() {
        // y 3000 is wide. The goal-line flag is 0x20 or 0x10, plus the half flag 0x40 or 0x80.
        kick(12000, 3000, 300, 0, 0, 20);
        assertEquals(0x20 | 0x40, Focus.outFlags);
        kick(-12000, -3000, -300, 0, 0, 20);
        assertEquals(0x10 | 0x80, Focus.outFlags);
    }
}
