/*
 * Turns a GIF byte stream into GifFrame objects by composing each image onto one canvas the size
 * of the logical screen. read resets the per-stream state; readHeader takes the signature, screen
 * size and global colour table; readContents walks the blocks. A graphic control extension sets
 * disposal, transparency and delay for the next image. Each image is LZW-decoded, drawn after the
 * previous image's disposal, and copied into a bitmap; other extensions are skipped sub-block by
 * sub-block.
 */
package com.alibaba.mobileim.fundamental.graphic;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF (87a/89a) stream into full-size frames. Frames are added as they are decoded, so
 * after a failure (also an OutOfMemoryError thrown out of read) getFrames holds the ones done.
 * A stream that is not a GIF gives no frames.
 */
public class GifDecoder {

    /**
     * LZW codes in GIF are at most 12 bits, so the code table never exceeds 4096 entries.
     */
    private static final int MAX_CODES = 4096;

    private final List<GifFrame> frames = new ArrayList<GifFrame>();
    private InputStream in;
    private final byte[] block = new byte[256];
    /**
     * Set when decodeImageData has already consumed the zero-length terminator, so readImage must
     * not skip blocks again.
     */
    private boolean blockTerminated;

    private int width;
    private int height;
    private int[] globalColorTable;
    /**
     * The canvas of width*height ARGB pixels that every image is drawn onto; each frame is a copy
     * of it.
     */
    private int[] image;
    /**
     * Canvas copy taken before drawing an image with disposal 3, copied back before the next
     * image.
     */
    private int[] savedImage;

    // graphic control extension of the next image
    private int dispose;
    private boolean transparency;
    private int transIndex;
    /**
     * Kept in milliseconds, since readGraphicControl multiplies the stored hundredths by ten.
     */
    private int delay;

    // the previous image, for its disposal
    private int lastDispose;
    private int lastX, lastY, lastW, lastH;

    /**
     * Reusable: every call clears the frames and the colour, disposal and transparency state of
     * the previous stream, and readHeader replaces width, height and the canvas. A null stream
     * leaves an empty frame list.
     */
    public void read(InputStream is) {
        frames.clear();
        globalColorTable = null;
        savedImage = null;
        dispose = 0;
        lastDispose = 0;
        transparency = false;
        transIndex = 0;
        delay = 0;
        if (is == null) {
            return;
        }
        in = (is instanceof BufferedInputStream) ? is : new BufferedInputStream(is);
        try {
            if (readHeader()) {
                readContents();
            }
        } catch (IOException e) {
            // a truncated stream keeps the frames decoded so far
        }
    }

    public List<GifFrame> getFrames() {
        return frames;
    }

    private boolean readHeader() throws IOException {
        StringBuilder id = new StringBuilder();
        // The six signature bytes are GIF plus a version; only the GIF prefix is checked, so any
        // version passes.
        for (int i = 0; i < 6; i++) {
            int b = in.read();
            if (b < 0) {
                return false;
            }
            id.append((char) b);
        }
        if (!id.toString().startsWith("GIF")) {
            return false;
        }
        // The logical screen size is little-endian; a zero size rejects the stream only after all
        // seven descriptor bytes are read.
        width = readShort();
        height = readShort();
        int packed = readByte();
        readByte(); // background colour index: disposal to background clears to transparent
        readByte(); // pixel aspect ratio
        if (width <= 0 || height <= 0) {
            return false;
        }
        if ((packed & 0x80) != 0) {
            // Bit 0x80 flags a global table, and the low three bits n give 2 << n entries: n = 7
            // gives 256, n = 0 gives 2.
            globalColorTable = readColorTable(2 << (packed & 0x07));
        }
        image = new int[width * height];
        return true;
    }

    private void readContents() throws IOException {
        while (true) {
            int code = in.read();
            switch (code) {
            // 0x2C is the image separator. 0x21 opens an extension: label 0xF9 marks a graphic
            // control extension, and any other label is skipped. Stray zero bytes are passed over,
            // and end of stream (-1) or anything else ends decoding quietly.
            case 0x2C:
                readImage();
                break;
            case 0x21:
                if (readByte() == 0xF9) {
                    readGraphicControl();
                } else {
                    skipBlocks();
                }
                break;
            case 0x00:
                break;
            default:
                // 0x3B trailer, end of stream or bad data
                return;
            }
        }
    }

