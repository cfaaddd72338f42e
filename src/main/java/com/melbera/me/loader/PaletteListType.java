package com.melbera.me.loader;

import com.melbera.me.model.CustomPalette;

import java.util.List;

/**
 * Created by PaletteStorage.fromJson to describe the target type List<CustomPalette>.
 */
class PaletteListType extends c.b.c.c.a_2<List<CustomPalette>> {

    final PaletteStorage storage;

    PaletteListType(PaletteStorage storage) {
        this.storage = storage;
    }
}
