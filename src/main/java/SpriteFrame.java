/**
 * Animated sprite frame that runs a scripted animation (scripts of frame
 * indices / offsets / waits), collides via per-frame bounding boxes, and has
 * mirror/variant support.
 */
public final class SpriteFrame {

    /**
     * scriptIndex and scriptPos both start at this value, and advanceScript does nothing while
     * either of them still holds it.
     */
    private static final short INVALID_INDEX = -1; // invalid script index/position
    /**
     * getLeft, getTop, getRight and getBottom read header bytes 1 to 4 directly as signed bytes.
     * The sub-parts start right after this header.
     */
    private static final int FRAME_HEADER_SIZE = 5; // [type, left, top, right, bottom]
    private static final int BIT_MIRROR_POSITION = 0x8000; // sub-part index bit that mirrors the part horizontally
    private static final int FLAG_LONG_MASKS = 2; // load flags bit: masks are stored as longs
    private static final int FLAG_HAS_MASKS = 1; // load flags bit: per-part visibility masks
    /**
     * Each part is a signed x byte, a signed y byte, then a big-endian 16-bit shape index.
     */
    private static final int PART_STRIDE = 4; // bytes per sub-part

    /**
     * Registry addressed by the index given to the copy constructor, acquire and release.
     * refCounts runs parallel to it.
     */
    static SpriteFrame[] instances;
    /**
     * Shared shape table with 5 bytes per shape: source x, source y, width, height, then the cache
     * slot of its sheet.
     */
    private static byte[] frameData;
    private static int[] refCounts;

    // Image cache
    private static Image2[] cacheEntries;
    /**
     * Set by loadFrameData for every cache slot that some shape uses. evictUnused only frees or
     * reloads slots marked here.
     */
    private static boolean[] cacheLoaded;
    /**
     * Count of part references from acquired instances. adjustCacheRefs adds one per part per
     * frame, so a sheet used by three parts of one acquired instance holds 3.
     */
    private static int[] cacheRefs;
    /**
     * The low 7 bits give the number of variant images stored in consecutive slots from the base
     * slot. drawFrame clamps variant against it.
     */
    private static byte[] cacheSizes;

    public int typeCode;
    private byte[][] frames;
    /**
     * Stays null when no frame has masks. Otherwise it holds one array per frame, and bit n of the
     * selected mask enables part n.
     */
    private long[][] frameMasks;
    /**
     * Each script is [type, loop count, end flags] followed by steps of (wait, dx, dy, frame), or
     * (wait, frame) when the type is 4.
     */
    private short[][] scripts;
    public int positionX, positionY;
    private boolean running = true;
    /**
     * A negative value, or one past the frame's mask count, draws every part.
     */
    public byte maskIndex = -1;
    public byte variant;
    /**
     * A value of 1 negates script dx and mirrors type-2 frames in drawFrame. Any nonzero value
     * reflects the left/right bounds.
     */
    public byte mirrorMode = 0;
    private short frameIndex = 0;
    public short scriptIndex = INVALID_INDEX;
    private short scriptPos = INVALID_INDEX;
    private short waitTicks;
    private short loopCount;
    /**
     * Four shorts per frame (left, top, right, bottom), filled by loadFrom from the part
     * rectangles.
     */
    private short[] frameBounds;
    /**
     * Set when a script whose end flags include 16 finishes its loops.
     */
    public boolean finished;

    /**
     * Leaves the arrays null, so loadFrom must run before drawing or stepping a script.
     */
    public SpriteFrame() {
    }

