import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite made of frameSize parts per frame: player models (7 parts), the goal (2) and the two
 * bitmap fonts (1). Part p of a frame always reads layer p: an image strip, one image, or a font
 * image built by load. The byte layouts are described in actionqueue-format.md.
 *
 * Frame records: 4 bytes per part, 4 * frameSize bytes per frame, from dataOffset:
 * [module u8, 0xFF = no part][dx s8][dy s8][0]. Animations: 2 shorts each, indexed by
 * sequence = anim << 1: the first frame, then the frame count in the low byte (0 = the model has
 * no such animation) and, in the high byte, nonzero when the animation has 5 direction blocks.
 */
public final class ActionQueue {

    /** Absolute frame index. The replay and the fonts set it directly, so draw reads only it. */
    public int frame;
    /**
     * Byte offset of the current frame's record. Only updateFrame sets it, so it goes stale when
     * frame is set directly. Example: dataOffset 0, frameSize 7, frame 3 gives 84.
     */
    public int frameOffset;
    public int dataOffset;
    public final int frameSize;
    /** Sprite.TRANS_* value for the whole sprite: 0 or 2 (TRANS_MIRROR). */
    public int transform;
    /** Current animation << 1, the index of its first short. */
    public int sequence;
    /** Position in the current animation, 0 .. count - 1. */
    public int phase;
    /** Graphics anchor bits; stored for the callers, the parts are placed by their offsets. */
    public int anchor;
    /** Ticks each frame is shown for, as set by setTiming (0 = frozen). */
    public int frameTicks;
    /** Per-layer table: 2 bytes per strip image, 4 per region of a single image, or a PNG. */
    public byte[][] partData;

    private byte[] frames;
    private short[] anims;
    private Image[] images;
    private Image[][] strips;
    private boolean[] stripLayer;
    private short[][] entries;
    private int facingBand;
    private int tickCount;
    private boolean once;
    private boolean finished;

    private int regionX;
    private int regionY;
    private int regionW;
    private int regionH;
    private int regionLeft;
    private int regionTop;

    public ActionQueue(int parts, byte[] frames, short[] anims) {
        frameSize = parts;
        this.frames = frames;
        this.anims = anims;
        partData = new byte[parts][];
        images = new Image[parts];
        strips = new Image[parts][];
        stripLayer = new boolean[parts];
        entries = new short[parts][];
        // With anims null this returns at once and frame stays 0, which is what the ball sprite
        // and the fonts rely on.
        updateFrame();
    }

    /** True when the model has animation anim (it is in the table with a nonzero count). */
    public final boolean canDo(int anim) {
        // The bounds check makes an anim beyond the table count as missing, the same as an anim
        // with count 0.
        return anims != null && (anim << 1) + 1 < anims.length && (anims[(anim << 1) + 1] & 0xFF) != 0;
    }

    /**
     * Starts animation anim at phase start. Returns false and changes nothing when the model has
     * no such animation. The timing set by setTiming is kept.
     */
    public final boolean setSequence(int anim, int start) {
        if (!canDo(anim)) {
            return false;
        }
        sequence = anim << 1;
        // canDo has proved the count nonzero, so the modulo cannot divide by zero. Example: count
        // 3, start 4 gives phase 1.
        phase = start % (anims[sequence + 1] & 0xFF);
        tickCount = 0;
        finished = false;
        updateFrame();
        return true;
    }

    /**
     * Shows every frame for ticks ticks (0 holds the current frame). With once the animation
     * stops on its last frame, otherwise it loops.
     */
    public final void setTiming(int ticks, boolean once) {
        frameTicks = ticks;
        this.once = once;
        tickCount = 0;
    }

    /** One tick. */
    public final void advance() {
        // Short-circuit order matters: a frozen sprite (frameTicks 0) never counts ticks, so
        // unfreezing starts from the count setTiming left.
        if (anims == null || frameTicks == 0 || ++tickCount < frameTicks) {
            return;
        }
        tickCount = 0;
        int count = anims[sequence + 1] & 0xFF;
        if (phase + 1 < count) {
            phase++;
        } else if (!once) {
            phase = 0;
        }
        // Once set, finished stays true through later loop cycles until setSequence clears it.
        // With count 1 it is set on the first frame change.
        if (phase == count - 1) {
            finished = true;
        }
        updateFrame();
    }

    /**
     * True once the last frame is reached (for a looping animation: in its first cycle), so on
     * the same tick as ActorUpdater's step tables reach their last row.
     */
    public final boolean isFinished() {
        return finished;
    }

    /** Facing band 0..4. Directional animations show the block of that band. */
    public final void setFacingBand(int band) {
        if (band != facingBand) {
            facingBand = band;
            updateFrame();
        }
    }

