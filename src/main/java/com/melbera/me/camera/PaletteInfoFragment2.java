package com.melbera.me.camera;

import android.os.Bundle;
import android.support.v4.app.l;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.melbera.me.activities.PaletteSwitcherActivity;
import com.melbera.me.autumn.R;

/**
 * One palette row: a name label and a switch whose checked state follows whether this palette is
 * the active one.
 */
public class PaletteInfoFragment2 extends l {

    protected String paletteName;
    protected String resourceName;
    protected boolean active;
    protected Switch activeSwitch;
    protected boolean enabled;
    protected boolean free;

    @Override
    public void P() {
        super.P();
    }

    @Override
    public void Q() {
        super.Q();
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        Bundle args = i();

        // Boolean keys missing from the arguments read as false, so an absent "isEnabled" leaves
        // the switch disabled.
        resourceName = args.getString("resource");
        paletteName = args.getString("name");
        active = args.getBoolean("isActive");
        enabled = args.getBoolean("isEnabled");
        free = args.getBoolean("isFree");

        ((PaletteSwitcherActivity) d()).addPalette(this);

        TextView paletteNameView = (TextView) view.findViewById(R.id.palette_info_name);
        paletteNameView.setText(paletteName);

        activeSwitch = (Switch) view.findViewById(R.id.palette_info_active);
        activeSwitch.setChecked(active);
        activeSwitch.setEnabled(enabled);

        activeSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this));
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    /**
     * The switch turns on only when this palette is named, was inactive and is enabled. It turns
     * off when another palette is named while this one was active. Any other case leaves it
     * untouched.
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
        // Reached only when the flag actually flipped, so setChecked never repeats the current
        // value.
        activeSwitch.setChecked(active);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    /**
     * Needs activeSwitch, so call only after a(View, Bundle) has run. Only the widget changes; the
     * enabled field still gates activation above.
     */
    public void enableSwitch() {
        activeSwitch.setEnabled(true);
    }
}
