/*
 * Shows a small dialog with a submit button and a close button. Either button dismisses the dialog
 * and then forwards the click to the listener it was given. Only the submit button also reports a
 * confirmed action to FeedbackManager. onCreate pads the container with the current orientation's
 * margins, sizes the window in dp and can show a header background.
 */
package feedback.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ixtafen.feedback.internal.FeedbackHelper;
import com.ixtafen.feedback.internal.FeedbackManager;

import feedback.ids.DrawableIds;
import feedback.ids.LayoutIds;
import feedback.ids.ViewIds;

import feedback.dialog.FeedbackDialogs.FeedbackConfig;

public final class ActionDialog extends Dialog implements View.OnClickListener {
    private final FeedbackConfig config;
    private final View.OnClickListener clickListener;

    public ActionDialog(Context context, FeedbackConfig config, View.OnClickListener clickListener) {
        super(context, config.theme);

        this.config = config;
        this.clickListener = clickListener;
        // A touch outside the dialog does not close it, so it closes through its buttons or the
        // back key.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.submitButton) {
            // The confirmation is recorded before the dialog is dismissed, so the manager is
            // updated before the forwarded listener runs.
            FeedbackManager.getInstance().onActionConfirmed();
        }

        // Dismiss comes first, so when the forwarded listener, such as a FeedbackClickListener,
        // opens the next dialog, this one is already closing.
        dismiss();
        clickListener.onClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.actionDialog);

        boolean isTablet = FeedbackHelper.isTablet(getContext());
        boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Margins margins = landscape ? config.landscapeMargins : config.portraitMargins;
        ViewGroup containerView = findViewById(ViewIds.container);
        containerView.setPadding(
                FeedbackHelper.dpToPx(getContext(), margins.left),
                FeedbackHelper.dpToPx(getContext(), margins.top),
                FeedbackHelper.dpToPx(getContext(), margins.right),
                FeedbackHelper.dpToPx(getContext(), margins.bottom));

        findViewById(ViewIds.submitButton).setOnClickListener(this);
        findViewById(ViewIds.closeButton).setOnClickListener(this);

        Window window = getWindow();
        // Without a window, the buttons are already wired, but the width, background and header
        // steps are skipped.
        if (window == null) {
            return;
        }

        // Width in dp is the two side margins plus 350 on a tablet or 290 on a phone, capped at
        // 380 or 320. A phone with 10 dp per side gets min(320, 310) = 310. With 20 dp per side it
        // reaches 330 and is capped at 320. The cast truncates any fractional part.
        int width = isTablet ? Math.min(380, (int) (margins.left + 350 + margins.right)) : Math.min(320, (int) (margins.left + 290 + margins.right));

        window.setLayout(FeedbackHelper.dpToPx(getContext(), width), WindowManager.LayoutParams.WRAP_CONTENT);
        // A null drawable removes the theme's window background, so only the layout's own views
        // are drawn.
        window.setBackgroundDrawable(null);

        if (config.showHeaderBackground) {
            View header = findViewById(ViewIds.header);
            header.setBackgroundResource(DrawableIds.headerBackground);
            header.setVisibility(View.VISIBLE);
        }
    }
}
