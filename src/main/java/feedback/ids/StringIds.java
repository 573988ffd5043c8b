/*
 * Holds string resource ids, not the strings; the values are read through a Context where they are
 * used.
 */
package feedback.ids;

import com.ixtafen.tattoo.R;

/** Defaults of FeedbackDialogs.createDialog: the app id and app secret of the feedback server. */
public final class StringIds {
    public static final int appId = R.string.feedback_app_id;
    public static final int appSecret = R.string.feedback_app_secret;

    private StringIds() {
    }
}
