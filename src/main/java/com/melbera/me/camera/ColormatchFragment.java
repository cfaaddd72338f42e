/*
 * Runs a back-camera viewfinder with the camera2 API inside a retained fragment, streams frames to
 * a background color updater, and lets the user toggle flash, white balance and a color lock. On
 * resume it waits for cameraOpenCloseLock, starts a background handler thread and inserts a new
 * CameraTextureView whose surface listener is a CameraSurfaceListener. openCamera runs
 * setUpCameraOutputs (preview size, ImageReader, updater, mode lists), then configureTransform,
 * then asks CameraManager for the device, with results delivered to stateCallback.
 * createCameraPreviewSession builds a preview request and a still request and creates the session.
 * applyModes writes the shared flash and white-balance indices into whichever request builder is
 * about to be sent. On pause the camera is closed and the white-balance index is saved to the
 * activity's preferences.
 */
package com.melbera.me.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.RenderScript;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.autumn.R;
import com.melbera.me.display.ImageUtils;
import com.melbera.me.display.MessageDialogFragment;
import com.melbera.me.display.UiUtils;
import com.melbera.me.palette.ColorPalette.Ranking;
import com.melbera.me.palette.ColorPalette.Swatch;
import com.melbera.me.palette.ColorPalette.SwatchJson;
import com.melbera.me.views.CameraTextureView;
import com.melbera.me.views.SwatchBarView;
import com.melbera.me.views.ViewfinderOverlayView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("SynchronizeOnNonFinalField")
@SuppressLint("NewApi")
public class ColormatchFragment extends Fragment implements View.OnClickListener {
    /**
     * Finds the viewfinder views, hooks up their listeners and adds the bottom palette panel.
     */
    @Override
    public void onViewCreated(View viewFragment, Bundle savedInstanceState) {

        // The application object is used later for exception logging, event tracking, opening help
        // and reading the active palette.
        app = (MyPaletteApp) getActivity().getApplication();
        // The retained fragment keeps one context across views; the updater holds the first.
        if (renderScript == null) renderScript = RenderScript.create(getActivity());

        // topmostLayout later hosts each newly created texture view at child index 0, beneath
        // these views.
        topmostLayout = viewFragment.findViewById(R.id.viewfinder_topmost);
        viewfinderFrame = viewFragment.findViewById(R.id.viewfinder_frame);
        outerView = viewFragment.findViewById(R.id.viewfinder_outer_view);
        overlayView = viewFragment.findViewById(R.id.viewfinder_overlay_view);
        // The overlay gets both a click listener (this fragment) and a SwatchTouchListener that is
        // handed the fragment, so touch handling can reach its fields.
        overlayView.setClickable(true);
        overlayView.setOnClickListener(this);
        overlayView.setOnTouchListener(new SwatchTouchListener(this));

        flashButton = viewFragment.findViewById(R.id.toggle_flash_button);
        flashButton.setOnClickListener(this);
        lockButton = viewFragment.findViewById(R.id.colormatch_lock_toggle);
        lockButton.setOnClickListener(this);
        awbButton = viewFragment.findViewById(R.id.toggle_awb_mode_button);
        awbButton.setOnClickListener(this);

        backButton = viewFragment.findViewById(R.id.go_back);
        UiUtils.setButtonTintRes(getActivity(), backButton, R.drawable.ic_close_icon, 0);
        backButton.setOnClickListener(this);

        paletteNameView = viewFragment.findViewById(R.id.colormatch_palette_name);
        // The palette name is read once per view creation; nothing in this method refreshes it
        // later.
        paletteNameView.setText(app.getActivePalette().getName());
        colorNameView = viewFragment.findViewById(R.id.colormatch_color_name);

        helpButton = viewFragment.findViewById(R.id.launch_help);
        UiUtils.setButtonTintRes(getActivity(), helpButton, R.drawable.ic_help_24dp, 0);
        helpButton.setOnClickListener(this);

        // Palette panel along the bottom edge of the viewfinder.
        bottomPaletteView = new SwatchBarView(getActivity());
        // The programmatically created bar gets a resource id so it can be found by id like the
        // inflated views.
        bottomPaletteView.setId(R.id.bottom_palette_view);
        // Full width, with a fixed height taken from a dimension resource so the panel size
        // follows the resource qualifiers.
        FrameLayout.LayoutParams bottomPaletteParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.viewfinder_bottom_palette_panel_height));
        // Bottom gravity pins the panel to the lower edge of the frame, on top of the camera
        // preview drawn beneath it.
        bottomPaletteParams.gravity = Gravity.BOTTOM;
        viewfinderFrame.addView(bottomPaletteView, bottomPaletteParams);
    }

    /**
     * Given {@code outputSizes} supported by a camera, prefers sizes whose aspect ratio matches the
     * requested one and which are at least half the requested width and height. Among the big enough
     * sizes the smallest is chosen, otherwise the largest of the smaller ones.
     *
     * @param outputSizes The sizes supported by the camera
     * @param width   Requested width
     * @param height  Requested height
     *
     * @return The chosen {@code Size}
     */
    public Size chooseOptimalSize(Size[] outputSizes, int width, int height) {

        // Sort the sizes by aspect ratio match and by being at least half the requested size
        List<Size> bigEnoughMatch = new ArrayList<>();
        List<Size> smallerMatch = new ArrayList<>();
        List<Size> bigEnoughNoMatch = new ArrayList<>();
        List<Size> smallerNoMatch = new ArrayList<>();
        // The size threshold is half of each requested dimension; for a 1920x1080 request an
        // option needs width at least 960 and height at least 540.
        int w = (int) ((float) width * 0.5f);
        int h = (int) ((float) height * 0.5f);
        for (Size option : outputSizes) {
            // Aspect is compared as height over width within 0.1. For a 1920x1080 request
            // (0.5625), 1280x720 matches exactly, while 1440x1080 (0.75, off by 0.1875) does not.
            if (Math.abs((float) option.getHeight() / option.getWidth() - (float) height / width) < 0.1) {// The option matches approximately the aspect ratio
                if (option.getWidth() >= w && option.getHeight() >= h) {
                    // The option matches the aspect ratio and is big enough
                    bigEnoughMatch.add(option);
                } else {
                    // The option matches the aspect ratio but is not big enough
                    smallerMatch.add(option);
                }
            } else { // The option doesn't match the aspect ratio
                if (option.getWidth() >= w && option.getHeight() >= h) {
                    // The option is big enough
                    bigEnoughNoMatch.add(option);
                } else {
                    // The option is not big enough, use it as last resort
                    smallerNoMatch.add(option);
                }
            }
        }

        // Pick the smallest big enough size, or else the largest smaller one
        if (bigEnoughMatch.size() > 0) {
            // The buckets are tried in fixed priority. With 1280x720 and 1920x1080 both in the
            // matching, big-enough list, the smaller area, 1280x720, is returned.
            return Collections.min(bigEnoughMatch, new AreaComparator());
        } else if (smallerMatch.size() > 0) {
            return Collections.max(smallerMatch, new AreaComparator());
        } else if (bigEnoughNoMatch.size() > 0) {
            return Collections.min(bigEnoughNoMatch, new AreaComparator());
        } else if (smallerNoMatch.size() > 0) {
            return Collections.max(smallerNoMatch, new AreaComparator());
        } else {
            // Reached only when outputSizes is empty, since every option lands in one of the four
            // lists.
            throw new RuntimeException("Couldn't find any suitable preview size.");
        }
    }

    /**
     * Closes the current {@link CameraDevice}.
     */
    private void closeCamera() {
        Log.i("ColormatchFragment", "closeCamera");
        // Teardown order: stop the repeating request, abort queued captures, stop the updater
        // thread, then close the session. A failure in any early step is logged, and the finally
        // block still closes the session.
        try {
            if (captureSession != null) {
                try {
                    captureSession.stopRepeating();
                    captureSession.abortCaptures();
                    if (viewfinderUpdater != null) {
                        viewfinderUpdater.stopUpdater();
                    }
                }
                catch (Throwable ex) {
                    app.logException(ex, false);
                    ex.printStackTrace();
                }
                finally {
                    // close() sits in finally so the session is released even when stopRepeating
                    // or abortCaptures throws. If close() itself throws, the outer catch logs it.
                    captureSession.close();
                }
            }
        }
        catch (Throwable ex) {
            app.logException(ex, false);
            ex.printStackTrace();
            Log.e("ColormatchFragment", "Exception in cameraClose");
        }
        finally {
            // This runs from the outer finally, so the device is handed to CameraCloseRunnable
            // even when session cleanup failed.
            if (cameraDevice != null) {
                // The device itself is closed on a separate thread.
                new Thread(new CameraCloseRunnable(this)).start();
            }
        }
    }

    /**
     * Initiate a single capture that also feeds the image reader.
     */
    final void captureStillPicture() throws CameraAccessException {
        // The session is created asynchronously by CaptureSessionCallback, so until it arrives
        // this call does nothing.
        if (captureSession != null) {
            // Modes are applied to the reused builder just before build(), so the capture carries
            // the current flash and white-balance choice.
            applyModes(stillRequestBuilder);
            CaptureRequest captureRequest = stillRequestBuilder.build();
            // Because the still builder also targets the ImageReader surface, this single capture
            // delivers a frame to ImageAvailableHandler as well as to the preview.
            captureSession.capture(captureRequest, captureCallback, backgroundHandler);
        }
    }

    /**
     * Applies the current modes and starts repeating the viewfinder capture request.
     */
    final void startRepeatingPreview() throws CameraAccessException {
        // Same null guard as for stills. The builder is kept between calls, so applyModes
        // overwrites the earlier mode keys rather than starting from a fresh template.
        if (captureSession != null) {
            applyModes(previewRequestBuilder);
            CaptureRequest previewRequest = previewRequestBuilder.build();
            // The repeating request targets only the preview surface, so repeated frames never
            // reach the ImageReader; only still captures do.
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
        }
    }

    /**
     * Creates a new {@link android.hardware.camera2.CameraCaptureSession} for camera preview.
     */
    final void createCameraPreviewSession() {
        Log.i("ColormatchFragment", "createCameraPreviewSession");
        try {
            // This assumes the texture view's SurfaceTexture already exists. textureView,
            // previewSize and imageReader must all be set by setUpCameraOutputs before this runs.
            SurfaceTexture texture = textureView.getSurfaceTexture();

            // We configure the size of default buffer to be the size of camera preview we want
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            // This is the output Surface we need to start preview.
            Surface surface = new Surface(texture);

            // This is for our previewCapture
            Surface imageReceiverSurface = imageReader.getSurface();

            // We set up a CaptureRequest.Builder with the output Surface.
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The preview builder gets only the on-screen surface.
            previewRequestBuilder.addTarget(surface);

            // The still request also uses the preview template and targets both surfaces, so each
            // still capture updates the screen and feeds the reader at the same resolution.
            stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            stillRequestBuilder.addTarget(surface);
            // camera2 requires every surface a request targets to be in the session's output list,
            // which is why both surfaces are passed below. With a null handler, session callbacks
            // use the calling thread's looper.
            stillRequestBuilder.addTarget(imageReceiverSurface);

            // Here, we create a CameraCaptureSession for camera preview.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReceiverSurface),
                new CaptureSessionCallback(this), null
            );
        }
        catch (CameraAccessException ex) {
            // Failing to build requests or the session is reported as a camera-preview error
            // dialog instead of propagating.
            app.logException(ex, true);
            ex.printStackTrace();
            MessageDialogFragment.newInstance(getString(R.string.no_camera_preview)).show(getChildFragmentManager(), "dialog");
        }
    }

    /**
     * Each call discards the old view and adds a fresh one, so a resumed fragment always gets a
     * new SurfaceTexture and a new listener callback.
     */
    private void recreateTextureView() {
        if (textureView != null) {
            topmostLayout.removeView(textureView);
        }
        textureView = new CameraTextureView(getActivity());
        textureView.setLayoutParams(
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
            )
        );
        // Index 0 places the preview beneath the overlay, buttons and palette bar in the same
        // layout.
        topmostLayout.addView(textureView, 0); // insert below the other views
        textureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    /**
     * Starts a background thread and its {@link Handler}.
     */
    private void startBackgroundThread() {
        Log.i("ColormatchFragment", "startBackgroundThread");
        // The camera open callbacks, capture callbacks and ImageReader listener are all posted to
        // this thread's handler, so it must exist before openCamera or setUpCameraOutputs run.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    final void stopBackgroundThread() {
        Log.i("ColormatchFragment", "stopBackgroundThread");
        // quitSafely lets already queued messages finish; join then blocks the caller until the
        // thread exits.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        }
        catch (InterruptedException ex) {
            app.logException(ex, false);
            ex.printStackTrace();
        }
        finally {
            // The fields are cleared in finally as well, so an interrupted join still leaves the
            // fragment without a handler reference.
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     * Owns a separate handler thread that turns camera frames into FrameProcessRunnable jobs, and
     * holds the color-lock state. processing acts as a one-frame gate that startUpdater arms and
     * processImage clears.
     */
    class ViewfinderUpdater {
        final ColormatchFragment fragment = ColormatchFragment.this;
        private HandlerThread updaterThread;
        private Handler updaterHandler;

        /**
         * Pixel size of the sampling hotspot, read from a dimension resource when the updater is
         * built.
         */
        int hotspotSize;

        /**
         * Latest ranking of palette matches; while unlocked its best swatch is the current color.
         * It is read here but assigned elsewhere.
         */
        Ranking lockedColorSource;

        /**
         * A non-null lockedColorName makes the updater start in the LOCKED state. This constructor
         * sets the updater's own renderScript field, not the fragment's.
         */
        protected ViewfinderUpdater(RenderScript rs, Swatch lockedColorName) {
            renderScript = rs;
            hotspotSize = getResources().getDimensionPixelSize(R.dimen.viewfinder_hotspot_size);
            this.lockedColorName = lockedColorName;
        }

        /**
         * Unlocked: the best swatch of the latest ranking, or null before any ranking exists.
         * Locked: the swatch frozen at lock time.
         */
        public Swatch getCurrentColorName() {
            if (getLockState() == ColormatchFragment.LockState.UNLOCKED) {
                return lockedColorSource == null ? null : lockedColorSource.getBest().getSwatch();
            }
            else {
                return lockedColorName;
            }
        }

        RenderScript renderScript;

        Swatch lockedColorName;

        int frameColor;

        // Whether the updater accepts a new frame; cleared when a frame is handed to the processor.
        @SuppressWarnings("all")
        boolean processing = false;
        /**
         * -1 means no update has been recorded yet, which shouldUpdate treats as always due.
         */
        long lastUpdateTime = -1;

        /**
         * Process the latest image frame and kick off the background processor.
         * @param image the camera frame; it is closed afterwards
         */
        public void processImage(Image image) {
            // A detached fragment has no window service for the rotation lookup. The frame is
            // still closed so the reader's single image slot is freed.
            Activity activity = getActivity();
            if (activity == null) {
                image.close();
                return;
            }
            try {
                // Synchronizing on the updater makes this wait for any running startUpdater or
                // stopUpdater, so a job is never posted to a handler being torn down.
                synchronized(this) {
                    processing = false;
                    if (updaterThread != null) {
                        int width = image.getCropRect().width();
                        int height = image.getCropRect().height();
                        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                        // The pixels are copied to an NV21 byte array because the Image is closed
                        // in finally, before the posted job runs.
                        byte[] imageData = ImageUtils.imageToByteArray(image, ImageUtils.COLOR_FORMAT_NV21);
                        // Kick off the processor
                        updaterHandler.post(new FrameProcessRunnable(this, imageData, width, height, rotation));
                    }
                }
            }
            catch (Throwable ex) {
                app.logException(ex, true);
                ex.printStackTrace();
            }
            finally {
                // Closing every frame, on success, early detach or failure, is what lets a reader
                // with maxImages 1 deliver the next one.
                image.close();
            }
        }

        /**
         * Lock state is derived only from whether a locked swatch is held; there is no separate
         * flag.
         */
        public LockState getLockState() {
            return lockedColorName == null ? LockState.UNLOCKED : LockState.LOCKED;
        }

        /**
         * True only when a frame was armed and more than 100 ms have passed since lastUpdateTime.
         * Last update at 1000 ms: false at 1050, true at 1101.
         */
        public boolean shouldUpdate() {
            return processing && (lastUpdateTime == -1 || System.currentTimeMillis() - lastUpdateTime > 100);
        }

        public void startUpdater() {
            synchronized(this) {
                Log.i("ColormatchFragment", "startUpdaterThread");
                // The thread is created only once, so repeated calls just re-arm processing.
                if (updaterThread == null) {
                    updaterThread = new HandlerThread("ViewfinderUpdaterThread");
                    updaterThread.start();
                    updaterHandler = new Handler(updaterThread.getLooper());
                }
                processing = true;
            }
        }

        public void stopUpdater() {
            synchronized (this) {
                Log.i("ColormatchFragment", "stopUpdaterThread");
                if (updaterThread != null) {
                    processing = false;
                    // quitSafely plus join while holding the updater's monitor means processImage
                    // blocks until the thread has fully exited.
                    updaterThread.quitSafely();
                    try {
                        updaterThread.join();
                        updaterThread = null;
                        updaterHandler = null;
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } finally {
                        updaterThread = null;
                        updaterHandler = null;
                    }
                }
            }
        }

        public ColormatchFragment.LockState refreshLockedColor() {
            // Acts as a toggle. Unlocked with a ranking: lock onto its best swatch. Already
            // locked, or unlocked with no ranking yet: the result is null, so it ends up unlocked.
            lockedColorName = lockedColorName == null && lockedColorSource != null ? lockedColorSource.getBest().getSwatch() : null;
            return getLockState();

        }
    }

    /**
     * Callback for state changes of the {@link CameraDevice}.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDeviceCallback(this);

    // Semaphore that onResume waits on before the camera is opened again.
    Semaphore cameraOpenCloseLock = new Semaphore(1);

    /**
     * Must be called with a live background thread, because both the open callback and the reader
     * listener are bound to backgroundHandler.
     */
    final void openCamera(int width, int height) {
        Log.i("ColormatchFragment", "openCamera");
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            setUpCameraOutputs(width, height);
            // setUpCameraOutputs has already shown the dialog when no camera could be used.
            if (cameraId == null) return;
            // configureTransform needs previewSize, which setUpCameraOutputs has just chosen.
            configureTransform(width, height);
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            // Try to get the camera a few times before giving up.
            long startTime = System.currentTimeMillis();
            while (true) {
                try {
                    // openCamera returns at once; the opened device or an error arrives later
                    // through stateCallback on backgroundHandler.
                    manager.openCamera(cameraId, stateCallback, backgroundHandler);
                    break;
                }
                catch (CameraAccessException ex) {
                    // Retries every 500 ms for up to 10 s, which is about twenty attempts, then
                    // shows the camera-in-use dialog. This sleeps on the calling thread.
                    if (System.currentTimeMillis() - startTime > 10000) {
                        app.logError("Giving up waiting for camera device.", true);
                        MessageDialogFragment.newInstance(getString(R.string.camera_in_use_error)).show(getChildFragmentManager(), "dialog");
                        return;
                    }
                    Log.i("ColormatchFragment", "Camera device is locked. Waiting...");
                    Thread.sleep(500);
                }
            }
            // Runs after readCharacteristics has set the mode indices, so the icons match the
            // modes that will be sent.
            updateButtonIcons();
        }
        catch (InterruptedException ex) {
            // An interrupted sleep is rethrown unchecked instead of being swallowed.
            throw new RuntimeException("Interrupted while trying to lock camera opening.", ex);
        }
        catch (SecurityException ex) {
            // CameraManager throws SecurityException when camera permission is missing, which is
            // shown as a permissions dialog.
            app.logException(ex, true);
            MessageDialogFragment.newInstance(getString(R.string.no_camera_permissions)).show(getChildFragmentManager(), "dialog");
        }
    }

    /**
     * Every non-front camera with a stream map is fully set up in turn. Each pass overwrites
     * previewSize, imageReader, sensorOrientation and cameraId, so the last qualifying camera in
     * the list wins.
     */
    private void setUpCameraOutputs(int width, int height) {
        Activity activity = getActivity();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {

            for (String cameraIdentifier : manager.getCameraIdList()) {
                CameraCharacteristics characteristics
                    = manager.getCameraCharacteristics(cameraIdentifier);

                // Skip front-facing cameras.
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no facing value is not skipped.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }

                StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                // Find out if we need to swap dimension to get the preview size relative to sensor
                // coordinate.
                int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                // Unboxing a missing orientation would throw NullPointerException, which the catch
                // below turns into the camera-error dialog.
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                boolean swappedDimensions = false;
                // Swap when display and sensor are a quarter turn apart. For example, a portrait
                // display (ROTATION_0) with a sensor at 90 turns a 1080x1920 view into a 1920x1080
                // request in sensor coordinates.
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        if (sensorOrientation == 90 || sensorOrientation == 270) {
                            swappedDimensions = true;
                        }
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        if (sensorOrientation == 0 || sensorOrientation == 180) {
                            swappedDimensions = true;
                        }
                        break;
                    default:
                        Log.e("ColormatchFragment", "Display rotation is invalid: " + displayRotation);
                }

                int rotatedWidth = width;
                int rotatedHeight = height;
                if (swappedDimensions) {
                    rotatedWidth = height;
                    rotatedHeight = width;
                }

                // Sizes are taken for SurfaceTexture output, and the same size is reused for the
                // ImageReader below.
                previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), rotatedWidth, rotatedHeight);
                // Link the aspect ratio of the TextureView to that of the preview size.
                if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the view uses the sensor-oriented width to height; in portrait
                    // the two are swapped so the view keeps the preview's shape.
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                }
                else {
                    textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                }

                // Created once per retained fragment. If the launching intent carries a swatch as
                // JSON, the updater starts locked on it.
                if (viewfinderUpdater == null) {
                    Swatch swatch =
                        SwatchJson.fromJson(getActivity().getIntent().getStringExtra(Swatch.class.getName()));
                    viewfinderUpdater = new ViewfinderUpdater(renderScript, swatch);
                }
                // maxImages 1 ties reader throughput to processImage closing each frame. A reader
                // made for an earlier camera of the loop is closed first.
                if (imageReader != null) imageReader.close();
                imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, /*maxImages*/ 1);
                // Frames are delivered on the background thread, not on the updater thread.
                imageReader.setOnImageAvailableListener(new ImageAvailableHandler(this), backgroundHandler);

                // Arms the one-frame gate and makes sure the updater thread exists before any
                // frame can arrive.
                viewfinderUpdater.startUpdater();

                readCharacteristics(characteristics);

                // cameraId is assigned last, so a camera that throws partway through set-up is not
                // recorded by this pass.
                this.cameraId = cameraIdentifier;

            }
        }
        catch (CameraAccessException | NullPointerException ex) {
            app.logException(ex, true);
            MessageDialogFragment.newInstance(getString(R.string.camera_error)).show(getChildFragmentManager(), "dialog");
        }
        catch (Throwable ex) {
            app.logException(ex, true);
            MessageDialogFragment.newInstance(getString(R.string.camera_error)).show(getChildFragmentManager(), "dialog");
        }
        // Runs after the catches as well, so a failed set-up can show both the camera-error dialog
        // and this one.
        if (this.cameraId == null) {
            app.logError("Failed to initialize camera", true);
            MessageDialogFragment.newInstance(getString(R.string.camera_in_use_error)).show(getChildFragmentManager(), "dialog");
        }
    }

    /**
     * Silently does nothing until the texture view, preview size and activity all exist.
     */
    void configureTransform(int viewWidth, int viewHeight) {
        Log.i("ColormatchFragment", "configureTransform");
        Activity activity = getActivity();
        if (null == textureView || null == previewSize || null == activity) {
            return;
        }
        // The matrix fitting the preview buffer into the view for the current display rotation is
        // kept in transformMatrix and applied to the texture view.
        transformMatrix = ImageUtils.buildFitMatrix(
            activity.getWindowManager().getDefaultDisplay().getRotation(),
            viewWidth, viewHeight, previewSize.getWidth(), previewSize.getHeight()
        );
        textureView.setTransform(transformMatrix);
    }

    /**
     * Maps each Surface rotation constant to a degree value.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Chooses the flash and white-balance mode lists and indices for the chosen camera. Each is
     * computed only on the first call, while still unset.
     */
    private void readCharacteristics(CameraCharacteristics characteristics) {

        if (flashModeIndex < 0) {
            //noinspection ConstantConditions
            Boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // Only a missing key disables the flash control; a present value, true or false,
            // selects the default mode.
            flashModeIndex = hasFlash == null ? -1 : FlashMode.getDefault().ordinal();
        }

        if (awbModes == null) {
            // Keeps AwbMode entries that the camera lists, in enum order, not camera order.
            int[] awbAvailable = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
            List<AwbMode> availableModes = new ArrayList<>();
            for (int ii = 0; ii < AwbMode.values().length; ++ii) {
                for (int jj = 0; jj < awbAvailable.length; ++jj) {
                    if (AwbMode.values()[ii].getCameraValue() == awbAvailable[jj]) {
                        availableModes.add(AwbMode.values()[ii]);
                    }
                }
            }
            // The list is kept only when it has more than one entry and starts with AUTO. A camera
            // offering AUTO and DAYLIGHT gives [AUTO, DAYLIGHT]; a camera offering only AUTO
            // leaves awbModes null and hides the toggle.
            if (availableModes.size() > 1 && availableModes.get(0) == AwbMode.WB_MODE_AUTO) {
                awbModes = new AwbMode[availableModes.size()];
                for (int ii = 0; ii < availableModes.size(); ++ii) {
                    awbModes[ii] = availableModes.get(ii);
                }
            }
        }

        if (awbModes == null) {
            // Without a list of modes the white balance stays unset, as for a negative index.
            awbModeIndex = -1;
        } else if (awbModeIndex < 0) {
            // AUTO's ordinal is 0, which is also its position in awbModes, since AUTO heads that
            // list.
            awbModeIndex = AwbMode.getDefault().ordinal();
        }
    }

    /**
     * Writes the current modes into a request builder. Callers run this before every build, so a
     * mode change reaches the camera only with the next request.
     */
    private void applyModes(CaptureRequest.Builder builder)
    {
        // Automatic control is always on; the white-balance and flash keys below refine it.
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

        if (awbModeIndex >= 0) {
            // awbModeIndex indexes awbModes, not AwbMode.values(), because the camera may support
            // only some modes.
            builder.set(CaptureRequest.CONTROL_AWB_MODE, awbModes[awbModeIndex].getCameraValue());
        }

        if (flashModeIndex >= 0)
        {
            // flashModeIndex indexes FlashMode.values() directly. ON maps to torch mode, so the
            // light stays on across repeating preview frames.
            builder.set(CaptureRequest.FLASH_MODE,
                FlashMode.values()[flashModeIndex].getCameraValue());
        }
    }

    /**
     * Orders sizes by pixel area, with the sign of the difference giving the result.
     */
    static class AreaComparator implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * The {@link ImageReader} that receives frames from the still capture request.
     */
    ImageReader imageReader;

    /**
     * Receives the surface events of each texture view that recreateTextureView creates.
     */
    final private TextureView.SurfaceTextureListener surfaceTextureListener = new CameraSurfaceListener(this);

    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    private HandlerThread backgroundThread;

    /**
     * A {@link Handler} for running tasks in the background.
     */
    private Handler backgroundHandler;

    /**
     * ID of the current {@link CameraDevice}.
     */
    private String cameraId;

    /**
     * An {@link CameraCaptureSession } for camera preview.
     */
    CameraCaptureSession captureSession;

    /**
     * Viewfinder groups
     */
    private RelativeLayout topmostLayout;
    private FrameLayout viewfinderFrame;

    CameraTextureView textureView;
    ViewfinderOverlayView overlayView;
    SwatchBarView bottomPaletteView;

    View outerView;

    /**
     * A reference to the opened {@link CameraDevice}.
     */
    CameraDevice cameraDevice;

    /**
     * The {@link Size} of camera preview.
     */
    private Size previewSize;

    @SuppressWarnings("all")
    Semaphore sessionLock = new Semaphore(1);

    /**
     * {@link CaptureRequest.Builder} for the camera preview
     */
    private CaptureRequest.Builder previewRequestBuilder;

    /**
     * {@link CaptureRequest.Builder} for the still camera preview
     */
    private CaptureRequest.Builder stillRequestBuilder;

    /**
     * Orientation of the camera sensor
     */
    private int sensorOrientation;

    private TextView paletteNameView;
    TextView colorNameView;

    private ImageButton flashButton;
    private ImageButton awbButton;
    private ImageButton lockButton;
    private ImageButton backButton;
    private ImageButton helpButton;

    /**
     * Last matrix built by configureTransform for the current view size and rotation.
     */
    private Matrix transformMatrix;

    /**
     * Null until readCharacteristics finds more than one usable mode. A null list keeps the
     * white-balance button inactive.
     */
    private AwbMode[] awbModes;

    private RenderScript renderScript;

    /**
     * Flash mode
     */
    private int flashModeIndex = -1;

    /**
     * Auto white balance mode
     */
    private int awbModeIndex = -1;

    /**
     * Our callback object for {@link CameraCaptureSession.CaptureCallback}
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureCallback(this);

    /**
     * Created once in setUpCameraOutputs and kept across resumes, so the lock state survives
     * pauses.
     */
    ViewfinderUpdater viewfinderUpdater;
    MyPaletteApp app;

    /**
     * Declaration order matters: readCharacteristics builds the available list in this order and
     * requires AUTO to be first.
     */
    protected enum AwbMode {
        WB_MODE_AUTO(CameraMetadata.CONTROL_AWB_MODE_AUTO, R.drawable.ic_wb_auto_black_icon, R.string.awb_auto_toast),
        WB_MODE_INCANDESCENT(CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, R.drawable.ic_wb_incandescent_black_icon, R.string.awb_incandescent_toast),
        WB_MODE_WARM_FLUORESCENT(CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT, R.drawable.ic_wb_iridescent_warm_black_icon, R.string.awb_warm_fluorescent_toast),
        WB_MODE_FLUORESCENT(CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT, R.drawable.ic_wb_iridescent_black_icon, R.string.awb_fluorescent_toast),
        WB_MODE_DAYLIGHT(CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, R.drawable.ic_wb_sunny_black_icon, R.string.awb_daylight_toast),
        WB_MODE_CLOUDY_DAYLIGHT(CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, R.drawable.ic_wb_cloudy_black_icon, R.string.awb_cloudy_daylight_toast),
        WB_MODE_SHADE(CameraMetadata.CONTROL_AWB_MODE_SHADE, R.drawable.ic_wb_cloudy_daylight_icon, R.string.awb_shade_toast);

        private int cameraValue;
        private int iconResId;
        private int toastResId;

        AwbMode(int cameraValue, int iconResId, int toastResId) {
            this.cameraValue = cameraValue;
            this.iconResId = iconResId;
            this.toastResId = toastResId;
        }

        protected static AwbMode getDefault() { return WB_MODE_AUTO; }

        public int getIconResId() { return iconResId; }
        public int getCameraValue() { return cameraValue; }
        public int getToastResId() { return toastResId; }
    }

    /**
     * Flash cycles through these entries in declaration order, wrapping from ON back to OFF.
     */
    protected enum FlashMode {
        OFF(CameraMetadata.FLASH_MODE_OFF, R.drawable.flash_off_icon, R.string.flash_state_off_toast),
        ON(CameraMetadata.FLASH_MODE_TORCH, R.drawable.flash_on_icon, R.string.flash_state_on_toast);

        private int cameraValue;
        private int iconResId;
        private int toastResId;
        FlashMode(int cameraValue, int iconResId, int toastResId) {
            this.cameraValue = cameraValue;
            this.iconResId = iconResId;
            this.toastResId = toastResId;
        }
        public static FlashMode getDefault() { return OFF; }

        public int getIconResId() { return iconResId; }
        public int getCameraValue() { return cameraValue; }
        public int getToastResId() { return toastResId; }
    }

    /**
     * Each state carries the toast shown when a lock toggle lands on it.
     */
    protected enum LockState {
        UNLOCKED(R.string.unlocked_color_toast),
        LOCKED(R.string.locked_color_toast);

        private int toastResId;

        LockState(int toastResId) {
            this.toastResId = toastResId;
        }

        public int getToastResId() { return toastResId; }
    }

    public static ColormatchFragment newInstance() {
        return new ColormatchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.colormatch_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance, fields such as viewfinderUpdater and the mode indices survive
        // configuration changes, while onViewCreated rebinds the new views.
        this.setRetainInstance(true);
        SharedPreferences cameraPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Restores the stored awbModes position, or -1 when absent. readCharacteristics fills in a
        // default when this is negative, and clears it when awbModes stays null.
        awbModeIndex = cameraPrefs.getInt("ColormatchFragment.mCurrentAWBModeIndex", -1);
    }

    /**
     * Stops and restarts the repeating request so applyModes is run again with the new indices.
     */
    protected void restartPreview() {
        try {
            Log.i("ColormatchFragment", "restartRepeatingRequest");
            if (captureSession != null) {
                // The stop runs first; if it throws, the preview is not restarted and the error
                // dialog is shown.
                captureSession.stopRepeating();
                startRepeatingPreview();
            }
        }
        catch (CameraAccessException ex) {
            app.logException(ex, true);
            ex.printStackTrace();
            MessageDialogFragment.newInstance(getString(R.string.camera_error)).show(getChildFragmentManager(), "dialog");
        }
    }
    @Override
    public void onPause() {
        Log.i("ColormatchFragment", "onPause");
        super.onPause();
        // The camera is closed before the preferences are written, following super.onPause.
        closeCamera();
        // Save some state variables in preferences so we can get them back the next time around.
        SharedPreferences.Editor prefs = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        // A negative index removes the key, so the next onCreate reads the -1 default.
        if (awbModeIndex < 0) prefs.remove("ColormatchFragment.mCurrentAWBModeIndex");
        else prefs.putInt("ColormatchFragment.mCurrentAWBModeIndex", awbModeIndex);
        // commit writes synchronously, before the fragment goes further into the pause.
        prefs.commit();
    }

    @Override
    public void onResume() {
        Log.i("ColormatchFragment", "onResume");

        super.onResume();

        // If necessary, wait for the camera to close.
        try {
            // Waits up to 800 ms silently, then shows a waiting toast and allows 10 s more. The
            // timeout exception is caught below and shown as the camera-in-use dialog.
            if (!cameraOpenCloseLock.tryAcquire(800, TimeUnit.MILLISECONDS)) {
                UiUtils.showToast(getActivity(), getString(R.string.waiting_for_camera), Toast.LENGTH_SHORT);
                if (!cameraOpenCloseLock.tryAcquire(10, TimeUnit.SECONDS)) {
                    throw new RuntimeException("Time out waiting for camera to unlock.");
                }
            }
            // The background thread is started before the texture view exists, since the camera
            // work its listener leads to posts to backgroundHandler.
            startBackgroundThread();
            recreateTextureView();
        }
        catch (Throwable ex) {
            app.logException(ex, true);
            ex.printStackTrace();
            MessageDialogFragment.newInstance(getString(R.string.camera_in_use_error)).show(getChildFragmentManager(), "dialog");
        }
    }

    @Override
    public void onClick(View view) {
        // -1 means no toast; only the flash and white-balance cases set it and reach the shared
        // toast at the end.
        int toast = -1;
        String trackingCategory = "toast";
        switch (view.getId()) {
            case R.id.toggle_awb_mode_button:
                // With no usable white-balance list the tap does nothing.
                if (awbModes == null) break;
                int nextIndex = awbModeIndex;
                // Cycles with wrap-around. With three modes, index 2 goes to 0; an unset index of
                // -1 also goes to 0.
                if (++nextIndex >= awbModes.length) nextIndex = 0;
                awbModeIndex = nextIndex;
                toast = awbModes[awbModeIndex].getToastResId();
                updateButtonIcons();
                restartPreview();
                trackingCategory = "wb";
                break;
            case R.id.toggle_flash_button:
                int flashIndex = flashModeIndex;
                // An index of -1 (flash key missing) becomes 0 (OFF) here, so a tap enables the
                // flash control even then.
                if (++flashIndex >= FlashMode.values().length) flashIndex = 0;
                flashModeIndex = flashIndex;
                toast = FlashMode.values()[flashModeIndex].getToastResId();
                updateButtonIcons();
                restartPreview();
                trackingCategory = "flash";
                break;

            // The lock case shows and tracks its own toast, tracking the message text instead of a
            // category, and returns before the shared code.
            case R.id.colormatch_lock_toggle:
                if (viewfinderUpdater != null) {
                    LockState lockState = viewfinderUpdater.refreshLockedColor();
                    toast = lockState.getToastResId();
                    UiUtils.showToast(getActivity(), getString(toast), Toast.LENGTH_SHORT);
                    app.trackEvent("action", getString(toast));
                    updateButtonIcons();
                }
                // Returning here skips the shared toast at the end, so the lock toast is not shown
                // twice.
                return;

            case R.id.go_back:
                getActivity().finish();
                return;

            case R.id.launch_help:
                app.openHelp();
                return;

        }
        // Reached only from the flash and white-balance cases, or when a white-balance tap found
        // no list.
        if (toast >= 0) {
            UiUtils.showToast(getActivity(), getString(toast), Toast.LENGTH_SHORT);
            app.trackEvent("action", trackingCategory);
        }
    }

    /**
     * Icons are updated only for modes with a valid index, so an unset mode keeps its previous
     * icon.
     */
    private void updateButtonIcons() {
        if (flashModeIndex >= 0) {
            UiUtils.setButtonTintRes(getActivity(), flashButton, FlashMode.values()[flashModeIndex].getIconResId(), 0);
        }

        if (awbModeIndex >= 0) {
            UiUtils.setButtonTintRes(getActivity(), awbButton, awbModes[awbModeIndex].getIconResId(), 0);
        }

        // The lock icon follows the updater's derived state and is left unchanged before the
        // updater exists.
        if (viewfinderUpdater != null) {
            UiUtils.setButtonTintRes(getActivity(), lockButton, viewfinderUpdater.getLockState() == LockState.LOCKED ? R.drawable.locked_button_shape : R.drawable.unlocked_button_shape, 0);
        }
    }
}
