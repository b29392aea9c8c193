// Stand-in for CompoundIconTextView (com.github.aakira.compoundicontextview): a small working replacement, only the members this app calls.
package com.github.aakira.compoundicontextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView; its icon is the plain android:drawable* compound drawable. */
public class CompoundIconTextView extends TextView {
    /**
     * Ignores the library's own icon attributes, unlike the real view; only android:drawable*
     * icons show.
     */
    public CompoundIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
