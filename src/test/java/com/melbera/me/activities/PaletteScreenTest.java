/*
 * Robolectric tests for the palette screen. A first start without a saved palette opens the
 * switcher. With autumn saved, the grid shows the title, swatch colours, three promo cards and the
 * version, and the help menu opens a view intent. On the fourth start a rating of 2 opens a
 * feedback form. That test starts a JDK HttpServer on a free local port and routes https URLs to
 * it through a stream handler factory, so the form's POST can be captured and checked.
 */
package com.melbera.me.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melbera.me.TestStore;
import com.melbera.me.autumn.R;
import com.melbera.me.views.GridItemView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The palette screen, help, and rating and feedback. */
@RunWith(RobolectricTestRunner.class)
public class PaletteScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindStore() {
        // Bound before each test so the store's service is there when activities set up.
        TestStore.bind();
    }

    private PaletteActivity start() {
        PaletteActivity activity = Robolectric.buildActivity(PaletteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private PaletteActivity startWithPalette(String palette) {
        // Saves the palette the app reads at start; commit writes it before the activity is built.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString("activePaletteResource", palette).commit();
        return start();
    }

    private String nextStarted() {
        // Consumes the next recorded start, so successive calls see successive intents; returns
        // null when nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Reduces a grid row to one token: its title or version text, its swatch colour as ARGB hex,
     * or its resource id name for any other row, such as a promo card.
     */
    private String describe(View row) {
        TextView text = row.findViewById(R.id.switch_palette_button);
        text = text != null ? text : row.findViewById(R.id.versionText);
        if (text != null) {
            return text.getText().toString();
        }
        if (row instanceof GridItemView) {
            return Integer.toHexString(((GridItemView) row).getCardBackgroundColor().getDefaultColor());
        }
        return row.getResources().getResourceEntryName(row.getId());
    }

    @Test
    public void paletteScreenShowsChosenPaletteAndOpensSwitcher() {
        start();
        // The first start() saved no palette, so the switcher is expected.
        assertEquals("first start without a palette", PaletteSwitcherActivity.class.getName(), nextStarted());

        PaletteActivity activity = startWithPalette("autumn");
        // start() has already consumed the switcher intent, so null here means this start launched
        // nothing.
        assertNull("a chosen palette keeps the palette screen", nextStarted());
        View root = activity.getWindow().getDecorView();
        // A 20000 pixel tall exact spec lets the RecyclerView bind every row, so each position has
        // a view holder.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 20000);
        RecyclerView grid = activity.findViewById(R.id.palette_grid);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            rows.add(describe(grid.findViewHolderForAdapterPosition(i).itemView));
        }
        // In order: the title, 9 swatches, promo 1, 8 swatches, promo 2, 6 swatches, promo 3, 1
        // swatch and the version, which makes 24 swatches in all.
        assertEquals("Warm Autumn"
                + " ffb7410e ff808000 ffe1ad01 ffcc5500 ff8b4513 ff008080 ffc19a6b ff800020 ffe2725b palette_promo1_card"
                + " ffdaa520 ff228b22 ff7b3f00 ffff7f50 fff28500 ffcd7f32 ff6b8e23 ffffdb58 palette_promo2_card"
                + " ffb22222 fff5deb3 ffe97451 ffd2b48c fff0e68c ff1f6f6f palette_promo3_card"
                + " ffffbf00 v.1.0", String.join(" ", rows));

        // The title row's button leads back to the switcher.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.switch_palette_button).performClick();
        assertEquals(PaletteSwitcherActivity.class.getName(), nextStarted());
    }

    @Test
    public void helpMenuItemOpensHelpPage() {
        PaletteActivity activity = startWithPalette("autumn");
        Toolbar toolbar = activity.findViewById(R.id.palette_toolbar);
        // performIdentifierAction returns true only when the item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.launch_help, 0));
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(app.getString(R.string.help_url), help.getDataString());
    }

    /** Points https at a local server; the JDK allows one factory per JVM, so it is set once. */
    private static void pointHttpsAt(int port) {
        // The property also guards against a second install: once it is set, the factory already
        // exists and only the port changes.
        if (System.getProperty("test.https.port") == null) {
            // Returning null for other protocols makes the JDK use its default handlers for them.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // The port is read on each connection, so a later call to pointHttpsAt
                    // redirects later requests.
                    int to = Integer.getInteger("test.https.port");
                    // Keeps the path and query but sends them over plain http to the local server.
                    return new URL("http", "127.0.0.1", to, url.getFile()).openConnection();
                }
            });
        }
        System.setProperty("test.https.port", String.valueOf(port));
    }

    @Test
    public void lowRatingOpensFormThatPostsFeedback() throws Exception {
        // Port 0 lets the OS pick a free port, which getAddress reports after binding.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler thread fills these slots; counting the latch down after the writes makes
        // them visible to the test thread once await returns.
        String[] seen = new String[3];
        CountDownLatch received = new CountDownLatch(1);
        server.createContext("/contactUs", exchange -> {
            seen[0] = exchange.getRequestMethod();
            seen[1] = exchange.getRequestHeaders().getFirst("Content-Type");
            seen[2] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            received.countDown();
        });
        server.start();
        pointHttpsAt(server.getAddress().getPort());
        PaletteActivity activity;
        try {
            // Three starts with autumn saved; the dialog must not appear until the fourth.
            for (int session = 1; session < 4; session++) {
                startWithPalette("autumn");
            }
            assertNull("no rating dialog before the 4th start", ShadowDialog.getLatestDialog());
            activity = start();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());

            ((RatingBar) dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(2);
            EditText form = dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback);
            // A low rating makes the feedback field visible.
            assertEquals(View.VISIBLE, form.getVisibility());
            form.setText("More greens, please");
            dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit).performClick();

            // The POST arrives on the server's thread, so the test waits up to ten seconds for it.
            assertTrue("feedback reached the endpoint", received.await(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
        assertEquals("POST", seen[0]);
        assertEquals("application/json;charset=UTF-8", seen[1]);
        JSONObject body = new JSONObject(seen[2]);
        assertEquals("feedback@app.example", body.getString("email"));
        assertEquals("More greens, please", body.getString("message"));

        // With the endpoint gone, sending is only logged.
        new FeedbackSender(new FeedbackListener(activity), "again").run();
        // The failed send leaves the activity open.
        assertFalse(activity.isFinishing());
    }
}
