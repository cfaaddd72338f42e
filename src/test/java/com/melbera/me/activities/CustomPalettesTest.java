/*
 * Robolectric tests for custom palettes stored in Firebase under users/tok1/palettes. Before each
 * test the user is signed out, the database is cleared and put online, and the billing service is
 * bound. Each test logs in through the Facebook button by answering its login activity with a
 * hand-built token. It then checks what the switcher shows, what PaletteStorage saved and which
 * palette is active. Archived entries must be left out, a refresh that finds nothing falls back to
 * the default palette, and database errors and timeouts must end in toasts with the refresh button
 * enabled again.
 */
package com.melbera.me.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melbera.me.MyPaletteApp;
import com.melbera.me.TestStore;
import com.melbera.me.autumn.R;
import com.melbera.me.loader.PaletteStorage;
import com.melbera.me.model.CustomPalette;
import com.melbera.me.palette.PaletteIndex;
import com.melbera.me.views.GridItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomPalettesTest {

    private final MyPaletteApp app = (MyPaletteApp) RuntimeEnvironment.getApplication();
    /**
     * The uid that the login token produces, tok1, owns this node; each test writes its palette
     * list here before logging in.
     */
    private final DatabaseReference palettes = FirebaseDatabase.getInstance().getReference("users/tok1/palettes");

    @Before
    public void reset() {
        FirebaseAuth.getInstance().signOut();
        // Setting the root to null empties every path, so no data from one test carries into the
        // next.
        FirebaseDatabase.getInstance().getReference("").setValue(null);
        // Reads need a connected database, and the timeout test switches it offline part way
        // through.
        FirebaseDatabase.getInstance().goOnline();
        TestStore.bind();
    }

    @Test
    public void facebookLoginLoadsPalettesThatCanBecomeActive() throws Exception {
        // Three palettes with the middle one archived, stored as a list so the entries are keyed
        // 0, 1 and 2.
        palettes.setValue(Arrays.asList(palette("Rust", false, "#B7410E", "#808000", "#E1AD01"),
                palette("Old", true, "#000080"), palette("Moss", false, "#8A9A5B", "#4A5D23")));
        // With no active palette saved, the palette screen starts the switcher; the switcher is
        // then opened from that recorded intent.
        Robolectric.buildActivity(PaletteActivity.class).setup();
        PaletteSwitcherActivity switcher = TestStore.open(shadowOf(app).getNextStartedActivity());
        assertNotNull(switcher.findViewById(R.id.facebook_login_button));
        assertEquals(View.GONE, switcher.findViewById(R.id.refresh_custom_palettes_button).getVisibility());

        logIn(switcher);

        assertEquals("tok1", FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Old is archived and so dropped; Rust and Moss keep their order and must equal palettes
        // built from their title and colours alone.
        assertEquals(Arrays.asList(custom("Rust", "#B7410E", "#808000", "#E1AD01"), custom("Moss", "#8A9A5B", "#4A5D23")),
                new PaletteStorage().loadPalettes(app));
        ViewGroup cards = switcher.findViewById(R.id.palette_switcher_custom_palettes_card);
        assertEquals(3, cards.getChildCount()); // two cards and a separator
        assertCard(cards.getChildAt(0), "Rust", "#B7410E", "#808000", "#E1AD01");
        assertCard(cards.getChildAt(2), "Moss", "#8A9A5B", "#4A5D23");
        assertTrue(switcher.findViewById(R.id.refresh_custom_palettes_button).isEnabled());

        // Unpaid, the switch stays off; the palette screen shows a custom palette stored as active.
        String mossId = app.getPalettes().getSummaries().get(1).getId();
        // Moss is summary index 1 because Rust is 0. It is saved under the same preferences file
        // and key the app reads, and commit writes it before the screen opens.
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putString("activePaletteResource", mossId).commit();
        PaletteActivity screen = TestStore.open(new Intent(app, PaletteActivity.class));
        assertEquals("Moss", ((TextView) screen.findViewById(R.id.switch_palette_button)).getText().toString());
        RecyclerView grid = screen.findViewById(R.id.palette_grid);
        List<Integer> shown = new ArrayList<>();
        // Rows without a swatch card, such as the title row, are skipped, so only swatch colours
        // are collected.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i).findViewById(R.id.swatch_item_card);
            if (card != null) {
                shown.add(((GridItemView) card).getCardBackgroundColor().getDefaultColor());
            }
        }
        // Finding only Moss's two colours, in order, shows that the grid draws the custom palette
        // and not a built-in one.
        assertEquals(Arrays.asList(Color.parseColor("#8A9A5B"), Color.parseColor("#4A5D23")), shown);
    }

    @Test
    public void refreshReadsAgainAndFallsBackToDefaultWhenActivePaletteIsGone() throws Exception {
        // Builds the id the way the index does, from a palette with the same title and colour, so
        // it can be saved as active before anything has loaded.
        String mossId = new PaletteIndex.PaletteSummary(custom("Moss", "#8A9A5B")).getId();
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putString("activePaletteResource", mossId).commit();
        palettes.setValue(Arrays.asList(palette("Moss", false, "#8A9A5B")));
        PaletteSwitcherActivity switcher = TestStore.open(new Intent(app, PaletteSwitcherActivity.class));
        logIn(switcher);
        // After login Moss exists, so the saved choice stays the active resource.
        assertEquals(mossId, switcher.paletteResource);

        // Deleting the node makes the next read find no palettes.
        palettes.setValue(null);
        View refresh = switcher.findViewById(R.id.refresh_custom_palettes_button);
        refresh.performClick();
        // These are checked before the looper runs, while the read is still pending: the button is
        // disabled and the loading text shows.
        assertFalse(refresh.isEnabled());
        assertEquals("Loading your palettes…", message(switcher));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("You have no custom palettes yet.", message(switcher));
        // No child fragment of the switcher may remain in the custom palettes card container.
        for (Fragment left : switcher.switcherFragment.getChildFragmentManager().getFragments()) {
            assertNotEquals(R.id.palette_switcher_custom_palettes_card, left.getId());
        }
        assertTrue(refresh.isEnabled());
        assertEquals(0, new PaletteStorage().loadPalettes(app).size());
        // Once Moss is gone, the active palette reverts to autumn.
        assertEquals("autumn", switcher.paletteResource);
    }

    @Test
    public void databaseErrorAndTimeoutShowToasts() throws Exception {
        palettes.setValue(Arrays.asList(palette("Moss", false, "#8A9A5B")));
        PaletteSwitcherActivity switcher = TestStore.open(new Intent(app, PaletteSwitcherActivity.class));
        logIn(switcher);

        // Calling onCancelled directly produces a database error without the server having to send
        // one.
        new PalettesLoadListener(switcher, new AtomicBoolean(), switcher)
                .onCancelled(DatabaseError.fromException(new Exception("Permission denied")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.custom_palettes_load_failed), ShadowToast.getTextOfLatestToast());

        // A read left unanswered (offline) times out; its late answer is then ignored.
        FirebaseDatabase.getInstance().goOffline();
        // The same flag object goes to the listener and to the timeout task, which connects the
        // timeout with the answer that comes later.
        AtomicBoolean loaded = new AtomicBoolean();
        PalettesLoadListener listener = new PalettesLoadListener(switcher, loaded, switcher);
        palettes.addListenerForSingleValueEvent(listener);
        Timer timer = new Timer();
        // Running the task directly has the same effect as the timer firing, without any wait.
        new PaletteTimeoutTask(switcher, timer, loaded, palettes, listener, switcher).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.offline_error), ShadowToast.getTextOfLatestToast());
        assertTrue(switcher.findViewById(R.id.refresh_custom_palettes_button).isEnabled());

        // Going online lets the pending read answer with Rust. Storage and the first card still
        // holding Moss show that this late answer changed nothing.
        palettes.setValue(Arrays.asList(palette("Rust", false, "#B7410E")));
        FirebaseDatabase.getInstance().goOnline();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(custom("Moss", "#8A9A5B")), new PaletteStorage().loadPalettes(app));
        assertCard(((ViewGroup) switcher.findViewById(R.id.palette_switcher_custom_palettes_card)).getChildAt(0), "Moss", "#8A9A5B");
    }

    /** Clicks the Facebook button and answers the login activity it starts with a token, as Facebook would. */
    private static void logIn(PaletteSwitcherActivity switcher) throws Exception {
        switcher.findViewById(R.id.facebook_login_button).performClick();
        Intent login = shadowOf(switcher).getNextStartedActivityForResult().intent;
        // The login activity carries its request in this bundle, and the result has to be built
        // from that same request object.
        Object request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("tok1", FacebookSdk.getApplicationId(), "fb-user",
                Arrays.asList("email", "public_profile"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult is not public, so reflection is used to build the result the login
        // activity would return.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        shadowOf(switcher).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
        // Runs the work posted after the result, so sign-in and loading finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertCard(View card, String title, String... colors) {
        assertEquals(title, ((TextView) card.findViewById(R.id.palette_info_name)).getText().toString());
        // The active switch on every card is expected to be disabled.
        assertFalse(((Switch) card.findViewById(R.id.palette_info_active)).isEnabled());
        View preview = card.findViewById(R.id.custom_palette_preview);
        Bitmap drawn = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(drawn));
        for (int i = 0; i < colors.length; i++) {
            // For example, a 300 pixel wide preview with three colours is sampled at x = 0, 100
            // and 200 at mid-height, so each colour must start at its cell's left edge.
            int x = i * preview.getWidth() / colors.length; // left edge of cell i
            assertEquals(Color.parseColor(colors[i]), drawn.getPixel(x, preview.getHeight() / 2));
        }
    }

    private static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.palette_switcher_custom_palettes_message)).getText().toString();
    }

    /**
     * Builds one palette in the shape the database holds: title, share link, colour list and
     * archived flag.
     */
    private static Map<String, Object> palette(String title, boolean archived, String... colors) {
        Map<String, Object> palette = new HashMap<>();
        palette.put("title", title);
        palette.put("shareLink", "https://palettes.example/" + title);
        palette.put("colors", Arrays.asList(colors));
        palette.put("archived", archived);
        return palette;
    }

    private static CustomPalette custom(String title, String... colors) {
        return new CustomPalette(title, Arrays.asList(colors), null);
    }
}
