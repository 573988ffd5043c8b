/*
 * Click listener that opens the full feedback dialog through FeedbackDialogs.show. It uses the
 * activity, version name, app id, secret and config captured at construction.
 * createDialogWithConfig gives it to ActionDialog as the target of that dialog's button clicks.
 */
package feedback.dialog;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

public final class FeedbackClickListener implements View.OnClickListener {
    public final FragmentActivity activity;

    public final FeedbackDialogs.FeedbackConfig config;

    public final String appSecret;

    public final String appId;

    public final String versionName;

    // The callback is not kept; the feedback dialog is opened without one.
    public FeedbackClickListener(
            FragmentActivity activity, String versionName, String appId, String appSecret, FeedbackDialogs.FeedbackConfig config, FeedbackDialogs.DismissCallback callback) {
        this.activity = activity;
        this.versionName = versionName;
        this.appId = appId;
        this.appSecret = appSecret;
        this.config = config;
    }

    @Override
    public void onClick(final View v) {
        // show checks the activity first, so nothing opens if the activity is finishing or
        // destroyed.
        FeedbackDialogs.show(this.activity, this.versionName, this.appId, this.appSecret, this.config, null, v);
    }
}
