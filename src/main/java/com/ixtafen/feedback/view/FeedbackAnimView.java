/*
 * A ProgressBar whose two state methods only switch its visibility: showEmptyState makes it
 * visible and showContentState sets it to GONE, freeing its space. SessionState.submit calls them
 * around each send.
 */
package com.ixtafen.feedback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Busy indicator of the feedback pages: it spins while there is nothing to show yet (options still
 * loading, feedback being sent) and is gone once the content is there.
 */
public class FeedbackAnimView extends ProgressBar {
    public FeedbackAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showEmptyState() {
        setVisibility(VISIBLE);
    }

    public void showContentState() {
        setVisibility(GONE);
    }
}
