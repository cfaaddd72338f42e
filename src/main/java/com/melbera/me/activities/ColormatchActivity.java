/*
 * Hosts the camera colour-match screen and provides a helper that opens it once the camera
 * permission is granted. applyScreenOrientation locks the screen to its current orientation before
 * the layout is set, and onCreate shows a single ColormatchFragment, found again by its tag or
 * newly created. CameraPermissionHelper either launches the activity at once or keeps the swatch
 * in pendingSwatch until the permission answer comes back through onRequestPermissionsResult.
 */
package com.melbera.me.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.widget.Toast;

import com.melbera.me.autumn.R;
import com.melbera.me.camera.ColormatchFragment;
import com.melbera.me.display.UiUtils;
import com.melbera.me.palette.ColorPalette;

public class ColormatchActivity extends AppCompatActivity {

    /**
     * Locks the screen to the orientation it currently has.
     */
    private void applyScreenOrientation() {
        // Used as the fallback: if the configuration is neither portrait nor landscape, neither
        // case matches and the current request is applied again unchanged.
        int orientation = getRequestedOrientation();
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int config = getResources().getConfiguration().orientation;

        switch (config) {

            case Configuration.ORIENTATION_PORTRAIT:
                // In portrait, ROTATION_0 and ROTATION_270 map to normal portrait and any other
                // rotation maps to reverse portrait, so the lock keeps the side the user is
                // holding up.
                orientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                // In landscape, ROTATION_0 and ROTATION_90 give normal landscape and the rest give
                // reverse landscape; for example ROTATION_270 in landscape gives
                // REVERSE_LANDSCAPE.
                orientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }

        // Screens with a height below 500 in landscape are forced to portrait
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            if (UiUtils.getScreenSize(this).getHeight() < 500) {
                // Example: REVERSE_LANDSCAPE with a reported height of 480 becomes PORTRAIT, so
                // the landscape choice made above is dropped.
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }

        setRequestedOrientation(orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keep the screen from rotating while this activity is shown
        applyScreenOrientation();

        setContentView(R.layout.colormatch_frame);

        // After a recreation the fragment manager may still hold the earlier fragment under this
        // tag, and reusing it keeps its state instead of stacking a second copy.
        ColormatchFragment fragment = (ColormatchFragment) getSupportFragmentManager().findFragmentByTag(ColormatchFragment.class.getSimpleName());

        if (fragment == null) {
            fragment = ColormatchFragment.newInstance();
        }

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses the same tag as the lookup above, so the next onCreate can find this fragment
        // again.
        transaction.replace(R.id.colormatch_container, fragment, ColormatchFragment.class.getSimpleName());
        transaction.commit();

        overridePendingTransition(R.anim.long_fade_in, R.anim.long_fade_out);
    }

    /**
     * Opens ColormatchActivity for a swatch and asks for the camera permission first when it is
     * not granted. The swatch is held in pendingSwatch while the request is open.
     */
    public static class CameraPermissionHelper {

        /**
         * Supplies both the context for the intent and the target of the permission request; when
         * it is null, launchSwatch and onRequestPermissionsResult do nothing.
         */
        private android.support.v4.app.Fragment fragment;
        /**
         * Only the latest swatch is kept: a second denied-permission request before the answer
         * overwrites the first.
         */
        private ColorPalette.Swatch pendingSwatch;

        public CameraPermissionHelper(android.support.v4.app.Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * A null swatch still opens the activity, just without the JSON swatch extra.
         */
        private void launchSwatch(ColorPalette.Swatch swatch) {

            if (fragment != null) {

                Intent intent = new Intent(fragment.getActivity(), ColormatchActivity.class);

               if (swatch != null) {
                    intent.putExtra(ColorPalette.Swatch.class.getName(), ColorPalette.SwatchJson.toJson(swatch));
                }

                // NO_HISTORY keeps the colour-match screen out of the back stack once the user
                // leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                android.support.v4.content.ContextCompat.startActivity(fragment.getActivity(), intent, null);
            }
        }

        public void requestCameraPermission(ColorPalette.Swatch swatch) {

            if (android.support.v4.content.ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                pendingSwatch = swatch;

                // Request code 1 is the value that onRequestPermissionsResult matches, so the two
                // must stay in step.
                fragment.requestPermissions(
                        new String[]{ Manifest.permission.CAMERA },
                        1);

            } else {
                launchSwatch(swatch);
            }
        }

        /**
         * Returns true whenever fragment is set, even for other request codes, and false only when
         * fragment is null. A grant needs exactly one result entry equal to PERMISSION_GRANTED, so
         * an empty array from a cancelled request shows the toast.
         */
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            if (fragment != null) {

                if (requestCode == 1) {

                    // If request is cancelled, the result arrays are empty
                    if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        launchSwatch(pendingSwatch);
                    } else {
                        // no permission
                        UiUtils.showToast(fragment.getActivity(), fragment.getString(R.string.request_permission), Toast.LENGTH_LONG);
                    }
                }

                return true;
            }

            return false;
        }
    }

}