    /**
     * If instances[srcIndex] is null, every field keeps its default. finished is not copied.
     */
    public SpriteFrame(int srcIndex) {
        // Shares frame data (frames/frameMasks/scripts/frameBounds) with the source entry; only the mutable state is copied.
        SpriteFrame src = instances[srcIndex];
        if (src != null) {
            this.typeCode = src.typeCode;
            this.frameMasks = src.frameMasks;
            this.scripts = src.scripts;
            this.frames = src.frames;
            this.frameBounds = src.frameBounds;
            this.positionX = src.positionX;
            this.positionY = src.positionY;
            this.running = src.running;
            this.maskIndex = src.maskIndex;
            this.variant = src.variant;
            this.mirrorMode = src.mirrorMode;
            this.frameIndex = src.frameIndex;
            this.scriptIndex = src.scriptIndex;
            this.scriptPos = src.scriptPos;
            this.waitTicks = src.waitTicks;
            this.loopCount = src.loopCount;
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void drawFrame(int x, int y) {
        if (!this.running || this.frameIndex == -1) {
            return;
        }
        int offsetX = x + this.positionX;
        int offsetY = y + this.positionY;
        int partNo = 0;
        byte[] parts;
        int frameType = (parts = this.frames[this.frameIndex])[0] & 0x03;
        long mask = 0xFFFFFFFFFFFFFFFFL;
        if (this.maskIndex >= 0 && this.frameMasks != null && this.frameMasks[this.frameIndex] != null && this.maskIndex < this.frameMasks[this.frameIndex].length) {
            mask = this.frameMasks[this.frameIndex][this.maskIndex];
        }
        Graphics2 g = Platform.getCanvas();
        // p advances inside the body. The mask shifts once per part on both branches, so part n is
        // tested against bit n.
        for (int p = FRAME_HEADER_SIZE; p < parts.length; mask >>= 1) {
            if ((mask & 1L) == 0L) {
                p += PART_STRIDE;
            } else {
                // Sub-part: signed offset, then a 16-bit index whose bit 15 mirrors horizontally.
                int partX = parts[p++];
                int partY = parts[p++];
                int subIndex = (parts[p++] & 0xFF) << 8 | parts[p++] & 0xFF;
                // Frame-level mirroring applies only when the frame type is 2 and mirrorMode is 1.
                int transform = 0;
                if (frameType == 2 && this.mirrorMode == 1) {
                    transform = 2;
                }
                boolean mirror;
                if (mirror = (subIndex & BIT_MIRROR_POSITION) != 0) {
                    subIndex &= 0x7FFF;
                    // The part's own mirror bit toggles the transform, so a mirrored part in a
                    // mirrored frame ends up with transform 0.
                    transform = (transform == 2) ? 0 : 2;
                }
                // Decode the shape record: src x/y/w/h then cache index.
                int r = subIndex * 5;
                int srcX = frameData[r++] & 0xFF;
                int srcY = frameData[r++] & 0xFF;
                int width = frameData[r++] & 0xFF;
                int height = frameData[r++] & 0xFF;
                int baseIndex = frameData[r] & 0xFF;
                byte abits = cacheSizes[baseIndex];
                // If the low bits of cacheSizes are 3, variant 2 draws slot base+2, while variant
                // 5 falls back to the base slot.
                byte varIndex = (this.variant < (abits & 127)) ? this.variant : 0;
                Image2 image = cacheEntries[baseIndex + varIndex];
                // Both tests are true exactly when frame-level mirroring is on, whatever the part
                // bit says. Example: partX 3 with width 10 becomes -13, reflecting the span 3..13
                // to -13..-3.
                if ((transform == 2 && !mirror) || (transform == 0 && mirror)) {
                    partX = -partX - width;
                }
                g.drawRegion(image, srcX, srcY, width, height, transform, partX + offsetX, partY + offsetY, 20);
            }
        }
    }

    public void advanceScript() {
        if (this.scriptIndex == INVALID_INDEX || this.scriptPos == INVALID_INDEX) {
            return;
        }
        short[] script;
        if ((script = this.scripts[this.scriptIndex]) == null) {
            return;
        }
        // Called once per tick. A step with wait w stays current for w ticks, and a step with wait
        // 0 is replaced within the same tick, so only its frame index lingers if it is last.
        while (--this.waitTicks == -1) {
            if (this.scriptPos == script.length) {
                // End of script: bump loop count, loop via scriptPos=3 or branch once done.
                if (++this.loopCount >= script[1] && script[1] > 0) {
                    this.scriptPos = INVALID_INDEX;
                    // Only the first set bit among 1, 2, 4 and 8 acts. Bit 16 is checked on its
                    // own. If none of the branch bits call startScript, scriptPos stays invalid
                    // and the script halts on the current frame.
                    if ((script[2] & 1) > 0) {
                        startScript(this.scriptIndex + 1);
                    } else if ((script[2] & 2) > 0) {
                        this.running = false;
                    } else if ((script[2] & 4) > 0) {
                        startScript(0);
                    } else if ((script[2] & 8) > 0) {
                        startScript(1);
                    }
                    if ((script[2] & 16) > 0) {
                        this.finished = true;
                    }
                    return;
                }
                // Position 3 is the first step. Zeroing waitTicks makes the next loop test load
                // that step within this same tick.
                this.scriptPos = 3;
                this.waitTicks = 0;
                continue;
            }
            // Reads the wait, then skips dx and dy (type 4 has none), then takes the frame index.
            this.waitTicks = script[this.scriptPos++];
            if (script[0] != 4) {
                this.scriptPos++;
                this.scriptPos++;
            }
            this.frameIndex = script[this.scriptPos++];
        }
        // The current step's offset is applied on every tick.
        if (script[0] != 4) {
            int dx = script[this.scriptPos - 3];
            int dy = script[this.scriptPos - 2];
            if (this.mirrorMode == 1) {
                dx = -dx;
            }
            this.positionX += dx;
            this.positionY += dy;
        }
    }

    /**
     * Both frameIndex and finished are left unchanged. With waitTicks at 0, the next advanceScript
     * loads the first step at once.
     */
    public void startScript(int scriptIndex) {
        this.scriptIndex = (short) scriptIndex;
        this.scriptPos = 3;
        this.waitTicks = 0;
        this.loopCount = 0;
    }

    /**
     * frameMasks has one entry per frame, so this returns the frame count when any frame has
     * masks, and 0 otherwise.
     */
    public int getMaskCount() {
        if (this.frameMasks == null) {
            return 0;
        }
        return this.frameMasks.length;
    }

    public int getScriptCount() {
        return this.scripts.length;
    }

    public int getLeft() {
        if (this.frameIndex < 0 || this.frameIndex >= this.frames.length) {
            return 0;
        }
        // Mirroring reflects the box about x = 0. Left -4 and right 10 become left -10 and right
        // 4.
        if (this.mirrorMode != 0) {
            return -this.frames[this.frameIndex][3];
        }
        return this.frames[this.frameIndex][1];
    }

    public int getTop() {
        if (this.frameIndex < 0 || this.frameIndex >= this.frames.length) {
            return 0;
        }
        // Mirroring does not change vertical bounds.
        return this.frames[this.frameIndex][2];
    }

    public int getRight() {
        if (this.frameIndex < 0 || this.frameIndex >= this.frames.length) {
            return 0;
        }
        if (this.mirrorMode != 0) {
            return -this.frames[this.frameIndex][1];
        }
        return this.frames[this.frameIndex][3];
    }

    public int getBottom() {
        if (this.frameIndex < 0 || this.frameIndex >= this.frames.length) {
            return 0;
        }
        return this.frames[this.frameIndex][4];
    }

    /**
     * True if two frames' bounding boxes overlap for the translated positions.
     */
    public static boolean overlaps(SpriteFrame spriteA, int translatePointAx, int translatePointAy, SpriteFrame spriteB, int translatePointBx, int translatePointBy) {
        int a1x = translatePointAx + spriteA.positionX + spriteA.getLeft();
        int a2x = translatePointAx + spriteA.positionX + spriteA.getRight();
        int a1y = translatePointAy + spriteA.positionY + spriteA.getTop();
        int a2y = translatePointAy + spriteA.positionY + spriteA.getBottom();
        int b1x = translatePointBx + spriteB.positionX + spriteB.getLeft();
        int b2x = translatePointBx + spriteB.positionX + spriteB.getRight();
        int b1y = translatePointBy + spriteB.positionY + spriteB.getTop();
        int b2y = translatePointBy + spriteB.positionY + spriteB.getBottom();
        // The comparisons are inclusive, so boxes whose edges touch (for example a2x = 5 and b1x =
        // 5) count as overlapping.
        if (a2x >= b1x && a1x <= b2x && a2y >= b1y && a1y <= b2y) {
            return true;
        }
        return false;
    }

    /**
     * Allocates the image-cache slots.
     */
    public static void initCache(int size) {
        // Must run before loadFrameData, which writes cacheLoaded.
        cacheEntries = new Image2[size];
        cacheLoaded = new boolean[size];
        cacheRefs = new int[size];
        cacheSizes = new byte[size];
    }

    public static void initInstances(int size) {
        // Must run before acquire or release, which index refCounts.
        instances = new SpriteFrame[size];
        refCounts = new int[size];
    }

    /**
     * Parses one instance's geometry/frames/scripts and computes its per-frame bounds.
     */
    public void loadFrom(DataReader stream) {
        // Two leading header values are skipped.
        stream.readShort();
        stream.readShort();
        long highFlags;
        boolean masksOn = ((highFlags = stream.readLong()) & FLAG_HAS_MASKS) != 0L;
        boolean longMasks = (highFlags & FLAG_LONG_MASKS) != 0L;
        short frameCount = stream.readShort();
        this.frames = new byte[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            short partCount = stream.readShort();
            byte[] frame = new byte[FRAME_HEADER_SIZE + PART_STRIDE * partCount];
            // With masks, the header, the mask count with its masks, and then the parts are read
            // separately. Without masks, readFully reads the header and parts as one block with no
            // mask count.
            if (masksOn) {
                frame[0] = stream.readByte();
                stream.readFully(frame, 1, 4);
                short maskCount = stream.readShort();
                if (maskCount > 0) {
                    if (this.frameMasks == null) {
                        // Allocated only once some frame has masks. Frames without masks keep null
                        // entries, which drawFrame checks.
                        this.frameMasks = new long[frameCount][];
                    }
                    this.frameMasks[f] = new long[maskCount];
                    for (int m = 0; m < maskCount; m++) {
                        if (longMasks) {
                            this.frameMasks[f][m] = stream.readLong();
                        } else {
                            // An int mask is sign-extended, so 0xFFFFFFFF becomes all 64 bits set,
                            // and drawFrame's arithmetic shift keeps enabling parts beyond 32.
                            this.frameMasks[f][m] = stream.readInt();
                        }
                    }
                }
                if (partCount > 0) {
                    stream.readFully(frame, FRAME_HEADER_SIZE, frame.length - FRAME_HEADER_SIZE);
                }
            } else {
                stream.readFully(frame);
            }
            this.frames[f] = frame;
        }
        short scriptCount = stream.readShort();
        this.scripts = new short[scriptCount][];
        for (int s = 0; s < this.scripts.length; s++) {
            byte type;
            short steps = stream.readShort();
            // Type-4 scripts have no per-step offset, so each step takes 2 values instead of 4.
            int stridePer = (type = stream.readUnsignedByte()) == 4 ? 2 : 4;
            // Type 0 with 3 steps gives 3 + 12 = 15 shorts, while type 4 with 3 steps gives 9.
            short[] script = new short[3 + steps * stridePer];
            script[0] = type;
            script[1] = stream.readUnsignedByte();
            script[2] = stream.readUnsignedByte();
            for (int i = 3; i < script.length; i++) {
                script[i] = stream.readShort();
            }
            this.scripts[s] = script;
        }
        // Compute per-frame bounding boxes.
        short[] bounds = new short[this.frames.length * 4];
        int b = 0;
        for (int frameNo = 0; frameNo < this.frames.length; frameNo++) {
            computeFrameBounds(frameNo, bounds, b);
            b += 4;
        }
        this.frameBounds = bounds;
    }

    /**
     * Reads the shared frame/part shape table used for source-rectangle decoding.
     */
    public static void loadFrameData(DataReader stream) {
        // The first short is the total shape count, at 5 bytes per shape. Entries then come in
        // groups that each share one cache slot.
        frameData = new byte[stream.readShort() * 5];
        int pos = 0;
        int numEntries = stream.readShort();
        while (numEntries > 0) {
            int shapeNo = stream.readShort();
            int flag = stream.readByte();
            while (shapeNo > 0) {
                // Four bytes give the source rectangle, and the group's cache slot is appended as
                // the fifth byte.
                stream.readFully(frameData, pos, 4);
                pos += 4;
                frameData[pos++] = (byte) flag;
                cacheLoaded[flag] = true;
                shapeNo--;
            }
            numEntries--;
        }
    }

    private void computeFrameBounds(int frameNo, short[] out, int base) {
        // A frame with no parts keeps these extremes, which the short casts store as left/top -1
        // and right/bottom 1.
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE + 1;
        int bottom = Integer.MIN_VALUE + 1;
        byte[] parts = this.frames[frameNo];
        for (int p = FRAME_HEADER_SIZE; p < parts.length; p += PART_STRIDE) {
            int partX = parts[p];
            int partY = parts[p + 1];
            // The mask with 0x7F drops the part mirror bit. Bounds are taken unmirrored; getLeft
            // and getRight mirror them separately.
            int subIndex = (parts[p + 2] & 0x7F) << 8 | parts[p + 3] & 0xFF;
            int r = subIndex * 5;
            int srcW = frameData[r + 2] & 0xFF;
            int srcH = frameData[r + 3] & 0xFF;
            left = Math.min(left, partX);
            top = Math.min(top, partY);
            right = Math.max(right, partX + srcW);
            bottom = Math.max(bottom, partY + srcH);
        }
        out[base++] = (short) left;
        out[base++] = (short) top;
        out[base++] = (short) right;
        out[base] = (short) bottom;
    }

    public static void acquire(int index) {
        // Only the 0 to 1 transition adds sheet references. Later acquires just raise the count.
        if (refCounts[index]++ != 0) {
            return;
        }
        instances[index].adjustCacheRefs(1);
    }

    public static void release(int index) {
        if (index >= instances.length || instances[index] == null) {
            return;
        }
        // The count never drops below zero, and only the last release removes the sheet
        // references.
        if (refCounts[index] > 0 && --refCounts[index] == 0) {
            instances[index].adjustCacheRefs(-1);
        }
    }

    private void adjustCacheRefs(int delta) {
        for (int f = 0; f < this.frames.length; f++) {
            byte[] parts = this.frames[f];
            int p = FRAME_HEADER_SIZE;
            while (p < parts.length) {
                // Skips the part's x and y bytes to reach its shape index.
                p += 2;
                // Dropping bit 15 keeps the value at most 0x7FFF, so the short cast cannot make it
                // negative.
                int subIndex = (short) ((parts[p++] & 0x7F) << 8) | (parts[p++] & 0xFF);
                int cacheIndex = frameData[subIndex * 5 + 4] & 0xFF;
                // Adjust ref count by delta
                cacheRefs[cacheIndex] += delta;
            }
        }
    }

    /**
     * Frees loaded source sheets with zero refs, then reloads sheets that are still referenced but not loaded.
     */
    public static void evictUnused() {
        // The pass that frees slots runs before the pass that reloads them, so a slot freed and
        // still wanted would be reloaded in the same call.
        int length = cacheRefs.length;
        // Free sheets no longer referenced
        for (int i = 0; i < length; i++) {
            if (cacheLoaded[i] && cacheRefs[i] == 0 && cacheEntries[i] != null) {
                cacheEntries[i] = null;
                // The variant count is read before it is cleared. The loop starts at k = 0, so it
                // covers the base slot and every variant slot after it.
                int size = cacheSizes[i] & 0x7F;
                cacheSizes[i] = 0;
                for (int k = 0; k < size; k++) {
                    cacheEntries[i + k] = null;
                }
            }
        }
        // Reload sheets still referenced but not loaded
        for (int i = 0; i < length; i++) {
            // Only the base slot is tested for null. Variant slots are expected to be filled by
            // the loader together with the base.
            if (cacheLoaded[i] && cacheRefs[i] > 0 && cacheEntries[i] == null) {
                DataReader stream = Platform.openResourceStream("/s" + i);
                // Hands the entry and size arrays, along with base slot i, to the loader. The
                // stream is closed afterwards only if it was opened.
                CacheLoader.loadInto(stream, cacheEntries, cacheSizes, i, -1);
                if (stream != null) {
                    stream.close();
                }
            }
        }
    }

}
