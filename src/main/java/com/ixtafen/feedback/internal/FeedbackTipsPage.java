/*
 * Holds the tips page. After inflation, and only outside the layout editor, it finds four radio
 * buttons, an animation view, a text field and a submit button. It then sets the animation to an
 * empty or content state from the manager's current tips and asks the manager to load tips. Each
 * onShow asks for that load again.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.ixtafen.feedback.internal.IdsHolder.LayoutIds;
import com.ixtafen.feedback.internal.IdsHolder.ViewIds;
import com.ixtafen.feedback.view.FeedbackAnimView;

import page.FeedbackPage;

public class FeedbackTipsPage extends RelativeLayout implements FeedbackPage {

    static int tipsLayoutId() {
        return LayoutIds.tipsPage;
    }

    /**
     * Package-private so classes in this package can reach these views; they are null until
     * inflation and stay null in the layout editor.
     */
    AppCompatRadioButton[] radioButtons;
    FeedbackAnimView animView;
    EditText inputField;
    Button submitButton;

    public FeedbackTipsPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) return;

        radioButtons = new AppCompatRadioButton[]{
                (AppCompatRadioButton) findRequiredView(ViewIds.option1),
                (AppCompatRadioButton) findRequiredView(ViewIds.option2),
                (AppCompatRadioButton) findRequiredView(ViewIds.option3),
                (AppCompatRadioButton) findRequiredView(ViewIds.option4)
        };
        animView = (FeedbackAnimView) findRequiredView(ViewIds.tipsAnim);
        inputField = (EditText) findRequiredView(ViewIds.tipsInput);
        submitButton = (Button) findRequiredView(ViewIds.submit);

        FeedbackManager manager = FeedbackManager.getInstance();
        // The state reflects the tips present before the load below is requested, not the result
        // of that load.
        if (manager.getTips().isEmpty()) {
            animView.showEmptyState();
        } else {
            animView.showContentState();
        }

        loadTips();
    }

    private View findRequiredView(int id) {
        View v = findViewById(id);
        if (v == null) throw new IllegalArgumentException("ID does not reference a View inside this View");
        return v;
    }

    private void loadTips() {
        FeedbackManager manager = FeedbackManager.getInstance();
        manager.loadTips();
    }

    @Override
    public int getLayoutId() {
        return tipsLayoutId();
    }

    @Override
    public void onShow() {
        loadTips();
    }

    @Override
    public FeedbackTipsPage asView() {
        return this;
    }
}
