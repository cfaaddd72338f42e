/*
 * Shows one palette swatch full screen, optionally textured with a fabric, above a bottom sheet
 * holding a horizontal strip of tiles, one per fabric from the app. setSelectedColor must be
 * called before the view is created, because onViewCreated dereferences selectedColor.
 * onViewCreated first works out the neighbouring swatches in the active palette, which
 * SwatchSwipeListener uses. It then wires the buttons, the sheet and BottomSheetStateListener, and
 * finally builds the fabric strip. onClick toggles the fabric or the sheet, closes the activity,
 * or starts a camera-permission request through the helper created in onResume.
 */
package com.melbera.me.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.activities.ColormatchActivity;
import com.melbera.me.activities.SwatchActivity;
import com.melbera.me.autumn.R;
import com.melbera.me.display.UiUtils;
import com.melbera.me.palette.ColorPalette;
import com.melbera.me.palette.ImageResource;
import com.melbera.me.palette.ResourceJson;
import com.melbera.me.views.LabelView;
import com.melbera.me.views.TexturedSwatchView;

/**
 * Full-screen view of one swatch, optionally textured with a fabric, above a bottom sheet listing
 * every fabric. Sheet state and fabric are saved to getActivity().getPreferences in onPause() and read back in
 * onCreateView(LayoutInflater, ...).
 */
