/*
 * Slides a view a full screen's width or height off one edge, or back from it, using the view's
 * property animator. animateOut ends at the edge and then runs the given action. animateIn starts
 * at the edge and ends at the view's layout position.
 */
package com.ixtafen.feedback.internal;

import android.view.View;

/**
 * Slides pages in and out of the feedback dialog. Edges: 0 top, 1 right, 2 bottom, 3 left.
 */
final class ViewAnimator {
    private ViewAnimator() {
    }

    /** Slides the view out towards the edge, then runs endAction. */
    static void animateOut(View view, short edge, int duration, Runnable endAction) {
        view.animate().translationX(dx(view, edge)).translationY(dy(view, edge))
                .setDuration(duration).withEndAction(endAction);
    }

    /** Slides the view in from the edge to its place. */
    static void animateIn(View view, short edge, int duration) {
        // The offset is set directly, so the animation always starts from the edge and runs to
        // zero.
        view.setTranslationX(dx(view, edge));
        view.setTranslationY(dy(view, edge));
        view.animate().translationX(0).translationY(0).setDuration(duration);
    }

    private static float dx(View view, short edge) {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        // Example: on a 1080-pixel-wide screen, edge 1 gives 1080 and edge 3 gives -1080. Edges 0
        // and 2, and any other value, give 0, so they never move the view sideways.
        return edge == 1 ? width : edge == 3 ? -width : 0;
    }

    private static float dy(View view, short edge) {
        int height = view.getResources().getDisplayMetrics().heightPixels;
        return edge == 2 ? height : edge == 0 ? -height : 0;
    }
}
