/*
 * Implementations pair a layout id with the view made from it, which asView returns.
 */
package page;

import android.view.View;

/** A page of the feedback dialog: the root view of its layout. */
public interface FeedbackPage {
    int getLayoutId();

    /** Called each time the page is shown. */
    void onShow();

    View asView();
}
