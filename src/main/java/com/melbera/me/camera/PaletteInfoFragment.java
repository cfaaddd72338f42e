/*
 * Card describing one preset palette. newInstance stores its resource, title, description, avatar
 * name, colour count and flags as arguments; onViewCreated reads the description, avatar and count
 * back, shows the avatar drawable looked up by name when one is given, and renders the description
 * as HTML in a flowing text view styled from app resources.
 */
package com.melbera.me.camera;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melbera.me.activities.PaletteSwitcherActivity;
import com.melbera.me.autumn.R;

import uk.co.deanwild.flowtextview.FlowTextView;

/**
 * Fragment for displaying information about a palette
 */
public class PaletteInfoFragment extends BasePaletteInfoFragment {
    protected String description;
    protected String avatar;
    protected int colorCount;

    public PaletteInfoFragment() {
        super();
    }

    /**
     * The keys "resource", "name", "isActive", "isEnabled" and "isFree" match
     * CustomPaletteInfoFragment's, so both card types share that part of their argument layout.
     */
    public static PaletteInfoFragment newInstance(String resourceName, String title, String description,
                                                  String avatar, int colorCount,
                                                  boolean active, boolean isEnabled, boolean isFree) {
        PaletteInfoFragment f = new PaletteInfoFragment();
        Bundle args = new Bundle();
        args.putString("resource", resourceName);
        args.putString("name", title);
        args.putString("description", description);
        args.putString("avatar", avatar);
        args.putInt("numOfColors", colorCount);
        args.putBoolean("isActive", active);
        args.putBoolean("isEnabled", isEnabled);
        args.putBoolean("isFree", isFree);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.palette_switcher_palette_info, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        description = getArguments().getString("description");
        avatar = getArguments().getString("avatar");
        colorCount = getArguments().getInt("numOfColors");

        // The cast requires a PaletteSwitcherActivity host, which supplies the package name and
        // resources below.
        PaletteSwitcherActivity activeActivity = (PaletteSwitcherActivity)this.getActivity();

        // An empty avatar name leaves the image view as the layout inflated it, and a null one
        // throws here; a name with no matching drawable yields identifier 0.
        if (avatar.length() > 0) {
            int identifier = getResources().getIdentifier(avatar, "drawable", activeActivity.getPackageName());
            ImageView avatarView = v.findViewById(R.id.season_avatar);

            avatarView.setImageResource(identifier);
            avatarView.setVisibility(View.VISIBLE);
        }

        FlowTextView descriptionTextView = v.findViewById(R.id.palette_info_description);
        descriptionTextView.setTextColor(android.support.v4.content.ContextCompat.getColor(activeActivity, R.color.text_secondary));
        // getDimension returns a pixel value already scaled for the screen, and that value goes
        // straight to setTextSize.
        descriptionTextView.setTextSize(activeActivity.getResources().getDimension(R.dimen.larger_text_size));
        descriptionTextView.setText(Html.fromHtml(description));
    }
}
