/*
 * Lays out eight known child views, found by ID, at fixed coordinates on a 480-unit design canvas,
 * scaled uniformly through a DesignViewport. When the view is shorter than it is wide, a compact
 * set of coordinates on a 401-high canvas is used. onMeasure and onLayout each recompute the
 * viewport from the size they are given, so both use the same scale for the same size. Children
 * that are missing are skipped, and children with other IDs are neither measured nor placed.
 */
package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Measures and places PayNow controls by one aspect-preserving design scale. */
public final class PayNowLayout extends ViewGroup {
    private static final float DESIGN_WIDTH = 480f;
    private static final float DESIGN_HEIGHT = 480f;
    private static final float COMPACT_DESIGN_HEIGHT = 401f;
    /**
     * The non-compact canvas passes the content band from 8 to 456 to DesignViewport.fit. The
     * compact canvas passes the band from 0 to 401.
     */
    private static final float CONTENT_TOP = 8f;
    private static final float CONTENT_BOTTOM = 456f;

    public PayNowLayout(Context context) {
        super(context);
    }

    public PayNowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PayNowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        // resolveSize with the spec's own size always yields that size, so this group takes all
        // the space it is offered. Under UNSPECIFIED that is the spec's reported size.
        setMeasuredDimension(
                resolveSize(availableWidth, widthMeasureSpec),
                resolveSize(availableHeight, heightMeasureSpec));
        DesignViewport viewport = viewport(availableWidth, availableHeight);
        float scale = viewport.scale;
        View qrFrame = findViewById(R.id.payNowQrFrame);
        View qrImage = findViewById(R.id.payNowQrImage);
        // The QR padding of 10 design units is put on the image, and the frame's padding is
        // cleared.
        int qrPadding = Math.round(10f * scale);
        if (qrFrame != null) {
            qrFrame.setPadding(0, 0, 0, 0);
        }
        if (qrImage != null) {
            qrImage.setPadding(qrPadding, qrPadding, qrPadding, qrPadding);
        }

        boolean compact = usesCompactLayout(availableWidth, availableHeight);
        measureDesignView(findViewById(R.id.payNowPaymentType), 132, compact ? 30 : 34, scale);
        measureDesignView(findViewById(R.id.payNowMerchantName), 360, 28, scale);
        measureDesignView(findViewById(R.id.payNowLocation), 420, 18, scale);
        // The compact QR square is 238 design units wide instead of 258. These sizes match the
        // layout rectangles below, for example 111 to 369.
        measureDesignView(qrFrame, compact ? 238 : 258, compact ? 238 : 258, scale);
        measureDesignView(findViewById(R.id.payNowInstructionBar), 420, compact ? 22 : 24, scale);
        measureDesignView(findViewById(R.id.payNowInstructionDetail), 440, compact ? 16 : 18, scale);
        measureDesignView(findViewById(R.id.closePayNowButton), 53, 53, scale);
        measureDesignView(findViewById(R.id.payNowTestWarning), 420, 18, scale);
    }

    private void measureDesignView(View view, int width, int height, float scale) {
        if (view == null) {
            return;
        }
        // Children are measured EXACTLY at their rounded scaled size. At scale 1.5, a 258-unit QR
        // frame becomes 387 px.
        view.measure(
                MeasureSpec.makeMeasureSpec(Math.round(width * scale), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(height * scale), MeasureSpec.EXACTLY));
    }

    /**
     * The coordinates are design units relative to this view. At scale 2 with offsetX 0, the QR
     * frame's left edge of 111 becomes 222.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;
        int viewHeight = bottom - top;
        DesignViewport viewport = viewport(viewWidth, viewHeight);
        boolean compact = usesCompactLayout(viewWidth, viewHeight);

        layoutDesignView(
                findViewById(R.id.payNowPaymentType),
                174, compact ? 1 : 9, 306, compact ? 31 : 43, viewport);
        layoutDesignView(
                findViewById(R.id.payNowMerchantName),
                60, compact ? 30 : 44, 420, compact ? 58 : 72, viewport);
        layoutDesignView(
                findViewById(R.id.payNowLocation),
                30, compact ? 59 : 74, 450, compact ? 77 : 92, viewport);
        layoutDesignView(
                findViewById(R.id.payNowQrFrame),
                compact ? 121 : 111, compact ? 89 : 114,
                compact ? 359 : 369, compact ? 327 : 372, viewport);
        layoutDesignView(
                findViewById(R.id.payNowInstructionBar),
                30, compact ? 329 : 380, 450, compact ? 351 : 404, viewport);
        layoutDesignView(
                findViewById(R.id.payNowInstructionDetail),
                20, compact ? 352 : 406, 460, compact ? 368 : 424, viewport);
        layoutDesignView(
                findViewById(R.id.closePayNowButton),
                8, compact ? 0 : 8, 61, compact ? 53 : 61, viewport);
        layoutDesignView(
                findViewById(R.id.payNowTestWarning),
                30, compact ? 383 : 456, 450, compact ? 401 : 474, viewport);
    }

    private DesignViewport viewport(int viewWidth, int viewHeight) {
        if (usesCompactLayout(viewWidth, viewHeight)) {
            return DesignViewport.fit(
                    viewWidth, viewHeight,
                    DESIGN_WIDTH, COMPACT_DESIGN_HEIGHT,
                    0f, COMPACT_DESIGN_HEIGHT);
        }
        return DesignViewport.fit(
                viewWidth, viewHeight,
                DESIGN_WIDTH, DESIGN_HEIGHT, CONTENT_TOP, CONTENT_BOTTOM);
    }

    private boolean usesCompactLayout(int viewWidth, int viewHeight) {
        // DESIGN_WIDTH equals DESIGN_HEIGHT, so this reduces to height < width. For example,
        // 800x600 is compact, and a zero width is never compact.
        return viewWidth > 0
                && viewHeight < viewWidth / DESIGN_WIDTH * DESIGN_HEIGHT;
    }

    private void layoutDesignView(
            View view, int left, int top, int right, int bottom, DesignViewport viewport) {
        if (view == null) {
            return;
        }
        // Each edge is scaled and rounded separately, so a child's laid-out size can differ by one
        // pixel from its measured size.
        view.layout(
                Math.round(viewport.offsetX + left * viewport.scale),
                Math.round(viewport.offsetY + top * viewport.scale),
                Math.round(viewport.offsetX + right * viewport.scale),
                Math.round(viewport.offsetY + bottom * viewport.scale));
    }

    @Override protected LayoutParams generateDefaultLayoutParams() {
        // Plain ViewGroup.LayoutParams are enough because positions come from view IDs, not from
        // parameters.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override protected LayoutParams generateLayoutParams(LayoutParams params) {
        return new LayoutParams(params);
    }

    @Override public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
}
