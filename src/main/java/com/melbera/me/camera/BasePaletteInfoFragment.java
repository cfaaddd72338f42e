/*
 * Shows one palette's name and an on/off switch, built from the fragment's arguments once its view
 * exists, and registers itself with the hosting PaletteSwitcherActivity. Callers then use
 * onActivePaletteChanged to keep the switch in step with the reported active resource, and
 * enableSwitch to unlock the widget. Both touch activeSwitch, so both need onViewCreated to have
 * run first.
 */
package com.melbera.me.camera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.melbera.me.activities.PaletteSwitcherActivity;
import com.melbera.me.autumn.R;

public class BasePaletteInfoFragment extends Fragment {

    protected String paletteName;
    protected String resourceName;
    protected boolean active;
    protected Switch activeSwitch;
    protected boolean enabled;
    protected boolean free;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reads the keys "resource", "name", "isActive", "isEnabled" and "isFree". A missing
        // boolean key reads as false, and a fragment created without arguments fails here.
        Bundle args = getArguments();

        resourceName = args.getString("resource");
        paletteName = args.getString("name");
        active = args.getBoolean("isActive");
        enabled = args.getBoolean("isEnabled");
        free = args.getBoolean("isFree");

        ((PaletteSwitcherActivity) getActivity()).addPalette(this);

        TextView paletteNameView = view.findViewById(R.id.palette_info_name);
        paletteNameView.setText(paletteName);

        activeSwitch = view.findViewById(R.id.palette_info_active);
        activeSwitch.setChecked(active);
        activeSwitch.setEnabled(enabled);

        // The listener is attached after setChecked above, so the initial state does not reach
        // CheckedChangeListener. Later setChecked calls in onActivePaletteChanged do reach it.
        activeSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only two cases change state. If this resource is reported while it is off and enabled, it
     * turns on. If another resource is reported while this one is on, it turns off. For example,
     * with active=false and enabled=false, reporting this same resource returns with no change.
     */
    public void onActivePaletteChanged(String activePalette) {
        if (resourceName.equals(activePalette) || !active) {
            if (resourceName.equals(activePalette) && !active && enabled) {
                active = true;
            } else {
                return;
            }
        } else {
            active = false;
        }
        activeSwitch.setChecked(active);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs activeSwitch, so call only after onViewCreated(View, Bundle) has run. Only the widget changes; the
     * enabled field still gates activation above.
     */
    public void enableSwitch() {
        activeSwitch.setEnabled(true);
    }
}
