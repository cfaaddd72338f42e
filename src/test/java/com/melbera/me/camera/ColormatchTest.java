/*
 * Tests the colour-match camera screen through Robolectric's camera shadows. The tests add a rear
 * camera to the CameraManager, answer the camera permission request the way the system would, make
 * the preview surface available by hand, and pass one frame through FrameProcessRunnable. The
 * colour name, overlay and bars are then checked against the active palette's ranking. Other tests
 * check ImageUtils.averageColorAt directly, covering rotation mapping, averaging and out-of-range
 * points, and check how ColormatchFragment.chooseOptimalSize picks a preview size. The screen
 * field holds the last opened controller, which the click and icon checks read from, and idle runs
 * the camera's background loopers before the main looper so that results posted back to the main
 * thread are handled.
 */
package com.melbera.me.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.TestStore;
import com.melbera.me.activities.ColormatchActivity;
import com.melbera.me.activities.PaletteActivity;
import com.melbera.me.activities.SwatchActivity;
import com.melbera.me.autumn.R;
import com.melbera.me.display.ImageConversionException;
import com.melbera.me.palette.ColorPalette;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.*;
import static android.hardware.camera2.CameraCharacteristics.*;
import static android.view.Surface.*;
import static com.melbera.me.display.ImageUtils.averageColorAt;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/**
 * The Config annotation installs CameraDeviceShadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ColormatchTest.CameraDeviceShadow.class)
public class ColormatchTest {

    /** The stock shadow posts to a null handler, where the platform uses the caller's looper. */
    @Implements(CameraDeviceImpl.class)
    public static class CameraDeviceShadow extends ShadowCameraDeviceImpl {
        /**
         * When it is given a null handler, this creates a Handler on the calling thread's looper
         * instead, so session callbacks are queued where idle() will run them.
         */
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /**
     * Cast so tests can reach the active palette and the palette list that MyPaletteApp exposes.
     */
    private final MyPaletteApp app = (MyPaletteApp) RuntimeEnvironment.getApplication();
    /**
     * Set by open(); click() and the icon checks read views from whichever colour-match screen was
     * opened last.
     */
    private ActivityController<ColormatchActivity> screen;

    @Before
    public void setUp() {
        TestStore.bind();
        // A fixed active palette gives the frame test a known ranking to compare against.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString("activePaletteResource", "autumn").commit();
    }

    /** A rear camera: previews 1280x720 and 640x480, a flash, these AWB modes. */
    private void addRearCamera(int... awbModes) {
        // Builds the camera's characteristics through the shadow, because the platform offers no
        // public way to create them.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(LENS_FACING, LENS_FACING_BACK);
        s.set(SENSOR_ORIENTATION, 90);
        s.set(FLASH_INFO_AVAILABLE, true);
        // The modes are stored in the order given; the app cycles white balance in its own order
        // no matter which order the camera lists them in.
        s.set(CONTROL_AWB_AVAILABLE_MODES, awbModes);
        StreamConfiguration[] sizes = {new StreamConfiguration(0x22, 1280, 720, false),
                new StreamConfiguration(0x22, 640, 480, false)};
        // The map lists only the two sizes above and no durations; the trailing nulls fill the
        // constructor's other optional arrays.
        s.set(SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                sizes, new StreamConfigurationDuration[0], new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        // The id "0" is the one the camera manager reports, so the app finds this as its only
        // camera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    /** Runs what the main and the camera's background loopers have queued. */
    private static void idle() {
        // Only loopers whose thread is still alive are run, so loopers left by cameras that were
        // closed earlier are skipped.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // The main looper runs last so that callbacks the background work posted back to it are
        // handled in this pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that the system was asked for the camera and answers as it would. */
    private void answer(Activity activity, int result) {
        // Taking the next started intent checks that a permission request was actually made, and
        // removes it before the next activity is read.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION_REQUEST_PERMISSIONS, asked.getAction());
        String[] camera = {CAMERA};
        assertArrayEquals(camera, asked.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The result is delivered the way the platform returns a permission request, with the
        // names and one result per name.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, camera)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        idle();
    }

    /** Opens the colour match screen; its texture view gets a surface as the display would give it. */
    private ColormatchFragment open(Intent intent) {
        assertEquals(ColormatchActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create through resume and makes the activity visible, so the layout and
        // fragment exist before the surface is supplied.
        screen = Robolectric.buildActivity(ColormatchActivity.class, intent).setup();
        idle();
        // The fragment's TextView is the first child of the viewfinder_topmost container.
        TextureView view = (TextureView) ((ViewGroup) screen.get().findViewById(R.id.viewfinder_topmost)).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // No display is attached, so the listener is called directly with the view's size, which
        // is what the app waits for before opening the camera.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        idle();
        // The fragment is looked up by its tag so the test can reach the fields that the app
        // exposes to it.
        return (ColormatchFragment) screen.get().getSupportFragmentManager().findFragmentByTag("ColormatchFragment");
    }

    /** Hands the updater a preview frame as the image reader would. */
    private static void frame(ColormatchFragment f) {
        // The frame uses the image reader's size, so the converted bitmap matches the preview the
        // session set up.
        int w = f.imageReader.getWidth();
        int h = f.imageReader.getHeight();
        int rotation = f.getActivity().getWindowManager().getDefaultDisplay().getRotation();
        // w*h*3/2 is the byte count of a 4:2:0 YUV frame, which is 1,382,400 bytes at 1280x720;
        // the bytes are all zero, and the frame is processed at once instead of on a worker
        // thread.
        new FrameProcessRunnable(f.viewfinderUpdater, new byte[w * h * 3 / 2], w, h, rotation).run();
        idle();
    }

    /**
     * Clicks a screen button, runs the loopers, then checks the toast it raised and the icon
     * resource it now shows.
     */
    private void click(int button, int toast, int icon) {
        ImageButton view = screen.get().findViewById(button);
        view.performClick();
        idle();
        assertEquals(app.getString(toast), getTextOfLatestToast());
        assertEquals(icon, icon(view));
    }

    private static int icon(ImageButton button) {
        // Compares icons by the resource id their drawable was created from, because drawables are
        // not compared by content.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void colourMatchFromPaletteMenuAndFromSwatch() throws Exception {
        addRearCamera(CONTROL_AWB_MODE_DAYLIGHT, CONTROL_AWB_MODE_AUTO, CONTROL_AWB_MODE_INCANDESCENT);
        PaletteActivity palette = Robolectric.buildActivity(PaletteActivity.class).setup().get();
        idle();

        // Palette menu: refused, toast; granted, the screen opens, the camera and session start
        shadowOf(app).denyPermissions(CAMERA);
        // Permission is denied, so the request result brings a toast and no activity is started.
        shadowOf(palette).clickMenuItem(R.id.find_best_match);
        answer(palette, PERMISSION_DENIED);
        assertEquals(app.getString(R.string.request_permission), getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(palette).clickMenuItem(R.id.find_best_match);
        // Granting first means later permission checks in the app also see the camera as allowed.
        shadowOf(app).grantPermissions(CAMERA);
        answer(palette, PERMISSION_GRANTED);
        ColormatchFragment f = open(shadowOf(app).getNextStartedActivity());
        // A capture session exists only if the camera opened and the surface was accepted.
        assertNotNull(f.captureSession);

        // A frame: RenderScript gives a black bitmap, matched against the active palette
        frame(f);
        // The expected ranking is computed from the same palette, so the check follows whatever
        // order the palette's rank gives.
        ColorPalette.Ranking ranking = app.getActivePalette().rank(Color.BLACK);
        ColorPalette.Swatch best = ranking.getBest().getSwatch();
        assertEquals(best.getDisplayName(), f.colorNameView.getText().toString());
        // The overlay's colour and match are private fields, read by reflection.
        assertEquals((Integer) Color.BLACK, ReflectionHelpers.getField(f.overlayView, "overlayColor"));
        assertEquals(best, ReflectionHelpers.<ColorPalette.ColorMatch>getField(f.overlayView, "match").getSwatch());
        ColorPalette.Ranking bars = ReflectionHelpers.getField(f.bottomPaletteView, "ranking");
        // The bottom bars hold a ranking with as many entries as the palette's ranking for black.
        assertEquals(ranking.count(), bars.count());

        // Tapping the crosshair opens the swatch screen for the colour shown
        f.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Touching the overlay starts SwatchActivity with the best match serialised as JSON under
        // the Swatch class name.
        Intent swatchIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(SwatchActivity.class.getName(), swatchIntent.getComponent().getClassName());
        assertEquals(ColorPalette.SwatchJson.toJson(best), swatchIntent.getStringExtra(ColorPalette.Swatch.class.getName()));

        // Lock, flash and white balance (cycled in the app's order, not the camera's)
        click(R.id.colormatch_lock_toggle, R.string.locked_color_toast, R.drawable.locked_button_shape);
        // A second tap unlocks, so the lock toggles between two states.
        click(R.id.colormatch_lock_toggle, R.string.unlocked_color_toast, R.drawable.unlocked_button_shape);
        click(R.id.toggle_flash_button, R.string.flash_state_on_toast, R.drawable.flash_on_icon);
        // Flash also toggles between on and off.
        click(R.id.toggle_flash_button, R.string.flash_state_off_toast, R.drawable.flash_off_icon);
        // The camera lists daylight, auto, incandescent, yet taps go incandescent, daylight, auto
        // and then back to incandescent, so the cycle wraps after three.
        click(R.id.toggle_awb_mode_button, R.string.awb_incandescent_toast, R.drawable.ic_wb_incandescent_black_icon);
        click(R.id.toggle_awb_mode_button, R.string.awb_daylight_toast, R.drawable.ic_wb_sunny_black_icon);
        click(R.id.toggle_awb_mode_button, R.string.awb_auto_toast, R.drawable.ic_wb_auto_black_icon);
        click(R.id.toggle_awb_mode_button, R.string.awb_incandescent_toast, R.drawable.ic_wb_incandescent_black_icon);

        // Back closes
        screen.get().findViewById(R.id.go_back).performClick();
        // Back finishes the activity, and the controller is then taken through destroy so the next
        // open starts fresh.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        // A swatch's camera button: granted, the screen opens locked on that swatch
        shadowOf(app).denyPermissions(CAMERA);
        // Third swatch of the active palette; the colour-match screen opened from it must stay
        // locked on it.
        ColorPalette.Swatch swatch = app.getActivePalette().getSwatches().get(2);
        SwatchActivity.launch(palette, swatch, SwatchActivity.Transition.FADE_IN);
        SwatchActivity swatchScreen = TestStore.open(shadowOf(app).getNextStartedActivity());
        swatchScreen.findViewById(R.id.colormatch_button).performClick();
        // As in the menu case, permission is granted before the result arrives, after the swatch
        // button asked while it was denied.
        shadowOf(app).grantPermissions(CAMERA);
        answer(swatchScreen, PERMISSION_GRANTED);
        f = open(shadowOf(app).getNextStartedActivity());
        // Opening from a swatch starts with the colour locked.
        assertEquals(R.drawable.locked_button_shape, icon(screen.get().findViewById(R.id.colormatch_lock_toggle)));
        frame(f);
        // The all-black frame would match the palette's best swatch for black; the locked swatch's
        // name shows instead.
        assertEquals(swatch.getDisplayName(), f.colorNameView.getText().toString());
        // White balance was kept from the last visit
        assertEquals(R.drawable.ic_wb_incandescent_black_icon, icon(screen.get().findViewById(R.id.toggle_awb_mode_button)));
        // The next tap continues from the kept incandescent mode to daylight, following the same
        // cycle.
        click(R.id.toggle_awb_mode_button, R.string.awb_daylight_toast, R.drawable.ic_wb_sunny_black_icon);
    }

    @Test
    public void noRearCameraShowsTheErrorAndAutoOnlyWhiteBalanceIsLeftAlone() throws Exception {
        // No camera has been added yet, so the screen opens with a dialog instead of a camera.
        ColormatchFragment f = open(new Intent(app, ColormatchActivity.class));
        assertEquals(app.getString(R.string.camera_in_use_error), ShadowDialog.getLatestDialog()
                .<TextView>findViewById(android.R.id.message).getText().toString());
        // No camera device is held after the error.
        assertNull(f.cameraDevice);
        // Destroyed before the camera is added, so the second open builds a new screen.
        screen.pause().stop().destroy();

        addRearCamera(CONTROL_AWB_MODE_AUTO);
        f = open(new Intent(app, ColormatchActivity.class));
        assertNotNull(f.captureSession);
        ImageButton awb = screen.get().findViewById(R.id.toggle_awb_mode_button);
        // With only auto available, tapping white balance changes nothing and shows no toast; the
        // count before and after must be equal.
        int shown = ShadowToast.shownToastCount();
        awb.performClick();
        idle();
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void averageColorAtMapsEachRotationAndAveragesTheSquare() throws Exception {
        // A 4x2 frame in sensor orientation: red grows with x, green with y
        int[] pixels = new int[8];
        // Pixel i lies at x = i % 4 and y = i / 4, so red is 10, 50, 90 or 130 across a row, green
        // is 10 or 110 down a column, and blue is always 7.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(10 + 40 * (i % 4), 10 + 100 * (i / 4), 7);
        }
        Bitmap frame = Bitmap.createBitmap(pixels, 4, 2, Bitmap.Config.ARGB_8888);
        // One pixel per rotation; portrait views 20x40, landscape 40x20
        assertEquals(pixels[3], averageColorAt(ROTATION_0, frame, 20, 40, 15, 30, 1));
        assertEquals(pixels[7], averageColorAt(ROTATION_90, frame, 40, 20, 30, 15, 1));
        assertEquals(pixels[5], averageColorAt(ROTATION_180, frame, 20, 40, 15, 30, 1));
        assertEquals(pixels[1], averageColorAt(ROTATION_270, frame, 40, 20, 25, 15, 1));
        // A 2x2 square around (1,1); a 3x3 one around (3,1) cut to the frame
        assertEquals(Color.rgb(30, 60, 7), averageColorAt(ROTATION_180, frame, 20, 40, 15, 30, 2));
        // The 3x3 square around (3,1) is cut to x 2 to 3 and y 0 to 1, so red averages 90 and 130
        // to 110 and green is again 60.
        assertEquals(Color.rgb(110, 60, 7), averageColorAt(ROTATION_90, frame, 40, 20, 30, 15, 3));
        // A point off the frame (x 40 of 40), and a view with no width, are conversion errors
        for (int width : new int[]{40, 0}) {
            try {
                // With width 40 the point x 40 lies just past the view, and with width 0 no point
                // fits; either way a conversion error is thrown.
                averageColorAt(ROTATION_90, frame, width, 20, 40, 0, 1);
                fail();
            } catch (ImageConversionException expected) {
                // the frame is skipped
            }
        }
    }

    @Test
    public void chooseOptimalSizePrefersTheRatioThenTheSize() {
        // 1920x1080 asks for 16:9 at least 960x540: the smallest big enough match, else the
        // largest smaller match, else the smallest big enough size, else the largest of the rest
        assertEquals("1280x720", optimal(1920, 1080, 1280, 720, 640, 360, 1600, 1200));
        // 854x480 is accepted as 16:9 although 854/480 is not exact, and it is the larger of the
        // two small matches; the ratio check therefore allows a small difference.
        assertEquals("854x480", optimal(640, 360, 854, 480, 1600, 1200));
        // No size is 16:9, so the smallest size that reaches 960x540 wins over the larger
        // 1600x1200.
        assertEquals("1280x1024", optimal(1600, 1200, 1280, 1024, 640, 480));
        // 640x480 neither matches nor reaches 960x540, so it is taken as the largest of the rest.
        assertEquals("640x480", optimal(320, 240, 640, 480));
        try {
            // With no sizes, chooseOptimalSize throws instead of returning a size.
            optimal();
            fail();
        } catch (RuntimeException expected) {
            // shown as a camera error
        }
    }

    /**
     * Pairs the arguments into Sizes as width then height and asks a new, unattached fragment for
     * its choice at 1920x1080.
     */
    private static String optimal(int... wh) {
        Size[] sizes = new Size[wh.length / 2];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = new Size(wh[2 * i], wh[2 * i + 1]);
        }
        return new ColormatchFragment().chooseOptimalSize(sizes, 1920, 1080).toString();
    }
}
