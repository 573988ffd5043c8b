/*
 * Shows up to four option buttons for the feedback items held by the manager, and passes a tap to
 * the session according to the item's kind. Inflation picks an empty or content state for the
 * animation and fills the buttons; each onShow fills them again.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.ixtafen.feedback.internal.IdsHolder.LayoutIds;
import com.ixtafen.feedback.internal.IdsHolder.ViewIds;
import com.ixtafen.feedback.view.FeedbackAnimView;

import feedback.dialog.SimpleFeedbackDialog;
import page.FeedbackPage;

public final class FeedbackStartPage extends RelativeLayout implements FeedbackPage {

    private Button[] optionButtons;
    private FeedbackAnimView animView;

    public FeedbackStartPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor no lookups run, and the button array and animation view stay null.
        if (isInEditMode()) return;

        optionButtons = new Button[]{
                (Button) findRequiredView(ViewIds.option1),
                (Button) findRequiredView(ViewIds.option2),
                (Button) findRequiredView(ViewIds.option3),
                (Button) findRequiredView(ViewIds.option4)
        };
        animView = (FeedbackAnimView) findRequiredView(ViewIds.startAnim);

        FeedbackManager manager = FeedbackManager.getInstance();
        if (manager.getItems().isEmpty()) {
            animView.showEmptyState();
        } else {
            animView.showContentState();
        }

        populateOptions();
    }

    private View findRequiredView(int id) {
        View v = findViewById(id);
        if (v == null) throw new IllegalArgumentException("ID does not reference a View inside this View");
        return v;
    }

    private void populateOptions() {
        FeedbackManager manager = FeedbackManager.getInstance();
        FeedbackSession session = manager.getSession();
        // Without an active session, no button is filled or wired.
        if (session == null) return;
        int i = 0;

        for (FeedbackItem item : manager.getItems()) {
            // Buttons are filled in item order, and the loop stops after the fourth. Six items
            // fill all four buttons and the last two items are not shown; with two items, the
            // third and fourth buttons keep the visibility set in the layout.
            Button button = optionButtons[i];
            button.setVisibility(View.VISIBLE);
            // The label is chosen by findFirstMatch from the session's locales and the item's
            // titles.
            button.setText(FeedbackHelper.findFirstMatch(session.locales, item.getTitles()));
            button.setOnClickListener(v -> onOptionClicked(item, session, v));
            i += 1;
            if (i >= 4) break;
        }
        if (!manager.getItems().isEmpty()) {
            animView.showContentState();
        }
    }

    @Override
    public int getLayoutId() {
        return startLayoutId();
    }

    static int startLayoutId() {
        return LayoutIds.startPage;
    }

    /**
     * Dialog items start the session and record the option before the dialog opens. Simple items
     * record the option and go to the form. Anything else is passed to selectItem, with its key
     * and value.
     */
    private static void onOptionClicked(FeedbackItem item, FeedbackSession session, View v) {
        if (item.isDialog()) {
            session.startSession();
            session.state.config.setOption(item.getKey(), item.getValue());
            new SimpleFeedbackDialog(v.getContext(), session, session.state.dialogConfig).show();
        } else if (item.isSimple()) {
            session.state.config.setOption(item.getKey(), item.getValue());
            session.showForm();
        } else {
            session.selectItem(item, item.getKey(), item.getValue());
        }
    }

    @Override
    public void onShow() {
        populateOptions();
    }

    @Override
    public FeedbackStartPage asView() {
        return this;
    }
}
