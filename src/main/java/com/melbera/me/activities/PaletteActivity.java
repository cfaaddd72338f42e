/*
 * Main palette screen. onCreate shows a PaletteFragment, starts a billing check only when the
 * stored productPurchased preference is true, and then either sends a first-time user on to
 * PaletteSwitcherActivity or offers the rating dialog. onNewIntent decides between restarting the
 * screen and re-showing the fragment. The billing listeners feed the productPurchased field, and
 * onDestroy reads it to clear the stored purchase flag and active palette. The preferences it
 * reads and writes are the same file and keys that PaletteSwitcherActivity uses.
 */
package com.melbera.me.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.autumn.R;
import com.melbera.me.camera.PaletteFragment;
import com.melbera.me.inventory.IabHelper;

public class PaletteActivity extends AppCompatActivity {

    /**
     * Also used as the log tag by FeedbackSender, SetupListener and InventoryListener.
     */
    static final String TAG = PaletteActivity.class.getName();

    /**
     * Preferences file named after the app_name string; set in onCreate before anything reads it.
     */
    protected SharedPreferences prefs = null;
    /**
     * InventoryListener sets this to true when the queried inventory has no purchase for the
     * premium palettes key; onDestroy acts on it.
     */
    protected boolean productPurchased = false;

    /**
     * A null activity is ignored. CLEAR_TOP with SINGLE_TOP means that when an instance is already
     * on the stack, the screens above it are removed and the intent reaches onNewIntent, where
     * forceReload is read.
     */
    public static void start(Activity activity, boolean reload) {

        if (activity == null) {
            return;
        }

        Log.d(TAG, "Starting PaletteActivity");

        Intent intent = new Intent(activity, PaletteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("forceReload", reload);
        android.support.v4.content.ContextCompat.startActivity(activity, intent, null);
    }

    private void showPaletteFragment() {

        // Reuses a fragment kept under this tag across recreation, so only one PaletteFragment is
        // ever attached.
        PaletteFragment fragment = (PaletteFragment) getSupportFragmentManager().findFragmentByTag(PaletteFragment.class.getSimpleName());

        if (fragment == null) {
            fragment = PaletteFragment.newInstance();
        }

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.palette_container, fragment, PaletteFragment.class.getSimpleName());
        transaction.commit();
    }

    /**
     * SetupListener carries the helper, which is disposed along the success or exception paths of
     * the listeners. If setup itself throws, the helper is disposed here instead.
     */
    private void initBilling() {

        Log.d(TAG, "Creating IAB helper.");
        IabHelper helper = new IabHelper(this, ((MyPaletteApp) getApplication()).getPublicKey());

        try {

            // Disable debug logging
            helper.enableDebugLogging(false);

            // Start setup; the listener is called once setup completes
            helper.startSetup(new SetupListener(this, helper));

        } catch (Throwable t) {

            Log.e(TAG, "Exception during setup", t);
            ((MyPaletteApp) getApplication()).logException(t, false);
            helper.dispose();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.palette_frame);

        prefs = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        showPaletteFragment();

        if (prefs.getBoolean("productPurchased", false)) {
            initBilling();
        }

        final String palette = prefs.getString("activePaletteResource", null);

        // Only on a fresh start with no stored palette and more than one free palette. For
        // example, with two free palettes and no saved choice, the switcher opens and the rating
        // dialog is skipped for this launch.
        if (savedInstanceState == null && palette == null && ((MyPaletteApp) getApplication()).getPalettes().getFreePalettes().size() > 1) {
            PaletteSwitcherActivity.start(this);
        } else {

            try {
                // Building or showing the dialog is wrapped so that a library failure is only
                // reported and cannot stop the activity from starting.
                com.codemybrainsout.ratingdialog.RatingDialog.Builder ratingDialog = new com.codemybrainsout.ratingdialog.RatingDialog.Builder(this);
                ratingDialog.threshold(4.0F);
                ratingDialog.session(4);
                ratingDialog.title("We hope you're enjoying using our app. Please tell us how we're doing.");
                ratingDialog.titleTextColor(R.color.text_secondary);
                ratingDialog.positiveButtonText("Not Now");
                ratingDialog.negativeButtonText("Never");
                ratingDialog.positiveButtonTextColor(R.color.text_secondary);
                ratingDialog.negativeButtonTextColor(R.color.text_secondary);
                ratingDialog.feedbackTextColor(R.color.text_secondary);
                ratingDialog.formTitle("Please tell us where we can improve");
                ratingDialog.formSubmitText("Submit");
                ratingDialog.formCancelText("Cancel");
                ratingDialog.ratingBarColor(R.color.accent);
                ratingDialog.playstoreUrl("market://details?id=" + getApplicationContext().getPackageName());
                // Text submitted in the dialog's feedback form goes to FeedbackListener, which
                // sends it in the background.
                ratingDialog.onRatingBarFormSumbit(new FeedbackListener(this));
                ratingDialog.build().show();
            }
            catch (Exception ex) {
                ((MyPaletteApp) getApplication()).logException(ex, false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The inventory check asked for a reset, so clear the stored purchase flag and palette
        if (productPurchased) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("productPurchased", false);
            editor.putString("activePaletteResource", null);
            editor.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // If the extra is missing, the default of true treats the intent as a reload. Finishing
        // and starting again with the same intent re-runs onCreate with fresh preferences; with
        // false, only the fragment is shown again.
        if (intent.getBooleanExtra("forceReload", true)) {
            finish();
            startActivity(intent);
        } else {
            showPaletteFragment();
        }
    }

}
