/*
 * Holds the closing page of the feedback flow and finds its finish button and animation view once
 * inflation completes. Both getters throw a NullPointerException carrying their message if called
 * before onFinishInflate has run.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.ixtafen.feedback.internal.IdsHolder.LayoutIds;
import com.ixtafen.feedback.internal.IdsHolder.ViewIds;
import com.ixtafen.feedback.view.FeedbackAnimView;

import java.util.Objects;

import page.FeedbackPage;

public class FeedbackFinishPage extends RelativeLayout implements FeedbackPage {

    static int finishLayoutId() {
        return LayoutIds.finishPage;
    }

    private Button finishButton;
    private FeedbackAnimView animView;

    public FeedbackFinishPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return finishLayoutId();
    }

    @Override
    public void onShow() {

    }

    @NonNull
    public Button getFinishButton() {
        return Objects.requireNonNull(finishButton, "Call must be after onFinishInflate.");
    }

    @NonNull
    public FeedbackAnimView getAnimView() {
        return Objects.requireNonNull(animView, "Call must be after onFinishInflate.");
    }

    @Override
    public FeedbackFinishPage asView() {
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Unlike the start and tips pages, these lookups also run in the layout editor, so both
        // ids must exist there too.
        finishButton = (Button) findRequiredView(ViewIds.finishButton);
        animView = (FeedbackAnimView) findRequiredView(ViewIds.finishAnim);
    }

    private View findRequiredView(@IdRes int id) {
        // Throws NullPointerException rather than returning null when the id is absent.
        return Objects.requireNonNull(findViewById(id), "View is null");
    }
}
