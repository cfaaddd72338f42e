/*
 * Drives the palette screen and the palette switcher under Robolectric to check how a palette is
 * listed, chosen, saved to shared preferences and shown, and how the premium unlock and a stored
 * purchase are handled by the billing service that TestStore binds. setUp clears the preferences,
 * signs out of FirebaseAuth and binds a fresh store, so no choice or purchase carries over between
 * tests. Most tests build PaletteActivity, run the main looper, take the switcher intent it
 * started, and build the switcher from that intent. Assertions read the switch rows, menu clicks,
 * toasts, log lines and the next started intent.
 */
package com.melbera.me.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.google.firebase.auth.FirebaseAuth;
import com.melbera.me.TestStore;
import com.melbera.me.autumn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing a palette and the premium unlock, through the activities, with the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaletteSwitcherTest {

    /**
     * The application under test; its app_name string names the preferences file the app reads.
     */
    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so a test can seed purchases on the store before any activity asks for them.
     */
    private StandInBillingService store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
        // commit() writes synchronously, so the cleared state is in place before any activity
        // reads it.
        prefs.edit().clear().commit();
        FirebaseAuth.getInstance().signOut();
        // Binding again in every test gives each one a store with no purchases left over from
        // earlier tests.
        store = TestStore.bind();
    }

    @Test
    public void switcherListsPalettesAndSaveStoresTheChosenOne() throws Exception {
        Robolectric.buildActivity(PaletteActivity.class).setup();
        // Runs work queued on the main looper so the start of the switcher has happened before the
        // intent is read.
        idle();
        // getNextStartedActivity removes the intent it returns, so later calls see only activities
        // started after this one.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PaletteSwitcherActivity.class.getName(), opened.getComponent().getClassName());

        // setup() split so that the screen is seen before the store answers
        ActivityController<PaletteSwitcherActivity> controller =
                Robolectric.buildActivity(PaletteSwitcherActivity.class, opened).create().start().postCreate(null).resume();
        PaletteSwitcherActivity switcher = controller.get();
        // Before the store answers, only the loading fragment is shown and the free-palette card
        // has not been built yet.
        assertNotNull(switcher.getSupportFragmentManager().findFragmentByTag("LoadingFragment"));
        assertNull(switcher.findViewById(R.id.palette_switcher_free_card));
        // Making the activity visible and then running the looper lets the store's answer arrive,
        // which replaces the loading fragment with the cards.
        controller.visible();
        idle();
        assertNull(switcher.getSupportFragmentManager().findFragmentByTag("LoadingFragment"));

        List<Switch> free = switches(switcher, R.id.palette_switcher_free_card);
        List<Switch> premium = switches(switcher, R.id.palette_switcher_premium_card);
        // Two free palettes, with the first one active by default because nothing was saved.
        assertEquals(2, free.size());
        assertTrue(free.get(0).isEnabled() && free.get(0).isChecked());
        assertTrue(free.get(1).isEnabled() && !free.get(1).isChecked());
        assertEquals(1, premium.size());
        // The premium switch stays disabled while nothing has been bought.
        assertFalse(premium.get(0).isEnabled());
        assertEquals("Unlock all premium palettes for $1.99",
                ((TextView) switcher.findViewById(R.id.unlock_price_label)).getText().toString());

        // Save with nothing changed only brings the palette screen forward
        shadowOf(switcher).clickMenuItem(R.id.action_save);
        // The extra is read with a default of true, so this passes only if the intent carries
        // forceReload set to false.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertFalse(back.getBooleanExtra("forceReload", true));
        assertEquals(0, ShadowToast.shownToastCount());
        // No palette was written, because the unchanged choice is not saved.
        assertNull(prefs.getString("activePaletteResource", null));

        free.get(1).performClick();
        // Checking the second free switch unchecks the first, so only one palette is active at a
        // time.
        assertFalse(free.get(0).isChecked());
        shadowOf(switcher).clickMenuItem(R.id.action_save);
        // The saved value is the palette's resource name, not the name shown on screen.
        assertEquals("autumn_soft", prefs.getString("activePaletteResource", null));
        assertEquals(app.getString(R.string.palette_updated_message), ShadowToast.getTextOfLatestToast());
        Intent reload = shadowOf(app).getNextStartedActivity();
        // Here the default is false, so the extra must be present and true to force the palette
        // screen to reload.
        assertTrue(reload.getBooleanExtra("forceReload", false));

        PaletteActivity palette = TestStore.open(reload);
        // The reloaded palette screen labels its switch button with the saved palette's display
        // name.
        assertEquals("Soft Autumn", ((Button) palette.findViewById(R.id.switch_palette_button)).getText().toString());
    }

    @Test
    public void savedChoiceOutlastsASecondSaveAndARecreatedScreen() throws Exception {
        Robolectric.buildActivity(PaletteActivity.class).setup();
        idle();
        ActivityController<PaletteSwitcherActivity> controller =
                Robolectric.buildActivity(PaletteSwitcherActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        switches(controller.get(), R.id.palette_switcher_free_card).get(1).performClick();
        // Saving twice in a row must leave the same value and must not fail on the second save.
        shadowOf(controller.get()).clickMenuItem(R.id.action_save);
        shadowOf(controller.get()).clickMenuItem(R.id.action_save);
        assertEquals("autumn_soft", prefs.getString("activePaletteResource", null));

        // Rotated: the switcher comes back with its price, and Save keeps the choice
        controller.recreate();
        // Running the looper after recreate lets the new instance ask the store again before its
        // price label is checked.
        idle();
        assertEquals("Unlock all premium palettes for $1.99",
                ((TextView) controller.get().findViewById(R.id.unlock_price_label)).getText().toString());
        shadowOf(controller.get()).clickMenuItem(R.id.action_save);
        assertEquals("autumn_soft", prefs.getString("activePaletteResource", null));
    }

    @Test
    public void unlockAsksTheStoreAndTheUnpaidAnswerReenablesTheButton() throws Exception {
        PaletteSwitcherActivity switcher = openSwitcher();
        Button unlock = switcher.findViewById(R.id.unlock_premium_button);

        // Two taps show that the purchase flow accepts a new request once the first one has been
        // answered.
        for (int tap = 1; tap <= 2; tap++) { // the helper is free again after each answer
            // Clearing the log first means the match below can only come from this tap.
            ShadowLog.clear();
            unlock.performClick();
            idle();
            assertTrue(unlock.isEnabled());
            assertTrue(logged("event purchase: error purchasing: IabResult: Unable to buy item (response 1: User Canceled)"));
        }
        // The user cancelled, so the unlock panel stays visible and nothing is unlocked.
        assertEquals(View.VISIBLE, switcher.findViewById(R.id.unlock_panel).getVisibility());
        assertFalse(switches(switcher, R.id.palette_switcher_premium_card).get(0).isEnabled());
        assertFalse(prefs.getBoolean("productPurchased", false));
    }

    @Test
    public void storedPurchaseIsCheckedAgainAndClearedWhenTheStoreDoesNotOwnIt() {
        // The store lists an unsigned purchase: the app's signature check must refuse it
        store.addPurchase("premium_palettes", "premium_palettes");
        // The preferences claim a purchase and a premium palette, which the app must check against
        // the store when it starts.
        prefs.edit().putBoolean("productPurchased", true).putString("activePaletteResource", "autumn_deep").commit();

        ActivityController<PaletteActivity> palette = Robolectric.buildActivity(PaletteActivity.class).setup();
        idle();
        // Tearing the activity down before asserting makes sure the check's answer has been
        // handled and written.
        palette.pause().stop().destroy();

        // Read with a default of true, so the flag must have been written back as false, not just
        // left out.
        assertFalse(prefs.getBoolean("productPurchased", true));
        // The premium palette choice is removed along with the purchase flag.
        assertNull(prefs.getString("activePaletteResource", null));
    }

    @Test
    public void unreachableStoreShowsTheErrorToast() throws Exception {
        // Binding to the billing action now fails, so the switcher never gets palettes from the
        // store.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");

        openSwitcher();

        assertEquals(app.getString(R.string.error_failed_to_load_palettes), ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(app).getNextStartedActivity();
        // After the failure toast, the switcher sends the user back to the palette screen.
        assertEquals(PaletteActivity.class.getName(), back.getComponent().getClassName());
    }

    /**
     * Opens the palette screen, follows the switcher intent it starts, and returns the switcher
     * built by TestStore.open.
     */
    private PaletteSwitcherActivity openSwitcher() throws Exception {
        Robolectric.buildActivity(PaletteActivity.class).setup();
        idle();
        return TestStore.open(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Returns the switches of one card in child order; each row holds its switch under
     * palette_info_active, and children that have no such view are skipped.
     */
    private static List<Switch> switches(PaletteSwitcherActivity switcher, int card) {
        List<Switch> found = new ArrayList<>();
        ViewGroup container = switcher.findViewById(card);
        for (int i = 0; i < container.getChildCount(); i++) {
            Switch s = container.getChildAt(i).findViewById(R.id.palette_info_active);
            if (s != null) {
                found.add(s);
            }
        }
        return found;
    }

    /**
     * Only an exact match on the message text counts; the tag and level are not checked.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only the main looper's pending tasks; a task posted with a delay runs only if it is
     * already due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
