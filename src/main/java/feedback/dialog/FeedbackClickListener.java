package feedback.dialog;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

public final class FeedbackClickListener implements View.OnClickListener {
    public final FragmentActivity activity;

    public final FeedbackDialogs.FeedbackConfig config;

    public final String email;

    public final String message;

    public final String title;

    // The callback is not kept; the feedback dialog is opened without one.
    public FeedbackClickListener(
            FragmentActivity activity, String title, String message, String email, FeedbackDialogs.FeedbackConfig config, FeedbackDialogs.DismissCallback callback) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.email = email;
        this.config = config;
    }

    @Override
    public void onClick(final View v) {
        // Each click opens a new feedback dialog with no dismiss callback and passes the clicked
        // view along.
        FeedbackDialogs.show4(this.activity, this.title, this.message, this.email, this.config, null, v);
    }
}
