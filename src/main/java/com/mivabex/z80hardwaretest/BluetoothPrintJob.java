package com.mivabex.z80hardwaretest;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable print job for the vendor Bluetooth printer service: the buffer settings (compressed
 * data, cut paper, density) and the lines and images in print order. Callers pre-wrap and pad the
 * text to the column count of its font size; the job never re-wraps it. Built on the UI thread and
 * read on the printer thread.
 */
public final class BluetoothPrintJob {

    /**
     * vendorValue is the textSize passed to appendText. Columns on 384-dot paper: EXTRA_SMALL 42,
     * SMALL 32, MEDIUM 24, LARGE 16.
     */
    public enum FontSize {
        EXTRA_SMALL(0),
        SMALL(1),
        MEDIUM(2),
        LARGE(3);

        public final int vendorValue;

        FontSize(int vendorValue) {
            this.vendorValue = vendorValue;
        }
    }

    /**
     * vendorValue is the textStyle passed to appendText. REVERSE prints white on black.
     */
    public enum TextStyle {
        NORMAL(0),
        BOLD(1),
        REVERSE(2);

        public final int vendorValue;

        TextStyle(int vendorValue) {
            this.vendorValue = vendorValue;
        }
    }

    /**
     * vendorValue is the alignment passed to appendImage.
     */
    public enum Alignment {
        LEFT(0),
        CENTER(1),
        RIGHT(2);

        public final int vendorValue;

        Alignment(int vendorValue) {
            this.vendorValue = vendorValue;
        }
    }

    public abstract static class Operation {
        Operation() {
        }
    }

    /**
     * One printed line in exactly one shape: left text, centred text, or left and right columns.
     * The unused parts are "", never null. A line whose parts are all "" prints blank.
     */
    public static final class TextOperation extends Operation {
        public final String left;
        public final String center;
        public final String right;
        public final FontSize size;
        public final TextStyle style;

        TextOperation(String left, String center, String right, FontSize size, TextStyle style) {
            if (size == null || style == null) {
                throw new IllegalArgumentException("Print text size and style are required");
            }
            this.left = left == null ? "" : left;
            this.center = center == null ? "" : center;
            this.right = right == null ? "" : right;
            this.size = size;
            this.style = style;
        }
    }

    public static final class ImageOperation extends Operation {
        public final Bitmap bitmap;
        public final Alignment alignment;

        ImageOperation(Bitmap bitmap, Alignment alignment) {
            if (bitmap == null || bitmap.isRecycled()) {
                throw new IllegalArgumentException("Print image is missing or recycled");
            }
            if (alignment == null) {
                throw new IllegalArgumentException("Print image alignment is required");
            }
            this.bitmap = bitmap;
            this.alignment = alignment;
        }
    }

    public static final class Builder {
        private boolean compressed;
        private boolean cutPaper;
        private int density;
        private final List<Operation> operations = new ArrayList<>();

        private Builder() {
        }

        public Builder compressed(boolean compressed) {
            this.compressed = compressed;
            return this;
        }

        public Builder cutPaper(boolean cutPaper) {
            this.cutPaper = cutPaper;
            return this;
        }

        public Builder density(int density) {
            this.density = density;
            return this;
        }

        public Builder left(String text, FontSize size, TextStyle style) {
            operations.add(new TextOperation(text, "", "", size, style));
            return this;
        }

        public Builder center(String text, FontSize size, TextStyle style) {
            operations.add(new TextOperation("", text, "", size, style));
            return this;
        }

        /**
         * left may be "" to print only a right-aligned value.
         */
        public Builder columns(String left, String right, FontSize size, TextStyle style) {
            operations.add(new TextOperation(left, "", right, size, style));
            return this;
        }

        public Builder image(Bitmap bitmap, Alignment alignment) {
            operations.add(new ImageOperation(bitmap, alignment));
            return this;
        }

        public BluetoothPrintJob build() {
            return new BluetoothPrintJob(this);
        }
    }

    private final boolean compressed;
    private final boolean cutPaper;
    private final int density;
    private final List<Operation> operations;

    private BluetoothPrintJob(Builder builder) {
        this.compressed = builder.compressed;
        this.cutPaper = builder.cutPaper;
        this.density = builder.density;
        // Copied, so later builder calls do not change a built job.
        this.operations = Collections.unmodifiableList(new ArrayList<>(builder.operations));
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean compressed() {
        return compressed;
    }

    public boolean cutPaper() {
        return cutPaper;
    }

    public int density() {
        return density;
    }

    public List<Operation> operations() {
        return operations;
    }
}
