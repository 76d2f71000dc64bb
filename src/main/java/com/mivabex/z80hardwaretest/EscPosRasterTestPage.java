/*
 * Builds an ESC/POS print job for a 384-dot-wide printer that prints a fixed test card showing the
 * printer's address and port. render draws a frame, text, a rule and two test bars onto an
 * in-memory one-bit canvas with a built-in 5×7 font, then copies it into a raster padded with
 * blank rows. buildJob wraps that raster in reset, centre-alignment, raster-image, feed and cut
 * commands and returns a buffer flipped ready for reading.
 */
package com.mivabex.z80hardwaretest;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class EscPosRasterTestPage {
    static final int WIDTH_DOTS = 384;
    static final int ARTWORK_HEIGHT_DOTS = 192;
    static final int BOTTOM_PADDING_DOTS = 96;
    /**
     * 192 + 96 = 288 rows in total; the last 96 are only ever blank.
     */
    static final int HEIGHT_DOTS = ARTWORK_HEIGHT_DOTS + BOTTOM_PADDING_DOTS;
    static final int WIDTH_BYTES = WIDTH_DOTS / 8;
    /**
     * 384 / 8 = 48 bytes per row, and 48 × 288 = 13,824 bytes, each byte carrying eight horizontal
     * dots.
     */
    static final int RASTER_DATA_LENGTH = WIDTH_BYTES * HEIGHT_DOTS;

    private static final byte ESC = 0x1b;
    private static final byte GS = 0x1d;
    private static final int GLYPH_WIDTH = 5;
    private static final int GLYPH_HEIGHT = 7;

    private EscPosRasterTestPage() {
    }

    static ByteBuffer buildJob(LanPrinterClient.Endpoint endpoint) {
        if (endpoint == null) {
            throw new IllegalArgumentException("Printer endpoint is required");
        }
        final byte[] raster = render(endpoint.address + ":" + endpoint.port);
        final byte[] finalFeed = "\n\n\n".getBytes(StandardCharsets.US_ASCII);
        // The extra 16 + 3 covers the 19 command bytes: 13 before the raster (ESC @, ESC a 1, GS v
        // 0 with its mode byte, four size bytes) and 6 after (ESC a 0, GS V 0).
        final int capacity = raster.length + finalFeed.length + 16 + 3;
        final ByteBuffer buffer = ByteBuffer.allocate(capacity);

        // Reset the printer, center the image, then send it as a GS v 0 raster bit image.
        buffer.put(ESC).put((byte) '@');
        buffer.put(ESC).put((byte) 'a').put((byte) 1);
        // The trailing 0 is the GS v 0 mode byte, selecting normal scale.
        buffer.put(GS).put((byte) 'v').put((byte) '0').put((byte) 0);
        // Width in bytes, low byte first: 0x30 + 0 × 256 = 48 = WIDTH_BYTES; these literals do not
        // follow the constants and must change with WIDTH_DOTS.
        buffer.put((byte) 0x30).put((byte) 0);
        // Height in rows, low byte first: 0x20 + 1 × 256 = 288 = HEIGHT_DOTS.
        buffer.put((byte) 0x20).put((byte) 1);
        buffer.put(raster);
        buffer.put(ESC).put((byte) 'a').put((byte) 0);
        buffer.put(finalFeed);
        // Three line feeds advance the paper before GS V 0 issues the cut.
        buffer.put(GS).put((byte) 'V').put((byte) 0);

        ((Buffer) buffer).flip();
        return buffer;
    }

    static byte[] render(String endpointLabel) {
        // Uppercased because glyph only has uppercase letters; a null label becomes empty and
        // draws nothing.
        final String safeEndpoint = endpointLabel == null
                ? ""
                : endpointLabel.trim().toUpperCase(Locale.ROOT);
        final RasterCanvas canvas = new RasterCanvas(WIDTH_DOTS, ARTWORK_HEIGHT_DOTS);

        // A 2-dot frame: top rows 5–6, bottom rows 185–186, left columns 5–6, right columns
        // 377–378.
        canvas.frame(5, 5, 378, 186, 2);
        // Example: 13 characters at scale 3 give an advance of 18 and width 13 × 18 − 3 = 231, so
        // left = (384 − 231) / 2 = 76.
        canvas.centeredText("HAWKER ONLINE", 15, 3);
        canvas.horizontalLine(23, 360, 46, 2);

        canvas.centeredText("LAN PRINTER TEST", 57, 3);
        canvas.centeredText("RASTER MODE", 91, 2);
        canvas.centeredText(safeEndpoint, 117, 2);
        canvas.centeredText("TEST OK", 145, 2);

        // Both test bars span rows 169–176 (eight rows): solid over columns 57–148, checkered over
        // columns 158–326.
        canvas.filledRect(57, 169, 148, 176);
        canvas.checkerRect(158, 169, 326, 176);
        // The canvas holds 192 rows (9,216 bytes); copying it into the 13,824-byte array leaves
        // the last 96 rows zero, which print as blank padding.
        final byte[] raster = new byte[RASTER_DATA_LENGTH];
        System.arraycopy(canvas.data, 0, raster, 0, canvas.data.length);
        return raster;
    }

    private static final class RasterCanvas {
        final int width;
        final int height;
        final int widthBytes;
        final byte[] data;

        RasterCanvas(int width, int height) {
            // Width must be a multiple of 8 so each row packs into whole bytes.
            if (width <= 0 || (width % 8) != 0 || height <= 0) {
                throw new IllegalArgumentException("Raster dimensions are invalid");
            }
            this.width = width;
            this.height = height;
            this.widthBytes = width / 8;
            this.data = new byte[widthBytes * height];
        }

        void centeredText(String text, int top, int scale) {
            final String value = text == null ? "" : text;
            // Each character takes a 5-column glyph plus a one-column gap, all scaled: 6 × scale
            // dots; textWidth drops the trailing gap.
            final int advance = GLYPH_WIDTH * scale + scale;
            final int textWidth = value.isEmpty()
                    ? 0
                    : (value.length() * advance) - scale;
            // Text wider than the canvas starts at 0 and is clipped on the right; at scale 2 at
            // most 32 characters fit (32 × 12 − 2 = 382).
            final int left = Math.max(0, (width - textWidth) / 2);
            for (int i = 0; i < value.length(); i++) {
                drawGlyph(value.charAt(i), left + (i * advance), top, scale);
            }
        }

        /**
         * Each int is one column and bit 0 is the top row; every set bit becomes a scale × scale
         * block, e.g. at scale 3 column 1, row 2 fills x left+3..left+5 and y top+6..top+8.
         */
        void drawGlyph(char value, int left, int top, int scale) {
            final int[] columns = glyph(value);
            for (int column = 0; column < GLYPH_WIDTH; column++) {
                for (int row = 0; row < GLYPH_HEIGHT; row++) {
                    if ((columns[column] & (1 << row)) != 0) {
                        filledRect(
                                left + (column * scale),
                                top + (row * scale),
                                left + ((column + 1) * scale) - 1,
                                top + ((row + 1) * scale) - 1);
                    }
                }
            }
        }

        void frame(int left, int top, int right, int bottom, int thickness) {
            horizontalLine(left, right, top, thickness);
            // The bottom edge starts thickness − 1 rows above bottom, so its last row lands on
            // bottom itself.
            horizontalLine(left, right, bottom - thickness + 1, thickness);
            filledRect(left, top, left + thickness - 1, bottom);
            filledRect(right - thickness + 1, top, right, bottom);
        }

        void horizontalLine(int left, int right, int top, int thickness) {
            filledRect(left, top, right, top + thickness - 1);
        }

        /**
         * Bounds are inclusive and clamped to the canvas; a rectangle fully off the canvas draws
         * nothing because the loop bounds cross.
         */
        void filledRect(int left, int top, int right, int bottom) {
            final int safeLeft = Math.max(0, left);
            final int safeTop = Math.max(0, top);
            final int safeRight = Math.min(width - 1, right);
            final int safeBottom = Math.min(height - 1, bottom);
            for (int y = safeTop; y <= safeBottom; y++) {
                for (int x = safeLeft; x <= safeRight; x++) {
                    setPixel(x, y);
                }
            }
        }

        void checkerRect(int left, int top, int right, int bottom) {
            final int safeLeft = Math.max(0, left);
            final int safeTop = Math.max(0, top);
            final int safeRight = Math.min(width - 1, right);
            final int safeBottom = Math.min(height - 1, bottom);
            for (int y = safeTop; y <= safeBottom; y++) {
                for (int x = safeLeft; x <= safeRight; x++) {
                    // Sets only dots whose x + y is even, so each row alternates dots and adjacent
                    // rows are offset by one.
                    if (((x + y) & 1) == 0) {
                        setPixel(x, y);
                    }
                }
            }
        }

        void setPixel(int x, int y) {
            // Points outside the canvas are ignored, so callers may pass any coordinates.
            if (x < 0 || x >= width || y < 0 || y >= height) {
                return;
            }
            // Bits are packed most significant first: x = 10, y = 2 gives offset 2 × 48 + 1 = 97
            // and mask 0x80 >>> 2 = 0x20.
            final int offset = (y * widthBytes) + (x >>> 3);
            data[offset] |= 0x80 >>> (x & 7);
        }
    }

    /**
     * Returns a fresh five-column array per call for A–Z, 0–9, colon, dot, hyphen, slash and
     * space; any other character, including lowercase letters, gets the default pattern.
     */
    private static int[] glyph(char value) {
        switch (value) {
            case 'A': return new int[]{0x7e, 0x11, 0x11, 0x11, 0x7e};
            case 'B': return new int[]{0x7f, 0x49, 0x49, 0x49, 0x36};
            case 'C': return new int[]{0x3e, 0x41, 0x41, 0x41, 0x22};
            case 'D': return new int[]{0x7f, 0x41, 0x41, 0x22, 0x1c};
            case 'E': return new int[]{0x7f, 0x49, 0x49, 0x49, 0x41};
            case 'F': return new int[]{0x7f, 0x09, 0x09, 0x09, 0x01};
            case 'G': return new int[]{0x3e, 0x41, 0x49, 0x49, 0x7a};
            case 'H': return new int[]{0x7f, 0x08, 0x08, 0x08, 0x7f};
            case 'I': return new int[]{0x00, 0x41, 0x7f, 0x41, 0x00};
            case 'J': return new int[]{0x20, 0x40, 0x41, 0x3f, 0x01};
            case 'K': return new int[]{0x7f, 0x08, 0x14, 0x22, 0x41};
            case 'L': return new int[]{0x7f, 0x40, 0x40, 0x40, 0x40};
            case 'M': return new int[]{0x7f, 0x02, 0x0c, 0x02, 0x7f};
            case 'N': return new int[]{0x7f, 0x04, 0x08, 0x10, 0x7f};
            case 'O': return new int[]{0x3e, 0x41, 0x41, 0x41, 0x3e};
            case 'P': return new int[]{0x7f, 0x09, 0x09, 0x09, 0x06};
            case 'Q': return new int[]{0x3e, 0x41, 0x51, 0x21, 0x5e};
            case 'R': return new int[]{0x7f, 0x09, 0x19, 0x29, 0x46};
            case 'S': return new int[]{0x46, 0x49, 0x49, 0x49, 0x31};
            case 'T': return new int[]{0x01, 0x01, 0x7f, 0x01, 0x01};
            case 'U': return new int[]{0x3f, 0x40, 0x40, 0x40, 0x3f};
            case 'V': return new int[]{0x1f, 0x20, 0x40, 0x20, 0x1f};
            case 'W': return new int[]{0x3f, 0x40, 0x38, 0x40, 0x3f};
            case 'X': return new int[]{0x63, 0x14, 0x08, 0x14, 0x63};
            case 'Y': return new int[]{0x07, 0x08, 0x70, 0x08, 0x07};
            case 'Z': return new int[]{0x61, 0x51, 0x49, 0x45, 0x43};
            case '0': return new int[]{0x3e, 0x51, 0x49, 0x45, 0x3e};
            case '1': return new int[]{0x00, 0x42, 0x7f, 0x40, 0x00};
            case '2': return new int[]{0x42, 0x61, 0x51, 0x49, 0x46};
            case '3': return new int[]{0x21, 0x41, 0x45, 0x4b, 0x31};
            case '4': return new int[]{0x18, 0x14, 0x12, 0x7f, 0x10};
            case '5': return new int[]{0x27, 0x45, 0x45, 0x45, 0x39};
            case '6': return new int[]{0x3c, 0x4a, 0x49, 0x49, 0x30};
            case '7': return new int[]{0x01, 0x71, 0x09, 0x05, 0x03};
            case '8': return new int[]{0x36, 0x49, 0x49, 0x49, 0x36};
            case '9': return new int[]{0x06, 0x49, 0x49, 0x29, 0x1e};
            case ':': return new int[]{0x00, 0x36, 0x36, 0x00, 0x00};
            case '.': return new int[]{0x00, 0x60, 0x60, 0x00, 0x00};
            case '-': return new int[]{0x08, 0x08, 0x08, 0x08, 0x08};
            case '/': return new int[]{0x20, 0x10, 0x08, 0x04, 0x02};
            case ' ': return new int[]{0x00, 0x00, 0x00, 0x00, 0x00};
            default: return new int[]{0x02, 0x01, 0x51, 0x09, 0x06};
        }
    }
}
