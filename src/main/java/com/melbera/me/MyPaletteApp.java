/*
 * Keeps the app-wide palette and fabric state for one process and the logging helpers the screens
 * call. onCreate parses the bundled palette index from a raw resource, then sets on it the palette
 * summaries read from storage, then builds a fixed list of three fabrics. getActivePalette reads
 * the chosen id from shared preferences on every call and keeps the last palette it built, so it
 * only rebuilds one when that id changes. trackEvent, logException and logError only write to the
 * Android log under TAG.
 */
package com.melbera.me;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.melbera.me.autumn.R;
import com.melbera.me.loader.PaletteStorage;
import com.melbera.me.loader.StorageException;
import com.melbera.me.palette.ColorPalette;
import com.melbera.me.palette.ImageResource;
import com.melbera.me.palette.PaletteIndex;
import com.melbera.me.palette.ResourceList;

/**
 * Holds the palette index, the active palette and the fabrics, and reports analytics and errors
 * to the log.
 */
public class MyPaletteApp extends Application {

    /**
     * The fully qualified class name, shared by every log line written through trackEvent,
     * logException and logError.
     */
    static final String TAG = MyPaletteApp.class.getName();

    private PaletteIndex palettes;
    private ColorPalette activePalette;
    private ResourceList fabrics;

    @Override
    public void onCreate() {
        super.onCreate();

        // The login form's button and LoginManager need the Facebook SDK set up first.
        FacebookSdk.sdkInitialize(this);

        // The index must exist before setSummaries runs. If storage fails, the failure is logged
        // as non-fatal and startup goes on without the stored summaries.
        palettes = PaletteIndex.load(getResources().openRawResource(R.raw.palette_index));
        try {
            palettes.setSummaries(new PaletteStorage().loadPalettes(this));
        } catch (StorageException ex) {
            logException(ex, false);
        }

        fabrics = new ResourceList();
        // DENSITY_DEFAULT is the 160 dpi baseline, so each fabric image is declared at medium
        // density.
        fabrics.add(new ImageResource("Linen", R.drawable.fabric_linen, DisplayMetrics.DENSITY_DEFAULT));
        fabrics.add(new ImageResource("Tweed", R.drawable.fabric_tweed, DisplayMetrics.DENSITY_DEFAULT));
        fabrics.add(new ImageResource("Denim", R.drawable.fabric_denim, DisplayMetrics.DENSITY_DEFAULT));
    }

    private SharedPreferences getPrefs() {
        // The same preferences file the palette screens write to.
        return getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    public PaletteIndex getPalettes() {
        return palettes;
    }

    /**
     * The palette stored as activePaletteResource: a bundled palette read from its raw JSON, or a
     * custom palette summary. An id that is neither gives the index's default palette.
     */
    public ColorPalette getActivePalette() {
        // A missing preference gives null. Null, or an id the index does not contain, falls back
        // to the index's default id.
        String id = getPrefs().getString("activePaletteResource", null);
        if (id == null || !palettes.containsId(id)) {
            id = palettes.getDefaultId();
        }
        // A cache hit needs both a built palette and an equal id, so switching the preference
        // causes exactly one rebuild on the next call.
        if (activePalette != null && activePalette.getId().equals(id)) {
            return activePalette;
        }

        // Custom summaries are searched before bundled palettes, so a summary whose id matches a
        // bundled one is the one returned.
        for (PaletteIndex.PaletteSummary summary : palettes.getSummaries()) {
            if (summary.getId().equals(id)) {
                activePalette = ColorPalette.fromSummary(summary);
                return activePalette;
            }
        }

        // Bundled palettes that need no purchase are the free ones.
        boolean free = false;
        // The loop never breaks; free ends true if any free entry's resource equals id.
        for (PaletteIndex.PaletteEntry entry : palettes.getFreePalettes()) {
            free |= entry.getResource().equals(id);
        }
        // Resources are found by naming convention: for id "x", the name is string "x_name" and
        // the data is raw resource "x".
        String name = getString(getResources().getIdentifier(id + "_name", "string", getPackageName()));
        int raw = getResources().getIdentifier(id, "raw", getPackageName());
        activePalette = ColorPalette.load(getResources().openRawResource(raw), id, name, free);
        return activePalette;
    }

    public ResourceList getFabrics() {
        return fabrics;
    }

    public boolean isProductPurchased() {
        // False until a true value has been stored under "productPurchased".
        return getPrefs().getBoolean("productPurchased", false);
    }

    public String getPublicKey() {
        return getString(R.string.billing_public_key);
    }

    public String getPremiumPalettesKey() {
        return getString(R.string.premium_palettes_key);
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            logException(ex, false);
            // The failure is logged as non-fatal, and callers get an empty version string.
            return "";
        }
    }

    /**
     * Opens the help page in the browser.
     */
    public void openHelp() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url)));
        // The flag is required because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void trackEvent(String category, String action) {
        Log.i(TAG, "event " + category + ": " + action);
    }

    public void logException(Throwable t, boolean fatal) {
        // The fatal flag only changes the message text; both cases log at error level with the
        // stack trace.
        Log.e(TAG, fatal ? "fatal exception" : "exception", t);
    }

    public void logError(String message, boolean fatal) {
        Log.e(TAG, (fatal ? "fatal error: " : "error: ") + message);
    }
}
