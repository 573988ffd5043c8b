/*
 * The full feedback dialog. onCreate inflates the layout, pads the container with the current
 * orientation's margins and picks a width and a height. It then creates a FeedbackSession from the
 * stored version name, app id, secret, lifecycle fragment and config, along with a flag for the
 * scrolling layout. The dialog registers itself as its own dismiss listener and passes every
 * dismissal to that session.
 */
package feedback.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ixtafen.feedback.internal.FeedbackHelper;
import com.ixtafen.feedback.internal.FeedbackSession;

import feedback.ids.DrawableIds;
import feedback.ids.LayoutIds;
import feedback.ids.ViewIds;

import feedback.dialog.FeedbackDialogs.DismissCallback;
import feedback.dialog.FeedbackDialogs.FeedbackConfig;

public final class FeedbackDialog extends Dialog implements DialogInterface.OnDismissListener {
    private final FeedbackConfig config;
    /**
     * Assigned only in onCreate, after the window check, not in the constructor.
     */
    private FeedbackSession feedbackController;
    private final String versionName;
    private final String appId;
    private final String appSecret;
    private final FeedbackFragment lifecycleFragment;

    /**
     * The dismissCallback argument is not kept.
     */
    public FeedbackDialog(Context context, String versionName, String appId, String appSecret, FeedbackConfig config, FeedbackFragment lifecycleFragment, DismissCallback dismissCallback) {
        super(context, config.theme);

        this.config = config;
        this.versionName = versionName;
        this.appId = appId;
        this.appSecret = appSecret;
        this.lifecycleFragment = lifecycleFragment;
        setCanceledOnTouchOutside(false);
        // Every way of dismissing the dialog, whether a button, the back key or code, reaches
        // onDismiss. A later setOnDismissListener call would replace this listener, and the
        // session would then no longer be told.
        this.setOnDismissListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.feedbackDialog);
        Window window = getWindow();
        // Without a window nothing more runs, so the session is not created either.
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

        // Portrait width in dp is the margins plus 350 on a tablet or 290 on a phone, capped at
        // 380 or 320.
        int width = isTablet ? Math.min(380, (int) (margins.left + 350 + margins.right)) : Math.min(320, (int) (margins.left + 290 + margins.right));

        int height;

        boolean useScrollContainer = false;

        if (landscape) {
            // Landscape ignores the tablet check and uses the margins plus 400, capped at 420. For
            // example, 12 dp per side gives 424, which is capped to 420, and 5 dp per side gives
            // 410.
            width = Math.min(420, (int) (margins.left + 400 + margins.right));
            // The 420 dp limit is turned into pixels here, because the screen height it is
            // compared with is a pixel count.
            int maxHeight = FeedbackHelper.dpToPx(getContext(), 420.0F);
            int actualHeight = FeedbackHelper.getScreenHeight(window);

            // Screens no taller than the limit wrap the content and scroll it
            if (actualHeight <= maxHeight) {
                height = WindowManager.LayoutParams.WRAP_CONTENT;
                useScrollContainer = true;
            } else {
                // Here actualHeight is above maxHeight, so the min always picks maxHeight, which
                // fixes the window at 420 dp tall.
                height = Math.min(actualHeight, maxHeight);
            }
        } else {
            // Portrait always wraps its content and never asks for the scroll container.
            height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        // useScrollContainer is true only for a landscape screen no taller than the 420 dp limit.
        feedbackController = new FeedbackSession(
                this,
                versionName,
                appId,
                appSecret,
                lifecycleFragment,
                config,null,
                useScrollContainer
        );

        // Width is converted from dp to pixels. Height is already either WRAP_CONTENT or a pixel
        // count.
        window.setLayout(FeedbackHelper.dpToPx(getContext(), width), height);
        // A transparent background drawable keeps the window's area outside the layout
        // see-through.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (config.showHeaderBackground) {
            View header = findViewById(ViewIds.header);
            header.setBackgroundResource(DrawableIds.headerBackground);
            header.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Passes each dismissal to the session that onCreate created.
        feedbackController.onDialogDismissed();
    }
}
