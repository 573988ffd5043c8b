package feedback.dialog;

import FeedbackIds.StringIds;
import FeedbackIds.ThemeIds;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixtafen.feedback.internal.FeedbackManager;

import java.util.Map;
import java.util.Objects;

public abstract class FeedbackDialogs {

    public static final class FeedbackConfig {
        /**
         * Defaults are no extras, the default theme, no header background and zero margins on
         * every side.
         */
        Map extras = null;
        int theme = ThemeIds.DEFAULT;
        boolean showHeaderBackground = false;
        final Margins portraitMargins = new Margins();
        final Margins landscapeMargins = new Margins();

        public Map getExtras() {
            return this.extras;
        }
    }

    public interface DismissCallback {
    }

    public static void show4(FragmentActivity activity, String title, String message, String email, FeedbackConfig config, DismissCallback callback, View v) {
        showInternal(activity, title, message, email, config, callback, v);
    }

    private static void showInternal(FragmentActivity activity, String title, String message, String email, FeedbackConfig config, DismissCallback callback, View v) {
        // A finishing or destroyed activity can no longer host a window, so nothing is shown in
        // that case.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Dialog dialog = new FeedbackDialog(activity, title, message, email, config,getFeedbackFragment(activity), callback);
           dialog.show();
        }
    }

    /**
     * Reuses an attached FeedbackFragment, taking the last one listed, or adds a headless one.
     * State loss is allowed so that adding it after the state is saved does not throw.
     */
    public static FeedbackFragment getFeedbackFragment(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FeedbackFragment lifecycleFragment = null;
        for (Fragment f : fragmentManager.getFragments()) {
            if ((f instanceof FeedbackFragment)) {
                lifecycleFragment = (FeedbackFragment) f;
            }
        }
        if (lifecycleFragment == null) {
            lifecycleFragment = FeedbackFragment.newInstance();
            fragmentManager.beginTransaction()
                    .add(lifecycleFragment, "FeedbackLifecycle")
                    .commitAllowingStateLoss();
        }
        return lifecycleFragment;
    }

    public static Dialog createDialog(FragmentActivity activity, String title) {
        return createDialogWithTitles(activity, title, activity.getString(StringIds.message), activity.getString(StringIds.email));
    }

    public static Dialog createDialogWithTitles(FragmentActivity activity, String title, String message, String email) {
        // No config and no callback are passed, so the defaults apply.
        return createDialogWithConfig(activity, title, message, email, null, null);
    }

    public static Dialog createDialogWithConfig(FragmentActivity activity, String title, String message, String email, FeedbackConfig config, DismissCallback callback) {
        Objects.requireNonNull(activity, "Activity must be non-null.");
        // A null config falls back to the defaults. Title and message must be non-null, but email
        // may be null.
        if (config == null) {
            config = new FeedbackConfig();
        }
        Objects.requireNonNull(title);
        Objects.requireNonNull(message);
        // The manager decides whether an action dialog comes first. Its click listener then opens
        // the feedback dialog.
        if (FeedbackManager.getInstance().shouldShowActionDialog()) {
            Dialog dialog = new ActionDialog(activity, config,new FeedbackClickListener(activity, title, message, email, config, callback));
            dialog.show();
            return dialog;
        } else {
            FeedbackFragment lifecycleFragment = getFeedbackFragment(activity);
            Dialog dialog = new FeedbackDialog(activity, title, message, email, config, lifecycleFragment, callback);
            dialog.show();
            return dialog;
        }
    }
}
