/*
 * Holds one palette-indexed sprite sheet read from GameScreen's input and turns its frames into
 * ARGB Images. load reads the flags, palettes and packed pixel bytes, then the per-frame sizes and
 * start offsets; decodeFrame expands one frame, stored as one byte per pixel or as run-length
 * bytes, into a shared int buffer. buildFrames with mode 0 decodes every frame of one palette at
 * once, while any other mode reserves keys in one of three static cache slots. For lazy drawing,
 * resetSlot must allocate that slot before drawFrame creates images and evicts them in a
 * fixed-size ring. frameWidth, frameHeight and rowBuffer are static scratch, valid only right
 * after loadFrameSize or decodeFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

    /**
     * Pixel bytes of all frames stored back to back; frameOffsets index into it.
     */
    byte[] compressedData;

    // width and height byte pair for each frame
    byte[] frameSizes;

    /**
     * Start of each frame in compressedData, accumulated from the per-frame lengths in load.
     */
    int[] frameOffsets;

    int[][] palettes;

    /**
     * -1 means no palette is selected, so selectPalette accepts any valid index.
     */
    int currentPalette = -1;

    /**
     * currentPalette * frameCount, added to the frame number to form a cache key, so each
     * palette's frames are cached separately.
     */
    int paletteBase;

    int dataSize;
    int flags;
    int width;
    int height;
    int shift;
    int mask;
    int frameCount;
    /**
     * Shared decode buffer for frames of up to 3600 pixels (60 x 60, for example); larger frames
     * get a new array.
     */
    private static int[] pixelBuffer = new int[3600];
    static int[] rowBuffer;

    /**
     * Static scratch set by loadFrameSize and read by its caller right afterwards; every sheet
     * shares it.
     */
    static int frameWidth;
    static int frameHeight;

    public final void drawFrame(Graphics graphics, int frameNo, int x, int y, int transform, int anchor)
    {
        loadFrameSize(frameNo);
        // The cache key is the frame plus paletteBase, offset into the range this sheet reserved
        // at cacheBase through buildFrames.
        int i = frameNo + paletteBase + cacheBase;
        if (imageCache[slot][i] == null)
        {
            // evict the oldest cached image of this slot before creating a new one
            int next;
            short key;
            if ((key = slotKeys[slot][next = slotNext[slot]]) >= 0)
            {
                imageCache[slot][key] = null;
            }
            // slotKeys is a ring of keys in creation order. With capacity 3, creating keys 5, 6, 7
            // and then 8 drops 5. Negative entries mark empty places.
            slotKeys[slot][next] = (short) i;
            slotNext[slot] = (slotNext[slot] + 1) % slotCap[slot];
            decodeFrame(frameNo, frameWidth * frameHeight);
            imageCache[slot][i] = Image.createRGBImage(rowBuffer, frameWidth, frameHeight, true);
        }

        graphics.drawRegion(imageCache[slot][i], 0, 0, frameWidth, frameHeight, transform, x, y, anchor);
        // Drops the hold on the decode buffer; pixelBuffer itself stays allocated.
        rowBuffer = null;
    }

    public final Image[] buildFrames(int palette, int mode)
    {
        // A nonzero mode only reserves cache space. The sheet's keys start at the slot's running
        // count, the count grows by the frames of all palettes, and the capacity grows by mode
        // percent of frameCount; for example, mode 50 with 20 frames adds 10. A negative mode
        // reserves room for every frame of every palette.
        if (mode != 0)
        {
            if (mode < 0)
            {
                mode = 100 * palettes.length;
            }
            cacheBase = slotCounts[slot];
            slotCounts[slot] += palettes.length * frameCount;
            slotCap[slot] += (mode * frameCount) / 100;
            return null;
        }
        // The array has room for all palettes, but only the first frameCount entries are filled,
        // and zero-size frames stay null.
        Image[] ret = new Image[palettes.length * frameCount];
        // Resetting currentPalette makes selectPalette apply even an index that is already
        // selected.
        currentPalette = -1;
        selectPalette(palette);
        for (int i = 0; i < frameCount; i++)
        {
            loadFrameSize(i);
            if (frameWidth <= 0 || frameHeight <= 0)
            {
                continue;
            }
            decodeFrame(i, frameWidth * frameHeight);
            ret[i] = Image.createRGBImage(rowBuffer, frameWidth, frameHeight, true);
        }
        return ret;
    }
    static Image[][] imageCache = new Image[3][];
    static short[][] slotKeys = new short[3][];
    static int[] slotCounts = new int[3];
    static int[] slotNext = new int[3];
    static int[] slotCap = new int[3];
    int cacheBase;

    int slot;

    public final void loadFrameSize(int frame)
    {
        // Flag 1024 marks a sheet whose frames all share one size.
        if ((flags & 1024) != 0)
        {
            frameWidth = width;
            frameHeight = height;
            return;
        }
        int offset;
        frameWidth = frameSizes[offset = (frame << 1)] & 0xFF;
        frameHeight = frameSizes[offset + 1] & 0xFF;
    }

    public final void load()
    {

        try
        {

            flags = GameScreen.readInt();
            readHeader();

            // Flag 524288 adds a table of width and height bytes per frame, with the frame count
            // read here.
            if ((flags & 524288) != 0)
            {
                frameCount = GameScreen.readShort();
                frameSizes = new byte[2 * frameCount];
                GameScreen.readBytes(frameSizes);
            }

            frameOffsets = new int[frameCount];
            int offset = 0;
            for (int i = 0; i < frameCount; i++)
            {
                frameOffsets[i] = offset;
                // Fixed-size frames store one byte per pixel. Otherwise each frame's byte length
                // follows as a byte, or as a short when flag 2097152 is set.
                if ((flags & 1024) != 0)
                {
                    offset += width * height;
                } else if (0 == (flags & 2097152))
                {
                    offset += GameScreen.readByte() & 0xFF;
                } else
                {
                    offset += GameScreen.readShort();
                }
            }
            selectPalette(0);
        } catch (Exception e)
        {

        }
        System.gc();
    }

    private void decodeFrame(int frameIndex, int size)
    {
        int sourceOffset = 0;

        // Frames over 3600 pixels get their own array.
        if (size > pixelBuffer.length)
        {
            rowBuffer = new int[size];
        } else
        {
            rowBuffer = pixelBuffer;
        }
        int[] palette = palettes[currentPalette];
        int sourceStart = frameOffsets[frameIndex];
        if ((flags & 1024) != 0)
        {
            sourceOffset--;
            sourceStart--;
            while (++sourceOffset < size)
            {
                rowBuffer[sourceOffset] = palette[compressedData[++sourceStart] & 0xFF];
            }
        } else
        {
            // run-length data: the high bits of each byte hold the run length minus one, the low bits the palette index
            while (sourceOffset < size)
            {
                // Example with shift 3: the mask is 0x07, and byte 0x2B gives a run of (43 >> 3) +
                // 1 = 6 pixels of palette color 3.
                int runLength = ((compressedData[sourceStart] & 0xFF) >> shift) + 1;
                int color = palette[compressedData[sourceStart++] & mask];
                while (--runLength >= 0)
                {
                    rowBuffer[sourceOffset++] = color;
                }
            }
        }
    }

    private void readHeader()
    {
        try
        {
            if ((flags & 1024) != 0)
            {
                this.width = GameScreen.readByte() & 0xff;
                this.height = GameScreen.readByte() & 0xff;
                this.frameCount = GameScreen.readShort();
            } else
            {
                this.shift = GameScreen.readByte() & 0xff;
                // mask keeps the low shift bits; the subtraction is evaluated before the shift, as
                // 0xff >> (8 - shift).
                this.mask = 0xff >> 8 - shift;
            }

            this.dataSize = GameScreen.readInt();
            // The palette count is read as a signed byte and the color count as unsigned; every
            // palette gets the same color count.
            byte paletteCount = GameScreen.readByte();
            palettes = new int[paletteCount][];
            int colorCount = GameScreen.readByte() & 0xff;
            for (int p = 0; p < paletteCount; p++)
            {
                palettes[p] = new int[colorCount];
                for (int c = 0; c < colorCount; c++)
                {
                    if (0 != (flags & 4194304))
                    {
                        palettes[p][c] = GameScreen.readInt();
                    } else
                    {
                        // 4-bit ARGB channels expanded to 8 bits each
                        int raw = GameScreen.readShort() & 0xffff;
                        // Example: raw 0xF80A becomes 0xFF8800AA.
                        palettes[p][c] = ((raw & 0xf000) >>> 12) * 0x11000000 & 0xff000000
                                | ((raw & 0xf00) >>> 8) * 0x110000 & 0xff0000
                                | ((raw & 0xf0) >>> 4) * 0x1100 & 0xff00
                                | (raw & 0xf) * 0x11;
                    }
                }
            }

            compressedData = new byte[dataSize];
            GameScreen.readBytes(compressedData);
        } catch (Exception x)
        {
        }
        System.gc();
    }

    public final boolean selectPalette(int index)
    {

        // Returns false for an index at or past palettes.length or equal to the current one, so
        // callers can tell whether anything changed.
        if (!(index < palettes.length) || !(currentPalette != index))
        {
            return false;
        }
        currentPalette = index;
        paletteBase = currentPalette * frameCount;
        return true;
    }

    public static final void resetSlot(int slot, int newCapacity)
    {
        // A capacity of 0 frees the slot entirely.
        if (newCapacity == 0)
        {
            imageCache[slot] = null;
            slotKeys[slot] = null;
            slotCounts[slot] = 0;
            slotNext[slot] = 0;
            slotCap[slot] = 0;
            return;
        }
        // The arrays are rebuilt when missing or when a different positive capacity is given; -1
        // keeps the capacity accumulated by buildFrames. The image table is sized by slotCounts,
        // so buildFrames reservations must come before this call.
        if ((imageCache[slot] == null) || (slotKeys[slot] == null) || (slotCap[slot] != newCapacity && newCapacity != -1))
        {
            if (newCapacity > 0)
            {
                slotCap[slot] = newCapacity;
            }
            slotKeys[slot] = new short[slotCap[slot]];
            imageCache[slot] = new Image[slotCounts[slot]];
        }
        // Every reset empties the cache and marks all ring places as -1, so drawFrame will not
        // evict a stale key.
        for (int j = 0; j < imageCache[slot].length; j++)
        {
            imageCache[slot][j] = null;
        }
        for (int j = 0; j < slotKeys[slot].length; j++)
        {
            slotKeys[slot][j] = -1;
        }
    }
}