    /**
     * The packed byte holds disposal in bits 2 to 4 and transparency in bit 0, so packed 0x09
     * gives dispose 2 with transparency on. The delay is stored in hundredths of a second, so 5
     * becomes 50 ms.
     */
    private void readGraphicControl() throws IOException {
        readByte(); // block size
        int packed = readByte();
        dispose = (packed & 0x1C) >> 2;
        transparency = (packed & 0x01) != 0;
        delay = readShort() * 10;
        transIndex = readByte();
        readByte(); // block terminator
    }

    /**
     * The order matters. The descriptor and local table are read and the data decoded; then the
     * previous image is disposed of and the canvas saved if this image asks for it. Only then is
     * the image drawn and copied into a frame. Positions come from readShort and are never
     * negative.
     */
    private void readImage() throws IOException {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        int[] colorTable = globalColorTable;
        if ((packed & 0x80) != 0) {
            colorTable = readColorTable(2 << (packed & 0x07));
        }
        // Without a global or local table nothing can be drawn; the exception ends decoding and
        // read keeps the frames done so far.
        if (colorTable == null) {
            throw new IOException("no colour table");
        }
        // Cloning keeps the shared global table intact for later images; a transIndex outside the
        // table is ignored.
        if (transparency && transIndex < colorTable.length) {
            colorTable = colorTable.clone();
            colorTable[transIndex] = 0;
        }
        byte[] pixels = decodeImageData(iw * ih);
        // Decoding may stop at the end code or the last pixel before the terminator, so the
        // image's remaining sub-blocks are skipped to land on the next block introducer.
        if (!blockTerminated) {
            skipBlocks();
        }

        // Disposal comes before the save below, so a snapshot taken for this image already
        // reflects the previous image's disposal.
        disposePrevious();
        if (dispose == 3) {
            savedImage = image.clone();
        }
        drawImage(pixels, colorTable, ix, iy, iw, ih, interlace);
        // createBitmap copies the canvas, so later drawing does not alter frames already added.
        frames.add(new GifFrame(Bitmap.createBitmap(image, width, height, Bitmap.Config.ARGB_8888), delay));

        lastDispose = dispose;
        lastX = ix;
        lastY = iy;
        lastW = iw;
        lastH = ih;
        // Graphic control values apply to one image only; an image without its own extension gets
        // disposal 0, no transparency and no delay.
        dispose = 0;
        transparency = false;
        transIndex = 0;
        delay = 0;
    }

    /**
     * Disposal 2 clears the previous rectangle to transparent, clipped to the canvas: x 10 with
     * width 20 on a canvas 25 wide clears columns 10 to 24. Disposal 3 copies back the saved
     * canvas, and other values leave the canvas as drawn.
     */
    private void disposePrevious() {
        if (lastDispose == 2) {
            for (int y = lastY; y < lastY + lastH && y < height; y++) {
                for (int x = lastX; x < lastX + lastW && x < width; x++) {
                    image[y * width + x] = 0;
                }
            }
        } else if (lastDispose == 3 && savedImage != null) {
            System.arraycopy(savedImage, 0, image, 0, image.length);
        }
    }

    /**
     * Decoded rows arrive in stream order. With interlace they map to canvas rows in four passes
     * that start at 0, 4, 2 and 1 with steps 8, 8, 4 and 2. For a height of 10 the rows are 0, 8,
     * 4, 2, 6, 1, 3, 5, 7, 9.
     */
    private void drawImage(byte[] pixels, int[] colorTable, int ix, int iy, int iw, int ih, boolean interlace) {
        int pass = 1;
        int step = 8;
        int line = 0;
        for (int row = 0; row < ih; row++) {
            int y = row;
            if (interlace) {
                // A loop, not a single step, because a pass can start beyond the image: for height
                // 2, passes 2 and 3 both start past it.
                while (line >= ih && pass < 4) {
                    pass++;
                    if (pass == 2) {
                        line = 4;
                    } else if (pass == 3) {
                        line = 2;
                        step = 4;
                    } else {
                        line = 1;
                        step = 2;
                    }
                }
                y = line;
                line += step;
            }
            int destY = iy + y;
            // Only upper bounds are checked because no coordinate can be negative; rows below the
            // canvas are skipped and columns past it end the row.
            if (destY >= height) {
                continue;
            }
            for (int col = 0; col < iw; col++) {
                int destX = ix + col;
                if (destX >= width) {
                    break;
                }
                // Source pixels are indexed by decode order (row), while the destination uses the
                // mapped row y.
                int index = pixels[row * iw + col] & 0xFF;
                if (index < colorTable.length) {
                    int color = colorTable[index];
                    // Colour 0 only comes from the transparent index, since every table entry has
                    // alpha 0xFF; such pixels leave the canvas underneath unchanged.
                    if (color != 0) {
                        image[destY * width + destX] = color;
                    }
                }
            }
        }
    }

