/*
 * Checks the rules ColorPalette and PaletteIndex apply when built from JSON streams. A colour is
 * matched to the nearest swatch, with every swatch ranked, and a swatch without a label is shown
 * by its hex. Swatch lookup ignores alpha. Malformed palette or index data fails with a fixed
 * message.
 */
package com.melbera.me.palette;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

/** The palette rules the grid, the swatch screen and the colour match rest on. */
@RunWith(RobolectricTestRunner.class)
public class PaletteRulesTest {

    private static ByteArrayInputStream json(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps the given colour objects in the Palette.Colors array that ColorPalette.load reads.
     */
    private static ColorPalette palette(String colors) {
        return ColorPalette.load(json("{\"Palette\":{\"Colors\":[" + colors + "]}}"), "p", "P", true);
    }

    @Test
    public void rankPicksTheNearestSwatchAndLabelsFallBackToHex() {
        ColorPalette p = palette("{\"hex\":\"#FF0000\",\"label\":\"Red\"},{\"hex\":\"#00FF00\"},{\"hex\":\"#0000FF\",\"label\":\"Blue\"}");

        // (20, 30, 230) lies nearest #0000FF. The count of 3 shows every swatch is ranked, not
        // just the best.
        ColorPalette.Ranking ranking = p.rank(Color.rgb(20, 30, 230));
        assertEquals("Blue", ranking.getBest().getSwatch().getLabel());
        assertEquals(3, ranking.count());
        // An exact colour match ranks at distance 0.
        assertEquals(0.0, p.rank(Color.RED).getBest().getDistance(), 1e-9);
        // Black to pure green is the distance the scale is made of
        assertEquals(1.0, new ColorPalette.Swatch(Color.BLACK).distanceTo(new ColorPalette.Swatch(Color.GREEN), true).getDistance(), 1e-6);

        ColorPalette.Swatch green = p.getSwatches().get(1);
        // A colour given without a label gets an empty label, and its display name falls back to
        // the hex, "#00FF00".
        assertEquals("", green.getLabel());
        assertEquals("#00FF00", green.getDisplayName());
        // 0x8000FF00 has alpha 0x80 but the same RGB as #00FF00, and it is still found at index 1.
        assertEquals(1, p.indexOf(new ColorPalette.Swatch(0x8000FF00)));
    }

    @Test
    public void malformedDataFailsTheLoad() {
        try {
            // A colour with no hex makes the whole palette load throw, not just skip that colour.
            palette("{\"label\":\"No hex\"}");
            fail("a colour without hex must fail the palette");
        } catch (RuntimeException expected) {
            assertEquals("Failed to initialize color palette", expected.getMessage());
        }
        try {
            // Both arrays are required: an index lacking otherPalettes fails even when
            // freePalettes is present.
            PaletteIndex.load(json("{\"freePalettes\":[]}"));
            fail("an index without otherPalettes must fail");
        } catch (RuntimeException expected) {
            assertEquals("Failed to initialize palettes index", expected.getMessage());
        }
        // The default id is the first free palette's resource, here "a".
        PaletteIndex index = PaletteIndex.load(json("{\"freePalettes\":[{\"resource\":\"a\",\"numOfColors\":\"3\"}],\"otherPalettes\":[]}"));
        assertEquals("a", index.getDefaultId());
        assertFalse(index.containsId("b"));
    }
}
