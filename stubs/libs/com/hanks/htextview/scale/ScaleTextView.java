// Stand-in for HTextView's ScaleTextView (com.hanks.htextview): a small working replacement, only the members this app calls.
package com.hanks.htextview.scale;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView whose new text scales in from nothing. */
public class ScaleTextView extends TextView {
    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        setText(text);
        setScaleX(0f);
        setScaleY(0f);
        // Scales the whole view in over 400 ms, whereas the library animates each changed
        // character.
        animate().scaleX(1f).scaleY(1f).setDuration(400);
    }
}