    /** LZW decoding of one image's data sub-blocks into colour indexes. */
    private byte[] decodeImageData(int pixelCount) throws IOException {
        byte[] pixels = new byte[pixelCount];
        blockTerminated = false;
        int dataSize = readByte();
        // A code size above 12 cannot fit the 12-bit code limit and is rejected.
        if (dataSize > 12) {
            throw new IOException("bad LZW code size");
        }
        // For dataSize 8: clear is 256, end of information 257, the first free code 258, and codes
        // start 9 bits wide with mask 511.
        int clear = 1 << dataSize;
        int endOfInformation = clear + 1;
        int available = clear + 2;
        int oldCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int code = 0; code < clear && code < MAX_CODES; code++) {
            suffix[code] = (byte) code;
        }
        // datum collects input bits least significant first and bits counts them. count and
        // blockIndex track the current sub-block, first is the first byte of the last string, and
        // stack holds a string in reverse.
        int datum = 0;
        int bits = 0;
        int count = 0;
        int blockIndex = 0;
        int first = 0;
        int top = 0;
        int pixelIndex = 0;
        while (pixelIndex < pixelCount) {
            // A new code is read only when the stack is empty; otherwise each pass pops one byte
            // of the current string.
            if (top == 0) {
                if (bits < codeSize) {
                    if (count == 0) {
                        count = readBlock();
                        // readBlock throws at end of stream, so 0 here is the terminator, recorded
                        // so readImage does not skip past the next block.
                        if (count <= 0) {
                            blockTerminated = true;
                            break;
                        }
                        blockIndex = 0;
                    }
                    datum += (block[blockIndex] & 0xFF) << bits;
                    bits += 8;
                    blockIndex++;
                    count--;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A code beyond the next free one is invalid, and the end code ends the image;
                // either way the remaining pixels stay 0.
                if (code > available || code == endOfInformation) {
                    break;
                }
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The first code after a clear, or at the start, is a root: it is output as is and
                // no table entry is added.
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // A code not yet in the table stands for the previous string plus that string's
                // first byte, so first is pushed and the chain of oldCode is walked.
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = oldCode;
                }
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xFF;
                stack[top++] = (byte) first;
                // Adds the previous string plus first. When the next free code reaches a power of
                // two the width grows: at 9 bits with mask 511, available becoming 512 gives 10
                // bits and mask 1023. At 4096 the table is full, no entries are added and the
                // width stays 12.
                if (available < MAX_CODES) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    if ((available & codeMask) == 0 && available < MAX_CODES) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            top--;
            pixels[pixelIndex++] = stack[top];
        }
        return pixels;
    }

    private int[] readColorTable(int colors) throws IOException {
        // Each entry is three bytes R, G, B turned into an opaque ARGB int, so no colour equals 0.
        byte[] rgb = new byte[colors * 3];
        readFully(rgb, rgb.length);
        int[] table = new int[colors];
        for (int i = 0, j = 0; i < colors; i++) {
            int r = rgb[j++] & 0xFF;
            int g = rgb[j++] & 0xFF;
            int b = rgb[j++] & 0xFF;
            table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private int readBlock() throws IOException {
        int size = readByte();
        if (size > 0) {
            readFully(block, size);
        }
        return size;
    }

    private void skipBlocks() throws IOException {
        while (readBlock() > 0) {
            // skip
        }
    }

    /**
     * InputStream.read may return fewer bytes than asked, so the loop repeats until length bytes
     * are in; end of stream throws.
     */
    private void readFully(byte[] buffer, int length) throws IOException {
        int n = 0;
        while (n < length) {
            int count = in.read(buffer, n, length - n);
            if (count < 0) {
                throw new IOException("unexpected end of GIF");
            }
            n += count;
        }
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("unexpected end of GIF");
        }
        return b;
    }

    /**
     * Little-endian: bytes 0x10 then 0x01 give 0x0110, that is 272; the result is never negative.
     */
    private int readShort() throws IOException {
        return readByte() | (readByte() << 8);
    }
}
