/*
 * Lets the user pick the active palette, including custom palettes kept per Firebase user.
 * onCreate registers the Facebook login callback, shows a loading fragment, restores the selected
 * palette id from preferences or saved state, and starts billing setup, whose finish is handled by
 * PaletteBillingSetupListener. A Facebook login is exchanged for a Firebase sign-in, after which
 * loadCustomPalettes reads users/<uid>/palettes. PalettesLoadListener and PaletteTimeoutTask share
 * one AtomicBoolean, and whichever claims it first settles the load. applyActivePalette writes the
 * selection to the shared preferences and restarts PaletteActivity, reloading it only when the
 * choice changed.
 */
package com.melbera.me.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.autumn.R;
import com.melbera.me.camera.BasePaletteInfoFragment;
import com.melbera.me.camera.LoadingFragment;
import com.melbera.me.camera.PaletteSwitcherFragment;
import com.melbera.me.display.UiUtils;
import com.melbera.me.inventory.IabHelper;
import com.melbera.me.inventory.InventoryItem;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaletteSwitcherActivity extends AppCompatActivity {

    /**
     * Also used as the log tag by FacebookLoginCallback and PalettesLoadListener.
     */
    static final String TAG = PaletteSwitcherActivity.class.getName();

    /**
     * Created in onCreate before the login callback is registered; onActivityResult passes
     * Facebook login results to it.
     */
    private CallbackManager callbackManager;

    /**
     * Set only by showSwitcherFragment; the login, load and purchase paths call into it.
     */
    protected PaletteSwitcherFragment switcherFragment;
    /**
     * Every use is guarded by a null check, and destroyHelper disposes it and sets it back to
     * null.
     */
    protected IabHelper iabHelper;
    /**
     * The current selection, which can differ from the stored preference until applyActivePalette
     * writes it; it is saved across configuration changes under PALETTE_RESOURCE_STATE.
     */
    protected String paletteResource = null;
    protected SharedPreferences prefs = null;
    /**
     * Info fragments registered through addPalette; setPaletteResource notifies each one. The list
     * is created in onCreate, so addPalette must not run before that.
     */
    protected ArrayList<BasePaletteInfoFragment> palettes;
    /**
     * Post-incremented on each purchase launch, so the first purchase uses 10000 and the next
     * 10001.
     */
    protected int purchaseRequestCode = 10000;

    IabHelper.OnQueryInventoryFinishedListener inventoryListener = new PaletteInventoryListener(this);
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new PalettePurchaseListener(this);

    public static void start(Activity context) {

        Intent intent = new Intent(context, PaletteSwitcherActivity.class);
        android.support.v4.content.ContextCompat.startActivity(context, intent, null);
    }

    /**
     * The fragment is first put into its loading state (true). On Firebase success the palettes
     * are fetched; on failure it is told false so the loading state ends.
     */
    void handleFacebookAccessToken(AccessToken token) {

        Log.d(TAG, "handleFacebookAccessToken:" + token);

        switcherFragment.loadCustomPalettes(paletteResource, true);

        AuthCredential credential = com.google.firebase.auth.FacebookAuthProvider.getCredential(token.getToken());

        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener((com.google.android.gms.tasks.OnCompleteListener<AuthResult>) task -> {

                    if (task.isSuccessful()) {

                        Log.d(TAG, "signInWithCredential:success");
                        ((MyPaletteApp) getApplication()).trackEvent("authentication", "firebase:success");
                        loadCustomPalettes();

                    } else {

                        Log.w(TAG, "signInWithCredential:failure", task.getException());
                        UiUtils.showToast(this, getString(R.string.authentication_failed), Toast.LENGTH_LONG);
                        ((MyPaletteApp) getApplication()).trackEvent("authentication", "firebase:error");
                        ((MyPaletteApp) getApplication()).logException(task.getException(), false);
                        switcherFragment.loadCustomPalettes(paletteResource, false);
                    }
                });
    }

    /**
     * Safe to call twice, since the field is nulled after dispose and a second call finds null.
     */
    final void destroyHelper() {

        if (iabHelper != null) {

            Log.d(TAG, "Destroying helper.");
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    private void initBilling() {

        Log.d(TAG, "Creating IAB helper.");

        IabHelper helper = new IabHelper(this, ((MyPaletteApp) getApplication()).getPublicKey());

        // Disable debug logging
        helper.enableDebugLogging(false);

        // Start setup; the listener is called once setup completes
        helper.startSetup(new PaletteBillingSetupListener(this, helper));
    }

    /**
     * If no Firebase user is signed in, getUid on null throws inside the try and ends in the
     * catch, which shows the failure toast and ends the fragment's loading state.
     */
    private void loadCustomPalettes() {

        try {

            DatabaseReference databaseReference = com.google.firebase.database.FirebaseDatabase.getInstance()
                    .getReference("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/palettes");

            // A single flag shared by the data listener and the timeout task: getAndSet lets only
            // the first of answer, error or timeout act.
            AtomicBoolean loaded = new AtomicBoolean(false);

            PalettesLoadListener eventListener = new PalettesLoadListener(this, loaded, this);

            databaseReference.addListenerForSingleValueEvent(eventListener);

            // Time out the load after 15 seconds if no answer has arrived
            Timer timer = new Timer();
            // Fires once after 15000 ms; the task gets the listener and reference along with the
            // flag.
            timer.schedule(new PaletteTimeoutTask(this, timer, loaded, databaseReference, eventListener, this), 15000L);

        } catch (Exception ex) {
            Log.e(TAG, "Failed to load palettes", ex);
            UiUtils.showToast(this, getString(R.string.custom_palettes_load_failed), Toast.LENGTH_LONG);
            switcherFragment.loadCustomPalettes(paletteResource, false);
        }
    }

    /**
     * Creates a new fragment every time instead of looking one up by tag. commitAllowingStateLoss
     * lets this run even after the state has been saved, at the risk of losing the transaction on
     * restore.
     */
    protected void showSwitcherFragment(InventoryItem inventoryItem) {

        switcherFragment = PaletteSwitcherFragment.newInstance(paletteResource, inventoryItem);

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.palette_switcher_container, switcherFragment, PaletteSwitcherFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
    }

    public void addPalette(BasePaletteInfoFragment palette) {
        palettes.add(palette);
    }

    /**
     * Compares the selection with the stored id, treating null as a value. Stored "a" with
     * selection "b" stores "b", restarts PaletteActivity with reload and, when no message is
     * given, shows the default update toast. Equal values, including both null, start it without
     * reload and show a toast only if a message was passed.
     */
    public void applyActivePalette(String message) {

        String currentId = prefs.getString("activePaletteResource", null);

        // Store the selected palette and reload the palette screen only if it changed
        if ((paletteResource != null && !paletteResource.equals(currentId)) ||
                (paletteResource == null && currentId != null)) {

            Log.d(TAG, "Setting new palette " + paletteResource);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("activePaletteResource", paletteResource);
            editor.commit();

            PaletteActivity.start(this, true);

            if (message == null) {
                message = getString(R.string.palette_updated_message);
                ((MyPaletteApp) getApplication()).trackEvent("action", "active palette changed");
            }

        } else {
            PaletteActivity.start(this, false);
        }

        // The selection now matches the stored value, so a repeated apply changes nothing.
        paletteResource = prefs.getString("activePaletteResource", null);

        if (message != null) {
            UiUtils.showToast(this, message, Toast.LENGTH_LONG);
        }
    }

    /**
     * Fragments are notified before the field changes; nothing is stored until applyActivePalette
     * runs.
     */
    public void setPaletteResource(String resource) {

        for (int i = 0; i < palettes.size(); i++) {
            palettes.get(i).onActivePaletteChanged(resource);
        }

        paletteResource = resource;
    }

    public void refreshPalettes() {

        // Puts the fragment into its loading state before the new fetch, which ends it through the
        // listener, the timeout or the catch path.
        switcherFragment.loadCustomPalettes(paletteResource, true);
        loadCustomPalettes();

        ((MyPaletteApp) getApplication()).trackEvent("action", "custom palettes refresh");
    }

    /**
     * Nothing happens when there is no helper. An async operation already in progress is only
     * logged and the fragment is not told; any other failure reports an unlock failure to it. The
     * premium key is passed as both the SKU and the payload.
     */
    public void purchaseUnlock() {

        try {

            if (iabHelper != null) {
                ((MyPaletteApp) getApplication()).trackEvent("purchase", "unlock clicked");
                iabHelper.launchPurchaseFlow(this, ((MyPaletteApp) getApplication()).getPremiumPalettesKey(), purchaseRequestCode++, purchaseListener, ((MyPaletteApp) getApplication()).getPremiumPalettesKey());
            }

        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "IabAsyncInProgressException during purchase flow", e);

        } catch (Throwable e) {

            Log.d(TAG, "Exception during launching purchase flow", e);
            ((MyPaletteApp) getApplication()).trackEvent("purchase", "unlock failed");
            ((MyPaletteApp) getApplication()).logException(e, false);
            switcherFragment.showUnlockResult(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // A Facebook login result goes to callbackManager and then still falls through to super. A
        // result handled by the billing helper returns early and skips super.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {

            callbackManager.onActivityResult(requestCode, resultCode, data);

        } else if (iabHelper != null && iabHelper.handleActivityResult(this, requestCode, resultCode, data)) {

            Log.d(TAG, "onActivityResult handled by IABUtil.");
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(this));

        // Without a signed-in Firebase user, reset the Facebook login as well
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            // Clears a stale Facebook session so that its login state does not run ahead of
            // Firebase.
            LoginManager.getInstance().logOut();
        }

        palettes = new ArrayList<>();

        setContentView(R.layout.palette_switcher_frame);

        // Show a loading fragment until the switcher fragment replaces it
        LoadingFragment loadingFragment = LoadingFragment.newInstance();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.palette_switcher_container, loadingFragment, LoadingFragment.class.getSimpleName());
        transaction.commit();

        prefs = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        // First load, so get palette id from settings storage
        if (savedInstanceState == null) {
            // A fresh start takes the stored choice; a recreation keeps the unsaved selection from
            // the bundle instead.
            paletteResource = prefs.getString("activePaletteResource", null);
        }
        // Configuration change, grab palette id from saved bundle
        else {
            paletteResource = savedInstanceState.getString("PALETTE_RESOURCE_STATE", null);
        }

        // Runs last so that prefs and paletteResource are set before any billing callback can use
        // them.
        initBilling();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        destroyHelper();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Read back in onCreate when savedInstanceState is not null.
        outState.putString("PALETTE_RESOURCE_STATE", paletteResource);
    }
}
