/**
 * The pitch behind the players: grass and the white markings. The markings are kept as world
 * segments and projected with GameEngine.projectPoint, so they follow the camera centre
 * (centerX/centerY) the same way the players and the goals do, also during a replay.
 */
public final class Pitch {

    /**
     * Marking segments as x1, y1, x2, y2 in world units: touchlines at y ±8704, goal lines at x
     * ±13440, the halfway line, the penalty areas (to x ±9216, y ±5161) and the goal areas (to x
     * ±12032, y ±2581).
     */
    private static final int[] lines = {-13440, 8704, 13440, 8704, -13440, -8704, 13440, -8704, -13440, 8704, -13440, -8704,
        13440, 8704, 13440, -8704, 0, 8704, 0, -8704,
        -13440, 5161, -9216, 5161, -9216, 5161, -9216, -5161, -9216, -5161, -13440, -5161,
        13440, 5161, 9216, 5161, 9216, 5161, 9216, -5161, 9216, -5161, 13440, -5161,
        -13440, 2581, -12032, 2581, -12032, 2581, -12032, -2581, -12032, -2581, -13440, -2581,
        13440, 2581, 12032, 2581, 12032, 2581, 12032, -2581, 12032, -2581, 13440, -2581};

    // Screen positions of the segment ends, filled by updateScroll; allocated on first use.
    private static int[] screenLines;

    /**
     * Projects the segment ends for the current camera centre. It overwrites GameEngine.viewX and
     * viewY.
     */
    public static final void updateScroll() {
        if (screenLines == null) {
            screenLines = new int[lines.length];
        }

        // Every point is projected on its own; each segment is 4 ints.
        for (int i = 0; i < lines.length; i += 2) {
            // Markings lie on the ground, at z 0.
            GameEngine.projectPoint(lines[i], lines[i + 1], 0, GameEngine.mirrored);
            screenLines[i] = GameEngine.viewX;
            screenLines[i + 1] = GameEngine.viewY;
        }
    }

    /**
     * Fills the 176x180 play area with grass and draws the markings. The ends are projected again
     * here, because a replay moves the centre without calling updateScroll.
     */
    public static final void draw() {
        GameCanvas.graphics.setColor(3116847);
        // The play area starts 20 pixels below the top of the screen.
        GameCanvas.graphics.fillRect(0, 20, 176, 180);
        updateScroll();
        GameCanvas.graphics.setColor(16777215);

        // Steps by 4: one segment per x1, y1, x2, y2.
        for (int i = 0; i < screenLines.length; i += 4) {
            GameCanvas.graphics.drawLine(screenLines[i], screenLines[i + 1], screenLines[i + 2], screenLines[i + 3]);
        }
    }

    /**
     * With all, the projected ends are dropped too; without it nothing is held that needs freeing.
     */
    public static final void unload(boolean all) {
        if (all) {
            screenLines = null;
        }
    }
}
