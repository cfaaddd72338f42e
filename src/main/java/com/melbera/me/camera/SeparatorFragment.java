/*
 * A fragment whose whole view is the separator_fragment layout. It is inflated with attachToRoot
 * false, so the fragment manager, not the inflater, adds it to the container.
 */
package com.melbera.me.camera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melbera.me.autumn.R;

public class SeparatorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.separator_fragment, container, false);
    }
}
