/*
 * A lighter feedback dialog built on a FeedbackSession supplied by the caller. onCreate inflates
 * the layout and creates a FeedbackDialogHandler over this dialog and the session. It then pads
 * the container, makes the container wrap its content and sizes the window by orientation. Each
 * dismissal calls the handler's save.
 */
package feedback.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ixtafen.feedback.internal.FeedbackDialogHandler;
import com.ixtafen.feedback.internal.FeedbackHelper;
import com.ixtafen.feedback.internal.FeedbackSession;

import feedback.ids.LayoutIds;
import feedback.ids.ViewIds;

import feedback.dialog.FeedbackDialogs.FeedbackConfig;

public class SimpleFeedbackDialog extends Dialog implements DialogInterface.OnDismissListener {
    private FeedbackDialogHandler controller;
    private final FeedbackConfig config;
    /**
     * The caller supplies it, and it is shared with the handler; this dialog never creates one.
     */
    private final FeedbackSession feedbackController;

    public SimpleFeedbackDialog(Context context, FeedbackSession feedbackController, FeedbackConfig config) {
        super(context, config.theme);

        this.feedbackController = feedbackController;
        this.config = config;
        setCanceledOnTouchOutside(false);

        this.setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.simpleFeedbackDialog);
        // The handler is created before the window check, so it exists for onDismiss even when
        // there is no window.
        controller = new FeedbackDialogHandler(this, feedbackController);
        Window window = getWindow();
        if (window == null) {
            return;
        }

        boolean isTablet = FeedbackHelper.isTablet(getContext());
        boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Margins margins = landscape ? config.landscapeMargins : config.portraitMargins;
        ViewGroup containerView = findViewById(ViewIds.container);
        containerView.setPadding(
                FeedbackHelper.dpToPx(getContext(), margins.left),
                FeedbackHelper.dpToPx(getContext(), margins.top),
                FeedbackHelper.dpToPx(getContext(), margins.right),
                FeedbackHelper.dpToPx(getContext(), margins.bottom)
        );

        // Container height is set to wrap content whatever the layout file says, so the dialog
        // grows with what it shows.
        ViewGroup.LayoutParams layoutParams = containerView.getLayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        containerView.setLayoutParams(layoutParams);

        // Portrait width is the margins plus 350 on a tablet or 290 on a phone, capped at 380 or
        // 320 dp.
        int width = isTablet ? Math.min(380, (int) (margins.left + 350 + margins.right)) : Math.min(320, (int) (margins.left + 290 + margins.right));

        if (landscape) {
            // Landscape replaces the portrait width with the margins plus 400, capped at 420. For
            // example, 8 dp per side gives 416.
            width = Math.min(420, (int) (margins.left + 400 + margins.right));
        }

        // Landscape height also wraps the content here, with no check against the screen height.
        window.setLayout(FeedbackHelper.dpToPx(getContext(), width), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal, by any path, saves through the handler.
        controller.save();
    }
}
