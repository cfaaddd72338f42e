package com.melbera.me.loader;

import android.content.Context;

import com.google.gson.GsonBuilder;

import com.melbera.me.model.CustomPalette;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to custom color palettes stored on disk as JSON.
 */
public class PaletteStorage {

    /**
     * Both load and save use this one private app file; renaming it leaves palettes saved under
     * the old name unread.
     */
    private String fileName = "customPalettes.json";

    protected List<CustomPalette> fromJson(String json) {
        // The element type comes from PaletteListType's generic argument.
        return new GsonBuilder().create().fromJson(json, new PaletteListType(this).getType());
    }

    protected String toJson(List<CustomPalette> palettes) {
        return new GsonBuilder().create().toJson(palettes);
    }

    /**
     * Loads palettes from storage. If no saved palettes are found, returns an empty list, rather
     * than null.
     *
     * @param context a context to access files from.
     * @return all saved palettes.
     * @throws StorageException if palettes cannot be loaded
     */
    public List<CustomPalette> loadPalettes(Context context) throws StorageException {
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;

        try {
            inputStream = context.openFileInput(fileName);
            inputStreamReader = new InputStreamReader(inputStream);

            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();

            String line;
            // readLine drops line breaks, so lines are joined with no separator, which JSON parses
            // the same way.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }

            return fromJson(builder.toString());
        } catch (FileNotFoundException fnf) {
            // A fresh mutable list is returned each time, so callers may add to it.
            return new ArrayList<>(); // Not an error condition.
        } catch (IOException iox) {
            throw new StorageException(iox);
        } finally {
            // Close errors are only logged, so a read failure is the exception that gets wrapped
            // and thrown. Every load closes the file, whether it succeeds or fails.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void savePalettes(Context context, List<CustomPalette> palettes)
            throws StorageException {
        // Serialization runs before the try, so its failures are not wrapped in StorageException.
        String palettesJson = toJson(palettes);
        FileOutputStream outputStream = null;

        try {
            // MODE_PRIVATE replaces any existing file, so each save rewrites the whole palette
            // list.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, UTF-8 on Android, the same one
            // InputStreamReader reads back with.
            outputStream.write(palettesJson.getBytes());
        } catch (Exception e) {
            throw new StorageException(e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
