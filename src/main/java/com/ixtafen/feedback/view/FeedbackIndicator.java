/*
 * A plain View with the two-argument constructor that layout inflation needs; it adds no drawing
 * or behaviour of its own.
 */
package com.ixtafen.feedback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The coloured bar under the main page's title. */
public class FeedbackIndicator extends View {
    public FeedbackIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
