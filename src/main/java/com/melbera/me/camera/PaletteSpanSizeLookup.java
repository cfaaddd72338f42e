/*
 * Gives each palette grid position a span. When the palette has at most nine swatches every
 * position gets 3. Otherwise header and footer get 3, the three promo types get 2 and all other
 * items get 1.
 */
package com.melbera.me.camera;

import android.support.v7.widget.GridLayoutManager;

import com.melbera.me.palette.ColorPalette;

class PaletteSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    final PaletteFragment fragment;
    final ColorPalette palette;
    final PaletteFragment.PaletteAdapter adapter;

    PaletteSpanSizeLookup(PaletteFragment fragment, ColorPalette palette, PaletteFragment.PaletteAdapter adapter) {
        this.fragment = fragment;
        this.palette = palette;
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        // With 9 swatches every position returns 3; with 10, a plain swatch position returns 1.
        if (palette.getSwatches().size() <= 9) {
            return 3;
        }
        // View types are compared with ItemType ordinals, so the adapter must report types as
        // those ordinals.
        int type = adapter.getItemViewType(position);
        if (type == PaletteFragment.ItemType.FOOTER.ordinal() || type == PaletteFragment.ItemType.HEADER.ordinal()) {
            return 3;
        } else if (type == PaletteFragment.ItemType.PROMO1.ordinal() || type == PaletteFragment.ItemType.PROMO2.ordinal() || type == PaletteFragment.ItemType.PROMO3.ordinal()) {
            return 2;
        }
        return 1;
    }

}
