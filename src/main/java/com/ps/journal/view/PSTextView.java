/*
 * Adds nothing to TextView. Its only constructor is the two-argument one that layout inflation
 * uses.
 */
package com.ps.journal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, inflated from layouts like a plain TextView.
 */
public class PSTextView extends TextView {

    public PSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
