package FeedbackIds;

import com.ixtafen.tattoo.R;

/**
 * Defaults of FeedbackDialogs.createDialog. Its message and email arguments reach the session as the
 * app id and app secret of the feedback server (see FeedbackSession).
 */
public final class StringIds {
    public static final int message = R.string.feedback_app_id;
    public static final int email = R.string.feedback_app_secret;

    private StringIds() {
    }
}
