/*
 * Subclasses Gson's TypeToken so getType() yields the generic List<CustomPalette> type for parsing
 * JSON arrays.
 */
package com.melbera.me.loader;

import com.melbera.me.model.CustomPalette;

import java.util.List;

class PaletteListType extends com.google.gson.reflect.TypeToken<List<CustomPalette>> {

    final PaletteStorage storage;

    PaletteListType(PaletteStorage storage) {
        this.storage = storage;
    }
}
