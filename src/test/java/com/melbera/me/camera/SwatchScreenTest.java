/*
 * Taps through PaletteActivity's grid into SwatchActivity and checks several things there: the
 * drawn colour and the label, horizontal swipes that move between swatches and wrap at both ends,
 * and vertical swipes and the handle that expand and collapse the bottom sheet. The tests also
 * check fabric thumbnails, which lay a fabric over the swatch and carry over to the next swatch
 * together with the sheet state. The palette field keeps one palette screen across taps, and
 * setting it to null forces a rebuild after the palette list changes. Every activity is laid out
 * at 480x800 pixels, and the main looper is advanced by one second after each gesture so that
 * posted and delayed work has run.
 */
package com.melbera.me.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.TestStore;
import com.melbera.me.activities.PaletteActivity;
import com.melbera.me.activities.SwatchActivity;
import com.melbera.me.autumn.R;
import com.melbera.me.model.CustomPalette;
import com.melbera.me.views.TexturedSwatchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static android.support.design.widget.BottomSheetBehavior.STATE_COLLAPSED;
import static android.support.design.widget.BottomSheetBehavior.STATE_EXPANDED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The swatch screen, browsing swatches and its bottom sheet, and fabrics. */
@RunWith(RobolectricTestRunner.class)
public class SwatchScreenTest {

    private MyPaletteApp app;
    /**
     * Reused between taps; tapSwatch builds it only when null.
     */
    private PaletteActivity palette;

    @Before
    public void setUp() {
        app = (MyPaletteApp) RuntimeEnvironment.getApplication();
        TestStore.bind();
        // The autumn palette gives the fixed swatch order and names the assertions rely on.
        prefs().edit().putString("activePaletteResource", "autumn").commit();
    }

    @Test
    public void tappingASwatchShowsItsColourAndLabel() {
        // Index 0 of the autumn palette is Rust.
        SwatchActivity rust = tapSwatch(0).get();
        assertEquals(0xFFB7410E, drawnColour(rust));
        TextView label = rust.findViewById(R.id.colorLabel);
        assertEquals("Rust", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());

        // The fifth swatch has no name, so its label is hidden with GONE instead of showing empty
        // text.
        SwatchActivity unlabelled = tapSwatch(4).get();
        assertEquals(0xFF8B4513, drawnColour(unlabelled));
        assertEquals(View.GONE, unlabelled.findViewById(R.id.colorLabel).getVisibility());
        unlabelled.findViewById(R.id.go_back).performClick();
        assertTrue(unlabelled.isFinishing());
    }

    @Test
    public void swipesBrowseWrappingAndMoveTheSheet() {
        SwatchActivity rust = tapSwatch(0).get();
        swipe(rust, -60, 0);
        // A leftward swipe opens the next swatch, so from Rust it opens Olive.
        assertEquals("Olive", label(follow().get()));
        swipe(rust, 60, 0);
        SwatchActivity amber = follow().get();
        // A rightward swipe opens the previous swatch and wraps from Rust at the start to Amber at
        // the end.
        assertEquals("Amber", label(amber));
        swipe(amber, -60, 0);
        // Forward from Amber wraps round to Rust.
        assertEquals("Rust", label(follow().get()));
        swipe(rust, -40, 0); // under 50dp is no swipe
        // The short swipe started no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        BottomSheetBehavior<View> sheet = sheet(rust);
        // The sheet starts expanded; a downward swipe collapses it and an upward one expands it
        // again.
        assertEquals(STATE_EXPANDED, sheet.getState());
        swipe(rust, 0, 60);
        assertEquals(STATE_COLLAPSED, sheet.getState());
        swipe(rust, 0, -60);
        assertEquals(STATE_EXPANDED, sheet.getState());
        // The handle toggles the sheet between collapsed and expanded.
        tapHandle(rust);
        assertEquals(STATE_COLLAPSED, sheet.getState());
        tapHandle(rust);
        assertEquals(STATE_EXPANDED, sheet.getState());

        // Replaces the palettes with one custom palette of a single colour and makes it the active
        // one by its id.
        app.getPalettes().setSummaries(Collections.singletonList(
                new CustomPalette("One", Arrays.asList("#336699"), null)));
        prefs().edit().putString("activePaletteResource",
                app.getPalettes().getSummaries().get(0).getId()).commit();
        // Dropping the palette screen makes tapSwatch build a new one that shows the new active
        // palette.
        palette = null;
        SwatchActivity single = tapSwatch(0).get();
        assertEquals(0xFF336699, drawnColour(single));
        swipe(single, -60, 0);
        swipe(single, 60, 0);
        // With one swatch, neither swipe direction opens another screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fabricsLayOverTheSwatchAndStayWithTheSheetState() {
        ActivityController<SwatchActivity> first = tapSwatch(3); // Burnt Orange
        SwatchActivity a = first.get();
        // Three fabric thumbnails are offered under the swatch.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.textures_container)).getChildCount());
        tapFabric(a, 1);
        assertEquals("Tweed", fabric(a));
        // Choosing a fabric toasts its name and shows that thumbnail's text in bold.
        assertEquals("Fabric: Tweed", ShadowToast.getTextOfLatestToast());
        assertTrue(bold(a, 1));
        tapFabric(a, 0);
        assertEquals("Linen", fabric(a));
        assertTrue(bold(a, 0));
        assertFalse(bold(a, 1));
        // Tapping the chosen fabric again removes it, and the toast names the swatch.
        tapFabric(a, 0);
        assertNull(fabric(a));
        assertEquals("Fabric removed from Burnt Orange", ShadowToast.getTextOfLatestToast());
        assertFalse(bold(a, 0));

        tapFabric(a, 2);
        tapHandle(a);
        swipe(a, -60, 0);
        // The first screen is paused before the next is built, as the platform would pause it when
        // the new screen opens.
        first.pause();
        ActivityController<SwatchActivity> second = follow();
        SwatchActivity b = second.get(); // the unlabelled 5th swatch
        // The fabric and the collapsed sheet carry over to the next swatch.
        assertEquals("Denim", fabric(b));
        assertTrue(bold(b, 2));
        assertEquals(STATE_COLLAPSED, sheet(b).getState());
        tapFabric(b, 2);
        assertNull(fabric(b));
        // The swatch has no name, so the removal toast leaves it out.
        assertEquals("Fabric removed", ShadowToast.getTextOfLatestToast());
        swipe(b, 60, 0);
        second.pause();
        // Going back to Burnt Orange shows no fabric, because it was removed on the swatch that
        // followed.
        assertNull(fabric(follow().get()));
    }

