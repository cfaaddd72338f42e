/*
 * Shows one user-made palette as a card. newInstance packs the id, title, colour list, edit link
 * and flags into the argument bundle, and onViewCreated reads the colours and edit link back out
 * and hands the colours to the preview view. The other keys use the same names as
 * PaletteInfoFragment's arguments.
 */
package com.melbera.me.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melbera.me.autumn.R;
import com.melbera.me.views.CustomPalettePreview;

import java.util.List;

public class CustomPaletteInfoFragment extends BasePaletteInfoFragment {
    protected String[] colors;
    protected String editURL;

    public CustomPaletteInfoFragment() {
        super();
    }

    public static CustomPaletteInfoFragment newInstance(String resource, String name, List<String> colors,
                                                        String editURL, boolean isActive, boolean isEnabled, boolean isFree) {
        CustomPaletteInfoFragment f = new CustomPaletteInfoFragment();
        // The list is copied to an array because Bundle stores string arrays, not lists; a null
        // list throws here.
        String[] colorsArr = colors.toArray(new String[colors.size()]);

        Bundle args = new Bundle();
        args.putString("resource", resource);
        args.putString("name", name);
        args.putString("editURL", editURL);
        args.putStringArray("colors", colorsArr);
        args.putBoolean("isActive", isActive);
        args.putBoolean("isEnabled", isEnabled);
        args.putBoolean("isFree", isFree);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.palette_switcher_custom_palette_info, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Arguments are read here rather than in onCreate, so both fields stay null until the view
        // exists.
        colors = getArguments().getStringArray("colors");
        editURL = getArguments().getString("editURL");

        CustomPalettePreview preview = v.findViewById(R.id.custom_palette_preview);
        preview.setColors(colors);
    }
}
