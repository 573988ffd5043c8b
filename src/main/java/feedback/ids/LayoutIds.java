/*
 * Maps each feedback dialog kind to its layout resource, so dialog code refers to these constants
 * instead of to R directly.
 */
package feedback.ids;

import com.ixtafen.tattoo.R;

/** Layouts of the feedback dialogs. */
public final class LayoutIds {
    public static final int actionDialog = R.layout.feedback_action_dialog;
    public static final int feedbackDialog = R.layout.feedback_dialog;
    public static final int simpleFeedbackDialog = R.layout.feedback_simple_dialog;

    private LayoutIds() {
    }
}
