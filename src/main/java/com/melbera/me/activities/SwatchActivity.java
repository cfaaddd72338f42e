/*
 * Shows one colour swatch full-screen. launch turns the swatch into JSON in an intent extra and
 * can add a slide direction, and onCreate decodes it, hands it to a SwatchFragment found by tag or
 * newly created, and picks the entry animation from that extra.
 */
package com.melbera.me.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.melbera.me.autumn.R;
import com.melbera.me.camera.SwatchFragment;
import com.melbera.me.palette.ColorPalette;

public class SwatchActivity extends AppCompatActivity {

    /**
     * Does nothing if the swatch or activity is null. Only SLIDE_NEXT and SLIDE_PREV are written
     * to the intent, so FADE_IN, UNDEFINED and null all end in the fade branch. CLEAR_TOP removes
     * any screens above an existing SwatchActivity.
     */
    public static void launch(Activity activity, ColorPalette.Swatch swatch, Transition transition) {

        if (swatch == null || activity == null) {
            return;
        }

        Intent intent = new Intent(activity, SwatchActivity.class);
        intent.putExtra(ColorPalette.Swatch.class.getName(), ColorPalette.SwatchJson.toJson(swatch));

        if (transition == Transition.SLIDE_NEXT || transition == Transition.SLIDE_PREV) {
            intent.putExtra(Transition.class.getName(), transition.ordinal());
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        android.support.v4.content.ContextCompat.startActivity(activity, intent, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.swatch_frame);

        SwatchFragment fragment = (SwatchFragment) getSupportFragmentManager().findFragmentByTag(SwatchFragment.class.getSimpleName());

        // The swatch is set on the fragment even when the fragment is reused, so the extra always
        // wins over the fragment's earlier selection.
        ColorPalette.Swatch swatch = ColorPalette.SwatchJson.fromJson(getIntent().getStringExtra(ColorPalette.Swatch.class.getName()));

        if (fragment == null) {
            fragment = SwatchFragment.newInstance();
        }

        Log.d(SwatchActivity.class.getName(), "Setting swatch in fragment to " + swatch.toString());
        fragment.setSelectedColor(swatch);

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.swatch_container, fragment, SwatchFragment.class.getSimpleName());
        transaction.commit();

        // When the extra is missing, UNDEFINED's ordinal is used, which matches neither slide and
        // falls to the fade animation.
        int transitionType = getIntent().getIntExtra(Transition.class.getName(), Transition.UNDEFINED.ordinal());

        if (transitionType == Transition.SLIDE_NEXT.ordinal()) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        } else if (transitionType == Transition.SLIDE_PREV.ordinal()) {
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        } else {
            overridePendingTransition(R.anim.long_fade_in, R.anim.long_fade_out);
        }
    }

    /**
     * The constants travel in intents as ordinals, so launch and onCreate depend on this
     * declaration order.
     */
    public enum Transition {
        UNDEFINED,
        SLIDE_NEXT,
        SLIDE_PREV,
        FADE_IN
    }
}
