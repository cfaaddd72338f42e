/*
 * Checks that PaletteStorage round-trips custom palettes through customPalettes.json in the app's
 * files directory. The list is empty before any save, and a fresh instance reads back an equal
 * list. A later save replaces the file's contents rather than adding to them.
 */
package com.melbera.me.loader;

import android.content.Context;

import com.melbera.me.model.CustomPalette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaletteStorageTest {

    @Test
    public void savedPalettesLoadBackAndEachSaveReplacesTheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PaletteStorage storage = new PaletteStorage();
        // With no file written yet, loading gives an empty list rather than failing.
        assertTrue(storage.loadPalettes(context).isEmpty()); // nothing saved yet

        CustomPalette rust = new CustomPalette("Rust", Arrays.asList("#B7410E", "#808000"), "https://palettes.example/rust");
        // One colour and a null share link, so a palette without a link must also survive the
        // round trip.
        CustomPalette moss = new CustomPalette("Moss", Arrays.asList("#8A9A5B"), null);
        storage.savePalettes(context, Arrays.asList(rust, moss));
        assertTrue(new java.io.File(context.getFilesDir(), "customPalettes.json").exists());

        // A new instance, so the result can only come from the file and not from anything the
        // saving object kept.
        List<CustomPalette> loaded = new PaletteStorage().loadPalettes(context);
        assertEquals(Arrays.asList(rust, moss), loaded);
        assertEquals("https://palettes.example/rust", loaded.get(0).getShareLink());

        // Saving one palette over two must leave just that one.
        storage.savePalettes(context, Collections.singletonList(moss));
        assertEquals(Collections.singletonList(moss), storage.loadPalettes(context));
    }
}
