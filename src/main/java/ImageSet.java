/*
 * Holds the frames of one sprite or picture and draws any frame with an anchor and an optional
 * transform. A name ending in .ibs is read as a stream whose first byte picks the layout. Layout 1
 * turns 8-bit colorTable indices into RGB images at load. Layout 2 keeps 16-colour packed frames
 * and rebuilds an RGB image from the palette on every drawFrame, in a static scratch buffer shared
 * by all sets. Layout 4 decodes per-frame encoded image bytes. Any other name loads one image
 * file.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet
{

    // 3-3-2 bit RGB to ARGB lookup; index 0xC0 is fully transparent
    private static final int[] colorTable = new int[256];
    /**
     * Shared by every depth-2 set and sized to the largest unpacked frame any of them has loaded;
     * each depth-2 drawFrame overwrites it.
     */
    private static int[] scratchBuffer;
    /**
     * Layout selector read from the first stream byte (1, 2 or 4); the constructor for non-.ibs
     * names sets 4.
     */
    private int depth;
    private int frameCount;
    private Image[] images;
    /**
     * Packed 4-bit frames, used only at depth 2; images is used at depths 1 and 4.
     */
    private byte[][] indexedFrames;
    private short[] widths;
    private short[] heights;
    /**
     * rawPalette keeps the colours read from the stream, while palette is the copy drawFrame looks
     * up and setPalette replaces.
     */
    private int[] palette;
    private int[] rawPalette;
    
    public ImageSet(final String name) throws Exception {
        this.images = null;
        this.indexedFrames = null;
        this.widths = null;
        this.heights = null;
        this.palette = null;
        this.rawPalette = null;
        // .ibs names are read as a stream through Util.openResource; any other name is loaded as
        // one image from '/' + name + ".sbi", e.g. cover becomes /cover.sbi.
        if (name.endsWith(".ibs")) {
            final DataInputStream input = Util.openResource(name);
            this.load(input);
            input.close();
        }
        else {
            this.depth = 4;
            this.frameCount = 1;
            (this.images = new Image[1])[0] = Image.createImage(new StringBuffer().append('/').append(name).append(".sbi").toString());
            (this.widths = new short[1])[0] = (short)this.images[0].getWidth();
            (this.heights = new short[1])[0] = (short)this.images[0].getHeight();
        }
    }
    
    public ImageSet(final DataInputStream dataInputStream) throws Exception {
        this.images = null;
        this.indexedFrames = null;
        this.widths = null;
        this.heights = null;
        this.palette = null;
        this.rawPalette = null;
        this.load(dataInputStream);
    }
    
    private void load(final DataInputStream dataInputStream) throws Exception {
        this.depth = dataInputStream.readByte();
        this.frameCount = dataInputStream.readShort();
        this.widths = new short[this.frameCount];
        this.heights = new short[this.frameCount];
        switch (this.depth) {
            case 1: {
                // Depth 1 stores all frame sizes first, then width*height bytes per frame, each an
                // index into colorTable; each frame becomes an ARGB image once, here.
                for (int i = 0; i < this.frameCount; ++i) {
                    this.widths[i] = dataInputStream.readShort();
                    this.heights[i] = dataInputStream.readShort();
                }
                this.images = new Image[this.frameCount];
                for (int j = 0; j < this.frameCount; ++j) {
                    final byte[] indices;
                    final int[] pixels = new int[(indices = new byte[this.widths[j] * this.heights[j]]).length];
                    dataInputStream.readFully(indices);
                    int length = indices.length;
                    while (--length >= 0) {
                        pixels[length] = ImageSet.colorTable[indices[length] & 0xFF];
                    }
                    this.images[j] = Image.createRGBImage(pixels, this.widths[j], this.heights[j], true);
                }
                return;
            }
            case 2: {
                // Depth 2 starts with 16 bytes mapped through colorTable into the starting
                // palette.
                final byte[] paletteIndices = new byte[16];
                this.rawPalette = new int[paletteIndices.length];
                dataInputStream.readFully(paletteIndices);
                int length = this.rawPalette.length;
                while (--length >= 0) {
                    this.rawPalette[length] = ImageSet.colorTable[paletteIndices[length] & 0xFF];
                }
                this.setPalette(this.rawPalette);
                for (int k = 0; k < this.frameCount; ++k) {
                    this.widths[k] = dataInputStream.readShort();
                    this.heights[k] = dataInputStream.readShort();
                }
                this.indexedFrames = new byte[this.frameCount][];
                int scratchSize = 0;
                for (int l = 0; l < this.frameCount; ++l) {
                    // two 4-bit pixels per byte
                    int frameBytes;
                    // Bytes per frame are width*height/2 rounded up, and the scratch buffer needs
                    // two ints per byte. Example: a 5x3 frame has 15 pixels, so it takes 8 bytes
                    // and needs 16 ints.
                    if ((frameBytes = this.widths[l] * this.heights[l] / 2 + ((this.widths[l] * this.heights[l] % 2 == 0) ? 0 : 1)) * 2 > scratchSize) {
                        scratchSize = frameBytes * 2;
                    }
                    dataInputStream.readFully(this.indexedFrames[l] = new byte[frameBytes]);
                }
                ensureScratchSize(scratchSize);
                return;
            }
            case 4: {
                // Depth 4 lists each frame's encoded byte length first; widths and heights come
                // from the decoded image, not from the stream.
                final int[] sizes = new int[this.frameCount];
                for (int i = 0; i < this.frameCount; ++i) {
                    sizes[i] = dataInputStream.readShort();
                }
                this.images = new Image[this.frameCount];
                for (int j = 0; j < this.frameCount; ++j) {
                    final byte[] data = new byte[sizes[j]];
                    dataInputStream.readFully(data);
                    this.images[j] = Image.createImage(data, 0, data.length);
                    this.widths[j] = (short)this.images[j].getWidth();
                    this.heights[j] = (short)this.images[j].getHeight();
                }
                break;
            }
        }
    }
    
    /**
     * Takes effect only at depth 2. It copies into a fresh 16-entry array, so entries past
     * colors.length stay 0, which createRGBImage with alpha processing draws as transparent; more
     * than 16 colours throws ArrayIndexOutOfBoundsException.
     */
    public final void setPalette(final int[] colors) {
        if (this.depth == 2) {
            this.palette = new int[16];
            int length = colors.length;
            while (--length >= 0) {
                this.palette[length] = colors[length];
            }
        }
    }
    
    public final int getFrameCount() {
        return this.frameCount;
    }
    
    public final int getFrameWidth(final int frame) {
        return this.widths[frame];
    }
    
    public final int getFrameHeight(final int frame) {
        return this.heights[frame];
    }
    
    /**
     * At depth 2 a new RGB image is built from the current palette on each call, so a palette
     * change shows on the next draw; other depths draw the stored image. A non-zero transform goes
     * through drawRegion over the whole frame.
     */
    public final void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final int anchor, final int transform) {
        Image image;
        if (this.depth == 2) {
            // unpack the 4-bit indices into the shared scratch buffer
            final byte[] packed = this.indexedFrames[frame];
            final int[] pixels = ImageSet.scratchBuffer;
            int length = packed.length;
            // Walks backwards from the end: byte m fills pixel 2m from its high nibble and pixel
            // 2m+1 from its low one. An odd pixel count leaves one trailing value, which
            // createRGBImage ignores because it reads only width*height entries.
            int pixel = length * 2;
            while (--length >= 0) {
                final byte value = packed[length];
                pixels[--pixel] = this.palette[value & 0xF];
                pixels[--pixel] = this.palette[value >> 4 & 0xF];
            }
            image = Image.createRGBImage(pixels, this.widths[frame], this.heights[frame], true);
        }
        else {
            image = this.images[frame];
        }
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
        }
        else {
            graphics.drawRegion(image, 0, 0, this.widths[frame], this.heights[frame], transform, x, y, anchor);
        }
    }
    
    /**
     * Replaces the buffer only when it is missing or too small, so it never shrinks and earlier
     * sets keep enough room.
     */
    private static void ensureScratchSize(final int size) {
        if (ImageSet.scratchBuffer == null || size > ImageSet.scratchBuffer.length) {
            ImageSet.scratchBuffer = new int[size];
        }
    }
    
    static {
        // The index is i*32 + j*4 + k, and each channel is scaled to 0..255 by integer division.
        // For example, i = 3 gives 765/7 = 109 and k = 1 gives 85, while index 0xFF (i 7, j 7, k
        // 3) gives 0xFFFFFFFF.
        int n = 0;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                for (int k = 0; k < 4; ++k) {
                    ImageSet.colorTable[n++] = ((i == 6 && j == 0 && k == 0) ? 0 : (0xFF000000 | (i * 255 / 7 << 16) | (j * 255 / 7 << 8) | k * 255 / 3));
                }
            }
        }
    }
}
