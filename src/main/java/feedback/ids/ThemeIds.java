/*
 * Only one theme exists, and DEFAULT points at the feedback_dialog style.
 */
package feedback.ids;

import com.ixtafen.tattoo.R;

/** Themes of the feedback dialogs. */
public final class ThemeIds {
    public static final int DEFAULT = R.style.feedback_dialog;

    private ThemeIds() {
    }
}
