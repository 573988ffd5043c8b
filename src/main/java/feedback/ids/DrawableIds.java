/*
 * Gives the feedback dialogs' code one place to read the header background drawable id from.
 */
package feedback.ids;

import com.ixtafen.tattoo.R;

/** Drawables of the feedback dialogs' frames. */
public final class DrawableIds {
    public static final int headerBackground = R.drawable.feedback_header_background;

    private DrawableIds() {
    }
}
