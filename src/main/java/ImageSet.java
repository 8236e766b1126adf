import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet
{

    // 3-3-2 bit RGB to ARGB lookup; index 0xC0 is fully transparent
    private static final int[] colorTable = new int[256];
    private static int[] scratchBuffer;
    private int depth;
    private int frameCount;
    private Image[] images;
    private byte[][] indexedFrames;
    private short[] widths;
    private short[] heights;
    private int[] palette;
    private int[] rawPalette;
    
    public ImageSet(final String s) throws Exception {
        this.images = null;
        this.indexedFrames = null;
        this.widths = null;
        this.heights = null;
        this.palette = null;
        this.rawPalette = null;
        if (s.endsWith(".ibs")) {
            final DataInputStream openResource = Util.openResource(s);
            this.load(openResource);
            openResource.close();
        }
        else {
            this.depth = 4;
            this.frameCount = 1;
            (this.images = new Image[1])[0] = Image.createImage(new StringBuffer().append('/').append(s).append(".sbi").toString());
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
                for (int i = 0; i < this.frameCount; ++i) {
                    this.widths[i] = dataInputStream.readShort();
                    this.heights[i] = dataInputStream.readShort();
                }
                this.images = new Image[this.frameCount];
                for (int j = 0; j < this.frameCount; ++j) {
                    final byte[] array;
                    final int[] array2 = new int[(array = new byte[this.widths[j] * this.heights[j]]).length];
                    dataInputStream.readFully(array);
                    int length = array.length;
                    while (--length >= 0) {
                        array2[length] = ImageSet.colorTable[array[length] & 0xFF];
                    }
                    this.images[j] = Image.createRGBImage(array2, this.widths[j], this.heights[j], true);
                }
                return;
            }
            case 2: {
                final byte[] array3 = new byte[16];
                this.rawPalette = new int[array3.length];
                dataInputStream.readFully(array3);
                int length2 = this.rawPalette.length;
                while (--length2 >= 0) {
                    this.rawPalette[length2] = ImageSet.colorTable[array3[length2] & 0xFF];
                }
                this.setPalette(this.rawPalette);
                for (int k = 0; k < this.frameCount; ++k) {
                    this.widths[k] = dataInputStream.readShort();
                    this.heights[k] = dataInputStream.readShort();
                }
                this.indexedFrames = new byte[this.frameCount][];
                int n = 0;
                for (int l = 0; l < this.frameCount; ++l) {
                    // two 4-bit pixels per byte
                    int n2;
                    if ((n2 = this.widths[l] * this.heights[l] / 2 + ((this.widths[l] * this.heights[l] % 2 == 0) ? 0 : 1)) * 2 > n) {
                        n = n2 * 2;
                    }
                    dataInputStream.readFully(this.indexedFrames[l] = new byte[n2]);
                }
                ensureScratchSize(n);
                return;
            }
            case 4: {
                final int[] array4 = new int[this.frameCount];
                for (int n3 = 0; n3 < this.frameCount; ++n3) {
                    array4[n3] = dataInputStream.readShort();
                }
                this.images = new Image[this.frameCount];
                for (int n4 = 0; n4 < this.frameCount; ++n4) {
                    final byte[] array5 = new byte[array4[n4]];
                    dataInputStream.readFully(array5);
                    this.images[n4] = Image.createImage(array5, 0, array5.length);
                    this.widths[n4] = (short)this.images[n4].getWidth();
                    this.heights[n4] = (short)this.images[n4].getHeight();
                }
                break;
            }
        }
    }
    
    public final void setPalette(final int[] array) {
        if (this.depth == 2) {
            this.palette = new int[16];
            int length = array.length;
            while (--length >= 0) {
                this.palette[length] = array[length];
            }
        }
    }
    
    public final int getFrameCount() {
        return this.frameCount;
    }
    
    public final int getFrameWidth(final int n) {
        return this.widths[n];
    }
    
    public final int getFrameHeight(final int n) {
        return this.heights[n];
    }
    
    public final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        Image image;
        if (this.depth == 2) {
            // unpack the 4-bit indices into the shared scratch buffer
            final byte[] array = this.indexedFrames[n];
            final int[] array2 = ImageSet.scratchBuffer;
            int length = array.length;
            int n6 = length * 2;
            while (--length >= 0) {
                final byte value = array[length];
                array2[--n6] = this.palette[value & 0xF];
                array2[--n6] = this.palette[value >> 4 & 0xF];
            }
            image = Image.createRGBImage(array2, this.widths[n], this.heights[n], true);
        }
        else {
            image = this.images[n];
        }
        if (n5 == 0) {
            graphics.drawImage(image, n2, n3, n4);
        }
        else {
            graphics.drawRegion(image, 0, 0, this.widths[n], this.heights[n], n5, n2, n3, n4);
        }
    }
    
    private static void ensureScratchSize(final int n) {
        if (ImageSet.scratchBuffer == null || n > ImageSet.scratchBuffer.length) {
            ImageSet.scratchBuffer = new int[n];
        }
    }
    
    static {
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
