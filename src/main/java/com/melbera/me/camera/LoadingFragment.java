/*
 * Placeholder screen shown while palette data loads: it inflates a loading layout and installs its
 * toolbar as the activity's action bar, with a loading subtitle.
 */
package com.melbera.me.camera;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melbera.me.autumn.R;

public class LoadingFragment extends android.support.v4.app.Fragment {

    /**
     * The cast requires an AppCompatActivity host; any other host throws ClassCastException.
     */
    private Toolbar setupToolbar(View v) {
        Toolbar toolbar = v.findViewById(R.id.palette_switcher_toolbar);
        ((android.support.v7.app.AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        toolbar.setSubtitle(R.string.palette_switcher_loading);

        return toolbar;
    }

    public LoadingFragment() {}


    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.palette_switcher_loading_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Runs on every view creation, so a recreated view registers its own toolbar again.
        setupToolbar(v);
    }
}
