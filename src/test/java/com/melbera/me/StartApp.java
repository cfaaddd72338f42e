/*
 * Walks through the app's screens in a Robolectric JVM. It binds the test billing service,
 * launches the palette activity, and then repeats three steps until no further activity is
 * started: it drains the main looper, captures the current screen, and opens whichever activity
 * that screen started. Each capture lays the window out at 480 by 800 pixels, prints the visible
 * texts and swatch colours, and draws the window into a PNG under target.
 */
package com.melbera.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbera.me.activities.PaletteActivity;
import com.melbera.me.views.GridItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would (the launcher activity, with the store stand-in bound), follows
 * the activities it opens, prints what each screen shows and saves it as target/screen-N.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Binding first means that any bind to the store's service made while the first activity
        // sets up gets an answer.
        TestStore.bind();
        Activity activity = Robolectric.buildActivity(PaletteActivity.class).setup().get();
        for (int screen = 1; activity != null; screen++) {
            // Runs posted work so the screen, and any start it triggers, is finished before the
            // capture.
            shadowOf(Looper.getMainLooper()).idle();
            show(activity, "target/screen-" + screen + ".png");
            // getNextStartedActivity consumes the recorded intent, so each start is followed once;
            // null ends the loop.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            activity = next == null ? null : TestStore.open(next);
        }
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact specs force the same 480x800 layout whatever window size Robolectric reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof GridItemView) {
            // The swatch colour prints as ARGB hex, e.g. ffb7410e.
            System.out.println("  swatch card " + Integer.toHexString(((GridItemView) view).getCardBackgroundColor().getDefaultColor()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
