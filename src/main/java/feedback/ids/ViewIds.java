/*
 * Keeps the ids of the frame's parts together, so code finds the container, header and both
 * buttons without referring to R itself.
 */
package feedback.ids;

import com.ixtafen.tattoo.R;

/** Views of the feedback dialogs' frames. */
public final class ViewIds {
    public static final int container = R.id.feedback_container;
    public static final int header = R.id.feedback_header;
    public static final int submitButton = R.id.feedback_submit_button;
    public static final int closeButton = R.id.feedback_close_button;

    private ViewIds() {
    }
}