    private SharedPreferences prefs() {
        // The preferences file is named by the app_name string, the same one the app reads.
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /** Taps the card of the swatch at index on the palette screen (row 0 is the header). */
    private ActivityController<SwatchActivity> tapSwatch(int index) {
        if (palette == null) {
            palette = Robolectric.buildActivity(PaletteActivity.class).setup().get();
        }
        // Layout is needed before the RecyclerView creates view holders that can be tapped.
        layout(palette);
        RecyclerView grid = palette.findViewById(R.id.palette_grid);
        // Position index + 1 skips the header row at adapter position 0.
        grid.findViewHolderForAdapterPosition(index + 1).itemView.performClick();
        return follow();
    }

    /** Opens the SwatchActivity the app has just started. */
    private ActivityController<SwatchActivity> follow() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails at once if the tap started anything other than a swatch screen.
        assertEquals(SwatchActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SwatchActivity> controller =
                Robolectric.buildActivity(SwatchActivity.class, intent).setup();
        layout(controller.get());
        return controller;
    }

    /**
     * Measures and lays out the whole window at exactly 480x800, since no display sizes it in the
     * test.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        settle();
    }

    private static void settle() {
        // Runs every main-looper task due within the next second, including delayed ones such as
        // sheet animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A touch from down to up, moved by dx, dy in dp. */
    private static void swipe(Activity activity, float dx, float dy) {
        View view = activity.findViewById(R.id.fullscreen_swatch_view);
        // Converts dp to pixels, so at density 1.5 a 60dp swipe moves 90 pixels.
        float density = activity.getResources().getDisplayMetrics().density;
        // Down at (200,300) at time 0, then up at the moved point 10 ms later, with no move events
        // between.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP,
                200 + dx * density, 300 + dy * density, 0));
        settle();
    }

    private static void tapHandle(Activity activity) {
        activity.findViewById(R.id.bottom_sheet_handle).performClick();
        settle();
    }

    private static void tapFabric(Activity activity, int i) {
        ((ViewGroup) activity.findViewById(R.id.textures_container)).getChildAt(i).performClick();
        settle();
    }

    private static BottomSheetBehavior<View> sheet(Activity activity) {
        return BottomSheetBehavior.from(activity.findViewById(R.id.swatch_bottom_sheet));
    }

    private static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.colorLabel)).getText().toString();
    }

    private static String fabric(Activity activity) {
        TexturedSwatchView view = activity.findViewById(R.id.fullscreen_swatch_view);
        // Returns null when no fabric is laid over the swatch.
        return view.getFabric() == null ? null : view.getFabric().getName();
    }

    private static boolean bold(Activity activity, int i) {
        View thumb = ((ViewGroup) activity.findViewById(R.id.textures_container)).getChildAt(i);
        // The thumbnail's TextView is found by its tag; a null typeface counts as not bold.
        Typeface face = ((TextView) thumb.findViewWithTag("TextView")).getTypeface();
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    /** The colour the full-screen swatch paints first. */
    private static int drawnColour(Activity activity) {
        // Draws into a bitmap of the layout size so the recorded first draw can be read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        activity.findViewById(R.id.fullscreen_swatch_view).draw(canvas);
        // The shadow canvas records draw calls; the colour comes from the paint of the first
        // rectangle drawn.
        return shadowOf(canvas).getDrawnRect(0).paint.getColor();
    }
}
