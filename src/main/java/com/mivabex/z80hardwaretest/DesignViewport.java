package com.mivabex.z80hardwaretest;

/**
 * One aspect-preserving mapping from a design space to view pixels: pixel = offset + design ×
 * scale. The scale makes the full design width and the content band [contentTop, contentBottom]
 * fit; the whole design is centred, moved only as far as needed to keep the content band in view.
 */
final class DesignViewport {
    final float scale;
    final float offsetX;
    final float offsetY;

    private DesignViewport(float scale, float offsetX, float offsetY) {
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    static DesignViewport fit(
            int viewWidth,
            int viewHeight,
            float designWidth,
            float designHeight,
            float contentTop,
            float contentBottom) {
        if (!(designWidth > 0f) || !(designHeight > 0f)
                || !(contentTop >= 0f) || !(contentBottom > contentTop)
                || contentBottom > designHeight) {
            throw new IllegalArgumentException("Design viewport bounds are invalid");
        }
        float width = Math.max(0, viewWidth);
        float height = Math.max(0, viewHeight);
        float scale = Math.min(width / designWidth, height / (contentBottom - contentTop));
        float offsetX = (width - designWidth * scale) / 2f;
        float offsetY = (height - designHeight * scale) / 2f;
        // Keep the content band inside the view when the full design is taller than the view.
        offsetY = Math.max(offsetY, -contentTop * scale);
        offsetY = Math.min(offsetY, height - contentBottom * scale);
        return new DesignViewport(scale, offsetX, offsetY);
    }
}
