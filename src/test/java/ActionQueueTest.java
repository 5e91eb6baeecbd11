import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

public class ActionQueueTest {

    /**
     * A 7-part model: anim 0 = frame 0, anim 1 = frames 1..3, anim 2 has no frames. Played once
     * at one tick per frame, anim 1 shows 1, 2, 3, finished from the moment it reaches 3, and holds 3.
     */
    @Test
    public void playerModelStepsThroughAnAnimationToItsEnd() {
        ActionQueue model = new ActionQueue(7, new byte[4 * 28], new short[] {0, 1, 1, 3, 4, 0});
        assertTrue(model.canDo(1));
        assertFalse(model.canDo(2));
        assertFalse(model.canDo(47));
        assertFalse(model.setSequence(2, 0));
        assertTrue(model.setSequence(1, 0));
        model.setTiming(1, true);
        assertEquals(2, model.sequence);
        for (int phase = 0; phase < 2; phase++) {
            assertFalse(model.isFinished());
            assertEquals(phase, model.phase);
            assertEquals(1 + phase, model.frame);
            model.advance();
        }
        assertTrue(model.isFinished());
        assertEquals(2, model.phase);
        assertEquals(3, model.frame);
        model.advance();
        assertEquals(3, model.frame);
        // A new sequence starts unfinished; at 2 ticks per frame each frame shows twice.
        model.setSequence(1, 0);
        model.setTiming(2, true);
        model.advance();
        assertEquals(1, model.frame);
        model.advance();
        assertEquals(2, model.frame);
        assertFalse(model.isFinished());
    }

    /** stringWidth through GameCanvas with the big font as GameStateDisplay loads it from /0. */
    @Test
    public void stringWidthAddsGlyphWidthsLessOnePixelOverlap() throws Exception {
        InputStream in = ActionQueueTest.class.getResourceAsStream("/0");
        byte[] res = new byte[4118];
        new DataInputStream(in).readFully(res);
        in.close();
        byte[] lookup = new byte[256];
        for (int i = 0; i < 256; i++) {
            lookup[i] = -1;
        }
        for (int i = 0; i < 124; i++) {
            lookup[res[669 + i] & 0xFF] = (byte) i;
        }
        byte[] frames = new byte[496];
        System.arraycopy(res, 793, frames, 0, 496);
        short[] modules = new short[513];
        for (int i = 0; i < 513; i++) {
            modules[i] = (short) ((res[1289 + 2 * i] << 8) | (res[1290 + 2 * i] & 0xFF));
        }
        ActionQueue font = new ActionQueue(1, frames, null);
        font.setEntry(0, modules);
        font.partData[0] = new byte[444];
        System.arraycopy(res, 2315, font.partData[0], 0, 444);
        GameCanvas.setFont(font, lookup);

        // Every glyph has a size and lies inside the font PNG (IHDR width/height at bytes 16..23).
        int pngWidth = ((font.partData[0][18] & 0xFF) << 8) | (font.partData[0][19] & 0xFF);
        int pngHeight = ((font.partData[0][22] & 0xFF) << 8) | (font.partData[0][23] & 0xFF);
        assertTrue(font.getHeight(0, 0) > 0);
        for (int g = 0; g < 124; g++) {
            int m = frames[4 * g] & 0xFF;
            assertTrue(font.getWidth(0, g) > 0 && font.getHeight(0, g) > 0);
            assertTrue(modules[4 * m] + modules[4 * m + 2] <= pngWidth && modules[4 * m + 1] + modules[4 * m + 3] <= pngHeight);
        }

        int a = font.getWidth(0, lookup['A']);
        int b = font.getWidth(0, lookup['B']);
        int z = font.getWidth(0, lookup['Z']);
        assertEquals(a, GameCanvas.stringWidth("A"));
        assertEquals(a + b - 1, GameCanvas.stringWidth("AB"));
        assertEquals(a + 4 + b - 2, GameCanvas.stringWidth("A B"));
        // An unlisted character (here 0x01) measures as 'Z'.
        assertEquals(a + z - 1, GameCanvas.stringWidth("A\u0001"));
        assertEquals(0, GameCanvas.stringWidth(""));
    }
}
