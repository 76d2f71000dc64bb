/*
 * Pins DesignViewport.fit with worked cases, where each expected scale or offset follows from the
 * numbers passed in. The cases cover a square view, a tall view, a wide view, and a view too short
 * for the design but tall enough for its content band.
 */
package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DesignViewportTest {
    @Test public void squareViewScalesTheWholeDesignWithoutOffset() {
        DesignViewport viewport = DesignViewport.fit(960, 960, 480f, 480f, 8f, 456f);
        // 960 / 480 = 2 on both axes, so no space is left over to centre.
        assertEquals(2f, viewport.scale, 0f);
        assertEquals(0f, viewport.offsetX, 0f);
        assertEquals(0f, viewport.offsetY, 0f);
    }

    @Test public void tallViewCentresTheDesignAndWideViewCentresTheBand() {
        DesignViewport tall = DesignViewport.fit(480, 800, 480f, 480f, 8f, 456f);
        assertEquals(1f, tall.scale, 0f);
        // (800 - 480) / 2 = 160: the spare height is split evenly above and below.
        assertEquals(160f, tall.offsetY, 0f);

        DesignViewport wide = DesignViewport.fit(1000, 401, 480f, 401f, 0f, 401f);
        assertEquals(1f, wide.scale, 0f);
        // (1000 - 480) / 2 = 260 horizontally, and the heights match at 401, so offsetY is 0.
        assertEquals(260f, wide.offsetX, 0f);
        assertEquals(0f, wide.offsetY, 0f);
    }

    @Test public void contentBandStaysInViewWhenTheDesignDoesNot() {
        // 448-unit band in a 448-pixel view: the band fills it, the 8-unit margins fall outside.
        DesignViewport viewport = DesignViewport.fit(600, 448, 480f, 480f, 8f, 456f);
        assertEquals(1f, viewport.scale, 0f);
        // The band top sits at design unit 8, so an offset of -8 puts it at pixel 0.
        assertEquals(-8f, viewport.offsetY, 0f);
    }
}
