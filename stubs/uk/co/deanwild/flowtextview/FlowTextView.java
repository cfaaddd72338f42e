// Stand-in for uk.co.deanwild.flowtextview.FlowTextView, which no package registry here serves. A
// plain TextView with the members the app calls (PaletteInfoFragment): text flows in the usual
// way, without wrapping around other views.
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FlowTextView extends TextView {

    public FlowTextView(Context context) {
        super(context);
    }

    public FlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the text size in pixels, as the original view does (callers pass
     * Resources.getDimension()).
     */
    @Override
    public void setTextSize(float pixels) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
    }
}
