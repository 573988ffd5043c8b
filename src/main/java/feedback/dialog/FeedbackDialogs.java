/*
 * Entry points for showing the feedback UI. createDialog reads the app id and secret from string
 * resources. createDialogWithConfig checks its arguments, fills in a default config when none is
 * given, and shows either the short ActionDialog or the full FeedbackDialog, as FeedbackManager
 * decides. show opens the full dialog only while the activity is still alive. Before a
 * FeedbackDialog is built, a headless FeedbackFragment is found or added to the activity and
 * passed to it.
 */
package feedback.dialog;

import feedback.ids.StringIds;
import feedback.ids.ThemeIds;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixtafen.feedback.internal.FeedbackManager;

import java.util.Map;
import java.util.Objects;

public abstract class FeedbackDialogs {

    /**
     * Settings shared by the dialogs. The fields are package-private, so only this package sets
     * them. Both margin objects start with every side at zero.
     */
    public static final class FeedbackConfig {
        /**
         * Stays null unless set, so getExtras can return null.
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

    public static void show(FragmentActivity activity, String versionName, String appId, String appSecret, FeedbackConfig config, DismissCallback callback, View v) {
        showInternal(activity, versionName, appId, appSecret, config, callback, v);
    }

    private static void showInternal(FragmentActivity activity, String versionName, String appId, String appSecret, FeedbackConfig config, DismissCallback callback, View v) {
        // For a finishing or destroyed activity, no dialog is built and no error is raised.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Dialog dialog = new FeedbackDialog(activity, versionName, appId, appSecret, config,getFeedbackFragment(activity), callback);
           dialog.show();
        }
    }

    public static FeedbackFragment getFeedbackFragment(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FeedbackFragment lifecycleFragment = null;
        // If more than one FeedbackFragment is attached, the loop keeps the last one in the
        // manager's list.
        for (Fragment f : fragmentManager.getFragments()) {
            if ((f instanceof FeedbackFragment)) {
                lifecycleFragment = (FeedbackFragment) f;
            }
        }
        if (lifecycleFragment == null) {
            lifecycleFragment = FeedbackFragment.newInstance();
            // commitAllowingStateLoss still commits after the activity has saved its state. The
            // transaction is not run at once, so getFragments may not list the new fragment until
            // it executes.
            fragmentManager.beginTransaction()
                    .add(lifecycleFragment, "FeedbackLifecycle")
                    .commitAllowingStateLoss();
        }
        return lifecycleFragment;
    }

    public static Dialog createDialog(FragmentActivity activity, String versionName) {
        return createDialogWithTitles(activity, versionName, activity.getString(StringIds.appId), activity.getString(StringIds.appSecret));
    }

    public static Dialog createDialogWithTitles(FragmentActivity activity, String versionName, String appId, String appSecret) {
        // The null config passed here is replaced with defaults in createDialogWithConfig.
        return createDialogWithConfig(activity, versionName, appId, appSecret, null, null);
    }

    public static Dialog createDialogWithConfig(FragmentActivity activity, String versionName, String appId, String appSecret, FeedbackConfig config, DismissCallback callback) {
        Objects.requireNonNull(activity, "Activity must be non-null.");
        // A null config falls back to the defaults. The version name and app id must be non-null,
        // but the app secret may be null.
        if (config == null) {
            config = new FeedbackConfig();
        }
        Objects.requireNonNull(versionName);
        Objects.requireNonNull(appId);
        // FeedbackManager decides whether the short confirm step comes first. Its buttons then
        // lead, through FeedbackClickListener, to FeedbackDialogs.show.
        if (FeedbackManager.getInstance().shouldShowActionDialog()) {
            Dialog dialog = new ActionDialog(activity, config,new FeedbackClickListener(activity, versionName, appId, appSecret, config, callback));
            dialog.show();
            // The dialog is already showing when it is returned.
            return dialog;
        } else {
            FeedbackFragment lifecycleFragment = getFeedbackFragment(activity);
            Dialog dialog = new FeedbackDialog(activity, versionName, appId, appSecret, config, lifecycleFragment, callback);
            dialog.show();
            return dialog;
        }
    }
}
