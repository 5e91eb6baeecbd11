/**
 * Kit colours of the two teams: 9 bytes per side (three RGB colours), side 0 at 0 and side 1 at
 * 9. GameCanvas.loadMatchAssets copies them from the start of each team's 33-byte kit block.
 */
public final class TeamKit {

    /**
     * Colour c of side s starts at 9 * s + 3 * c; for example side 1, colour 2 is at 15.
     */
    public static final byte[] colors = new byte[18];
}