public class SwatchFragment extends Fragment
                            implements View.OnClickListener {

    private MyPaletteApp app;
    private TextView colorLabel;
    private TexturedSwatchView fullscreenSwatch;
    /**
     * The fabric tile whose label is currently marked selected. It is null when no fabric is
     * chosen, and onClick compares it with the tapped tile to decide between selecting and
     * clearing.
     */
    private TexturedSwatchView selectedSwatchView;
    private ColorPalette.Swatch selectedColor;
    private ImageResource selectedFabric;
    BottomSheetBehavior bottomSheet;
    /**
     * Starts as expanded, is overwritten from preferences in onCreateView, and is then kept
     * current by BottomSheetStateListener. That listener records only the expanded and collapsed
     * states, so this field always holds the last settled state.
     */
    int bottomSheetState = BottomSheetBehavior.STATE_EXPANDED;
    private View bottomSheetHandle;
    /**
     * previousColor and nextColor stay null when the palette has a single swatch.
     * SwatchSwipeListener checks for null before opening a neighbour.
     */
    ColorPalette.Swatch previousColor;
    ColorPalette.Swatch nextColor;
    private ImageButton goBackButton;
    private ImageButton colormatchButton;
    private ColormatchActivity.CameraPermissionHelper colormatchHandler;

    /**
     * Used by SwatchSwipeListener. It hands the host activity, the target swatch and the slide
     * direction to SwatchActivity.launch.
     */
    void openSwatch(final ColorPalette.Swatch color, final SwatchActivity.Transition transition) {
        SwatchActivity.launch(this.getActivity(), color, transition);
    }

    /**
     * Each tile is a FrameLayout holding a TexturedSwatchView tagged "TexturedSwatchView", which
     * in turn holds a LabelView tagged "TextView". onClick finds these children by the same tags,
     * so the tags must stay in sync. With no fabrics, the container stays empty and nothing is
     * scrolled.
     */
    private void populateTextures(final View root) {
        ImageResource[] fabrics = app.getFabrics().toArray();
        LinearLayout texturesContainer = root.findViewById(R.id.textures_container);

        int width = getResources().getDimensionPixelSize(R.dimen.fabric_swatch_width);
        int pad = getResources().getDimensionPixelSize(R.dimen.margin_tiny);

        FrameLayout.LayoutParams fParam = new FrameLayout.LayoutParams(width,
                FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams fvParam =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        for (int i=0; i<fabrics.length; i++) {
            FrameLayout f = new FrameLayout(getActivity());
            f.setLayoutParams(fParam);
            f.setPadding(1, 0, 1, 0);
            TexturedSwatchView tsv = new TexturedSwatchView(getActivity());
            tsv.setLayoutParams(fvParam);
            tsv.setTag("TexturedSwatchView");
            LabelView tv = new LabelView(getActivity());
            FrameLayout.LayoutParams tvParam =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            tvParam.gravity = Gravity.BOTTOM;
            tv.setTag("TextView");
            tv.setLayoutParams(tvParam);
            tv.setPadding(pad, pad, pad, pad);
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.swatch_text_overlay));
            tv.setText(fabrics[i].getName());

            f.addView(tsv);
            tsv.addView(tv);
            tsv.setColorAndFabric(selectedColor, fabrics[i]);
            texturesContainer.addView(f);
            // Tiles get no view id, so their clicks fall into the default branch of onClick.
            f.setClickable(true);
            f.setOnClickListener(this);

            // Marks the tile whose fabric equals selectedFabric, which may have been restored from
            // preferences. It also schedules a scroll that brings that tile to the start of the
            // strip.
            if (fabrics[i].equals(selectedFabric)) {
                selectedSwatchView = tsv;
                tv.setSelected(true);
                final HorizontalScrollView scrollView = root.findViewById(R.id.scroll_textures_container);
                scrollView.post(new ScrollToSelectedTask(this, f, scrollView));
            }
        }
    }

    public static SwatchFragment newInstance() {
        return new SwatchFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Saves the sheet state and fabric under the same keys that onCreateView reads back.
        // commit() writes synchronously before onPause returns.
        editor.putInt("SwatchFragment.mBottomSheetState", bottomSheetState);
        // Removing the key makes onCreateView skip the restore, so selectedFabric keeps whatever
        // value the field already holds.
        if (selectedFabric == null) {
            editor.remove("SwatchFragment.mFabric");
        } else {
            editor.putString("SwatchFragment.mFabric", ResourceJson.toJson(selectedFabric));
        }
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // colormatchHandler stays null until onResume() has run, which the permission callback checks.
        colormatchHandler = new ColormatchActivity.CameraPermissionHelper(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The field's current value serves as the default, so on a first run with nothing stored
        // the sheet opens expanded.
        bottomSheetState = prefs.getInt("SwatchFragment.mBottomSheetState", bottomSheetState);

        String json = prefs.getString("SwatchFragment.mFabric", null);
        if (json != null) {
            selectedFabric = ResourceJson.fromJson(json);
        }

        return inflater.inflate(R.layout.swatch_fragment, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result goes to super.onRequestPermissionsResult only when no helper exists or the helper returns false.
        if (colormatchHandler == null ||
                !colormatchHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        // Logging selectedColor here throws if setSelectedColor was never called with a swatch.
        Log.d(SwatchFragment.class.getName(),
                "SwatchFragment.onViewCreated called with " + selectedColor.toString());
        this.app = (MyPaletteApp) getActivity().getApplication();

        // For example, a swatch from a palette that is no longer active gives indexOf -1, so the
        // view falls back to the first swatch of the active palette.
        if (this.app.getActivePalette().indexOf(selectedColor) < 0) {
            // The color swatch is out of range.
            selectedColor = this.app.getActivePalette().getSwatches().get(0);

        }
        // Neighbours are computed after the fallback above, so they are relative to the swatch
        // actually shown.
        ColorPalette.Swatch tmpColor = this.app.getActivePalette().nextSwatch(selectedColor);

        if (selectedColor.equals(tmpColor)) {
            // If there is only one swatch color, we want to disable
            // the ability to swipe to adjacent colors.
            this.nextColor = null;
        } else {
            this.nextColor = tmpColor;
        }

        tmpColor = this.app.getActivePalette().previousSwatch(selectedColor);
        if (selectedColor.equals(tmpColor)) {
            // Disable swipe to adjacent color if only one color.
            previousColor = null;
        } else {
            previousColor = tmpColor;
        }

        this.fullscreenSwatch = root.findViewById(R.id.fullscreen_swatch_view);
        this.fullscreenSwatch.setColorAndFabric(selectedColor, selectedFabric);
        this.colorLabel = root.findViewById(R.id.colorLabel);
        // An empty label hides the label view entirely instead of showing blank text.
        if (selectedColor.getLabel().equals("")) {
            this.colorLabel.setVisibility(View.GONE);
        } else {
            this.colorLabel.setText(selectedColor.getLabel());
        }

        // Back button
        goBackButton = root.findViewById(R.id.go_back);
        UiUtils.setButtonTintRes(getActivity(), goBackButton, R.drawable.ic_close_icon, 0);
        goBackButton.setOnClickListener(this);

        // Colormatch button
        colormatchButton = root.findViewById(R.id.colormatch_button);
        UiUtils.setButtonTintRes(getActivity(), colormatchButton, R.drawable.ic_camera_enhance_black_icon, 0);
        colormatchButton.setOnClickListener(this);

        bottomSheetHandle = root.findViewById(R.id.bottom_sheet_handle);
        bottomSheetHandle.setClickable(true);
        bottomSheetHandle.setOnClickListener(this);
        // BottomSheetBehavior.from requires this view to be a CoordinatorLayout child that has a
        // BottomSheetBehavior attached.
        bottomSheet = BottomSheetBehavior.from(root.findViewById(R.id.swatch_bottom_sheet));
        // The saved state is applied before the callback is attached, so restoring it does not
        // pass through BottomSheetStateListener.
        bottomSheet.setState(bottomSheetState);
        bottomSheet.setBottomSheetCallback(new BottomSheetStateListener(this));

        // This is set up after bottomSheet, nextColor and previousColor are assigned, because the
        // swipe listener reads all three.
        fullscreenSwatch.setOnTouchListener(new SwatchSwipeListener(this, getActivity()));

        // This runs last so the tiles use the final selectedColor, including any fallback, and the
        // restored selectedFabric.
        populateTextures(root);
    }

    /**
     * This must be called before onViewCreated, which reads the swatch and may replace it with the
     * palette's first swatch.
     */
    public void setSelectedColor(ColorPalette.Swatch swatch) {
        this.selectedColor = swatch;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields across activity re-creation, and onCreateView
        // then overlays the values stored in preferences.
        this.setRetainInstance(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.colormatch_button: {
                // This relies on colormatchHandler, which is created in onResume.
                colormatchHandler.requestCameraPermission(selectedColor);
                break;
            }
            case R.id.go_back: {
                // Simulate the back button press
                getActivity().finish();
                break;
            }
            case R.id.bottom_sheet_handle: {
                // The toggle reads the last settled state. While the sheet is being dragged, that
                // is still the state it started from.
                if (bottomSheetState == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                break;
            }
            // Any click that does not come from the three ids above is treated as a fabric tile,
            // and the view is cast to FrameLayout.
            default: {
                // Must be a texture swatch
                if (selectedSwatchView != null) {
                    ((LabelView) selectedSwatchView.findViewWithTag("TextView")).setSelected(false);
                }
                FrameLayout f = (FrameLayout) view;
                TexturedSwatchView current = f.findViewWithTag("TexturedSwatchView");
                String toastText;
                // Tapping the already selected tile clears the fabric. For example, tapping tile A
                // selects A and toasts its name; tapping A again sets selectedFabric and
                // selectedSwatchView to null and toasts the no-fabric message.
                if (selectedSwatchView == current) {
                    selectedFabric = null;
                    selectedSwatchView = null;
                    String label = getString(R.string.no_fabric_no_label_view_toast);
                    // The no-fabric message is formatted with the swatch label only when the label
                    // is non-empty; otherwise the unlabeled variant is used.
                    if (selectedColor.getLabel().length() > 0) {
                        label = String.format(getString(R.string.no_fabric_view_toast),
                                selectedColor.getLabel());
                    }
                    toastText = label;
                } else {
                    selectedSwatchView = current;
                    selectedFabric = selectedSwatchView.getFabric();
                    ((LabelView) f.findViewWithTag("TextView")).setSelected(true);
                    toastText = String.format(getString(R.string.fabric_view_toast),
                            selectedFabric.getName());
                    // The event is tracked only when a fabric is selected, not when it is cleared.
                    app.trackEvent("action", "fabric");
                }
                UiUtils.showToast(getActivity(), toastText, Toast.LENGTH_SHORT);
                // The full-screen swatch is redrawn on both paths, and a null selectedFabric shows
                // the plain color.
                fullscreenSwatch.setColorAndFabric(selectedColor, selectedFabric);
            }
        }
    }
}
