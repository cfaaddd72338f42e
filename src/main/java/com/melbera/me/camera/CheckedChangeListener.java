/*
 * Keeps a palette card's switch in step with its owner: checking it marks the owner active and
 * sends the owner's resource name to the hosting activity, while unchecking an active card turns
 * its switch back on.
 */
package com.melbera.me.camera;

import android.widget.CompoundButton;

import com.melbera.me.activities.PaletteSwitcherActivity;

class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        final BasePaletteInfoFragment owner;

        CheckedChangeListener(BasePaletteInfoFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (owner.active && !isChecked) {
                owner.activeSwitch.setChecked(true);
            } else {
                owner.active = isChecked;

                if (isChecked) {
                    PaletteSwitcherActivity activeActivity = (PaletteSwitcherActivity) owner.getActivity();
                    // getActivity() is null once the fragment is detached, and the palette change
                    // is then dropped.
                    if (activeActivity != null) {
                        activeActivity.setPaletteResource(owner.resourceName);
                    }
                }
            }
        }
    }
