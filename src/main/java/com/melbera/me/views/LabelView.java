/*
 * Switches a text label between a bold, underlined look and a plain one each time its selected
 * state changes, building the new style from the current typeface and paint flags.
 */
package com.melbera.me.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;

/**
 * A fabric label: bold and underlined while selected, plain otherwise.
 */
public class LabelView extends AppCompatTextView {

    public LabelView(Context context) {
        super(context);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setTypeface(Typeface.create(getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL));
        // Setting or masking only the underline bit leaves every other paint flag as it was.
        setPaintFlags(selected
                ? getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
                : getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }
}