    public final void setImage(int layer, Image image) {
        images[layer] = image;
        stripLayer[layer] = false;
    }

    public final void setImage(int layer, Image[] strip) {
        strips[layer] = strip;
        stripLayer[layer] = true;
    }

    /** The font's module table: x, y, w, h shorts per module of the image load builds. */
    public final void setEntry(int layer, short[] data) {
        entries[layer] = data;
    }

    /** Builds the layer's image from the PNG bytes in partData[layer]. */
    public final void load(int layer) {
        images[layer] = Image.createImage(partData[layer], 0, partData[layer].length);
        stripLayer[layer] = false;
    }

    public final int getWidth(int part, int frame) {
        region(part, frame);
        return regionW;
    }

    public final int getHeight(int part, int frame) {
        region(part, frame);
        return regionH;
    }

    public final short frameWidth(int part) {
        return (short) getWidth(part, frame);
    }

    public final short frameHeight(int part) {
        return (short) getHeight(part, frame);
    }

    /** Left edge of the part relative to the origin, after the transform. */
    public final int offsetX(int part) {
        region(part, frame);
        return regionLeft;
    }

    public final int offsetY(int part) {
        region(part, frame);
        return regionTop;
    }

    /**
     * Draws one part of the current frame. With rel the part is placed by its offsets from the
     * origin (x, y) and drawn with transform; without (fonts) its top-left goes at (x, y).
     */
    public final void draw(int x, int y, int part, boolean rel) {
        Image image = region(part, frame);
        // Nothing is drawn for an absent part or a zero-sized region.
        if (image == null || regionW <= 0 || regionH <= 0) {
            return;
        }
        if (rel) {
            GameCanvas.graphics.drawRegion(image, regionX, regionY, regionW, regionH, transform, x + regionLeft, y + regionTop, Graphics.TOP | Graphics.LEFT);
        } else {
            GameCanvas.graphics.drawRegion(image, regionX, regionY, regionW, regionH, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void updateFrame() {
        if (anims == null || sequence + 1 >= anims.length) {
            return;
        }
        int count = anims[sequence + 1] & 0xFF;
        // Directional animations store 5 blocks of count frames, one per facing band. Example:
        // first 10, count 4, band 2, phase 1 gives frame 19.
        frame = anims[sequence] + ((anims[sequence + 1] >> 8) != 0 ? facingBand * count : 0) + phase;
        frameOffset = dataOffset + frame * (4 * frameSize);
    }

    /** Looks up part of frame f; sets the region fields and returns its image (null: none). */
    private Image region(int part, int f) {
        // Cleared first so a missing part (module 0xFF) reports zero size and zero offset.
        regionX = regionY = regionW = regionH = regionLeft = regionTop = 0;
        int pos = dataOffset + f * (4 * frameSize) + 4 * part;
        int module = frames[pos] & 0xFF;
        if (module == 0xFF) {
            return null;
        }
        // Offsets are signed bytes, so a part can sit up to 128 to the left of or above the
        // origin.
        int left = frames[pos + 1];
        int top = frames[pos + 2];
        byte[] table = partData[part];
        Image image;
        if (stripLayer[part]) {
            // On a strip layer the module picks the strip image, and the 2-byte table entry shifts
            // its offsets.
            image = strips[part] == null ? null : strips[part][module];
            if (image != null) {
                regionW = image.getWidth();
                regionH = image.getHeight();
            }
            if (table != null) {
                left += table[module << 1];
                top += table[(module << 1) + 1];
            }
        } else {
            image = images[part];
            // Font entries take precedence because a font's partData holds the PNG bytes, not a
            // region table.
            if (entries[part] != null) {
                short[] entry = entries[part];
                regionX = entry[module << 2];
                regionY = entry[(module << 2) + 1];
                regionW = entry[(module << 2) + 2];
                regionH = entry[(module << 2) + 3];
            } else if (table != null) {
                // Regions from a byte table are unsigned, 0 to 255.
                regionX = table[module << 2] & 0xFF;
                regionY = table[(module << 2) + 1] & 0xFF;
                regionW = table[(module << 2) + 2] & 0xFF;
                regionH = table[(module << 2) + 3] & 0xFF;
            }
        }
        // A horizontal flip (TRANS_MIRROR, TRANS_ROT180) mirrors the part about the origin.
        // Example: left 5, width 10 becomes -15, so the span 5..15 becomes -15..-5.
        if (transform == 2 || transform == 3) {
            left = -left - regionW;
        }
        // TRANS_MIRROR_ROT180 and TRANS_ROT180 flip vertically the same way.
        if (transform == 1 || transform == 3) {
            top = -top - regionH;
        }
        regionLeft = left;
        regionTop = top;
        return image;
    }
}
