package com.melbera.me.display;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Size;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * Small UI helpers shared by the activities, fragments and views.
 */
public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Shows a toast on the activity's UI thread, so it may be called from any thread.
     */
    public static void showToast(final Activity activity, final String message, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }

    /**
     * @return the size of the activity's display in dp
     */
    public static Size getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new Size(Math.round(metrics.widthPixels / metrics.density),
                Math.round(metrics.heightPixels / metrics.density));
    }

    /**
     * Sets the button's image, tinted with the colour resource tintColorRes unless it is 0.
     */
    public static void setButtonTintRes(Context context, ImageButton button, int drawableRes, int tintColorRes) {
        button.setImageResource(drawableRes);
        if (tintColorRes != 0) {
            button.setColorFilter(ContextCompat.getColor(context, tintColorRes));
        } else {
            button.clearColorFilter();
        }
    }
}
