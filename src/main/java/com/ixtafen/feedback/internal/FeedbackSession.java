/*
 * Drives one feedback dialog from opening to the finish page. The constructor builds the session
 * state around a fresh FeedbackConfig, takes any continued draft from FeedbackManager and
 * registers itself. It then shows the start page and fetches the options on the state's executor,
 * handing them to the manager on the main thread. selectItem and the tips page's submit record
 * options into the config and move between pages through showPage, which swaps the current page in
 * the container. SessionState gets showFinish as its callback, and dismissing the dialog
 * unregisters the session.
 */
package com.ixtafen.feedback.internal;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.activity.result.ActivityResultCallback;

import feedback.dialog.FeedbackDialogs;
import feedback.dialog.FeedbackFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import page.FeedbackPage;

/**
 * One opening of the feedback dialog: fetches the options, moves between the pages (start, main,
 * tips, finish) and keeps what the user chose and typed until it is sent.
 */
public final class FeedbackSession {
    public final SessionState state;
    public final ImagePicker imagePicker;
    /** Locale keys in the user's order of preference, for the options' titles. */
    public final List locales;
    /** The main page shows the form (name, e-mail, photos) rather than the option list. */
    public boolean customEnabled;
    /** The option whose children the main page lists. */
    FeedbackItem selected;
    private final Dialog dialog;
    private final ViewGroup container;
    private final boolean useScrollContainer;
    private final FeedbackConfig draft;
    private FeedbackPage current;

    /**
     * FeedbackDialogs passes the app's version name, app id and app secret (SdkXAdapter.showFeedback).
     */
    public FeedbackSession(Dialog dialog, String versionName, String appId, String appSecret,
                           FeedbackFragment fragment, FeedbackDialogs.FeedbackConfig dialogConfig,
                           FeedbackDialogs.DismissCallback dismissCallback, boolean useScrollContainer) {
        this.dialog = dialog;
        this.useScrollContainer = useScrollContainer;
        Context context = dialog.getContext();
        locales = FeedbackHelper.getLocales(context);
        state = new SessionState(context, new FeedbackConfig(appId, appSecret, versionName), dialogConfig, this::showFinish);
        imagePicker = new ImagePicker(fragment);
        container = dialog.findViewById(feedback.ids.ViewIds.container);
        FeedbackManager manager = FeedbackManager.getInstance();
        // The draft is taken before this session registers. takeDraft clears the manager's copy
        // whether or not it was confirmed.
        draft = manager.takeDraft();
        manager.setSession(this);
        // The start page shows at once, and is told to show again once the options arrive.
        showPage(FeedbackStartPage.startLayoutId());
        loadItems(manager, appId);
    }

    private void loadItems(FeedbackManager manager, String appId) {
        state.executor.execute(() -> {
            List items;
            try {
                // A failed fetch gives an empty option list rather than an error, so the page
                // still refreshes.
                items = FeedbackApi.fetchConfig(state.httpClient, appId);
            } catch (IOException e) {
                items = new ArrayList();
            }
            List loaded = items;
            state.executor.executeOnMain(() -> {
                manager.setItems(loaded);
                // current is whatever page shows when the fetch ends, not necessarily the start
                // page; that page is told to show again.
                current.onShow();
            });
        });
    }

    private FeedbackPage showPage(int layoutId) {
        FeedbackPage page = FeedbackHelper.inflateView(LayoutInflater.from(dialog.getContext()), container, layoutId, useScrollContainer);
        // On the first call current is still null, and swapViews receives it as the old page.
        FeedbackHelper.swapViews(current, page, container);
        current = page;
        page.onShow();
        return page;
    }

    /** Starts the feedback of the short dialog, taking over an unsent one the user chose to continue. */
    public void startSession() {
        // Only the name and photos are carried over; the options and the e-mail are not copied.
        if (draft != null) {
            state.config.setName(draft.getName());
            state.config.getAttachments().addAll(draft.getAttachments());
        }
    }

    /** Records the option and goes on: to its children (main page), its tips, or the form. */
    public void selectItem(FeedbackItem item, String key, String value) {
        state.config.setOption(key, value);
        // There are three cases. An item with no children leads to the form. A FeedbackChild with
        // leaves leads to the tips page. Any other item with children opens the main page listing
        // them, with the form turned off.
        if (item.getChildren().isEmpty()) {
            showForm();
        } else if (item instanceof FeedbackItem.FeedbackChild) {
            // The tips are stored on the manager because the tips page picks them up through
            // loadTips.
            FeedbackManager.getInstance().setTips(item.getChildren());
            showPage(FeedbackTipsPage.tipsLayoutId());
        } else {
            selected = item;
            customEnabled = false;
            showPage(FeedbackMainPage.mainLayoutId());
        }
    }

    /** Shows the form on the main page. */
    public void showForm() {
        enableCustom();
        // If the main page already shows, enableCustom has switched it, and no new page is
        // inflated.
        if (!(current instanceof FeedbackMainPage)) {
            showPage(FeedbackMainPage.mainLayoutId());
        }
    }

    /** Switches the main page to the form, now if it shows and else once it does. */
    public void enableCustom() {
        customEnabled = true;
        if (current instanceof FeedbackMainPage) {
            ((FeedbackMainPage) current).getController().showSection(this);
        }
    }

    /** Fills the tips page's choices; the chosen one (with the text typed for it) leads to the form. */
    void bindTips(List<FeedbackItem> tips) {
        if (!(current instanceof FeedbackTipsPage)) {
            return;
        }
        FeedbackTipsPage page = (FeedbackTipsPage) current;
        for (int i = 0; i < page.radioButtons.length; i++) {
            RadioButton button = page.radioButtons[i];
            // Buttons beyond the number of tips are hidden. When there are more tips than buttons,
            // the extra tips are not offered.
            button.setVisibility(i < tips.size() ? View.VISIBLE : View.GONE);
            if (i < tips.size()) {
                button.setText(FeedbackHelper.findFirstMatch(locales, tips.get(i).getTitles()));
            }
        }
        // Each bind replaces the listener, so binding again doesn't add a second submit action.
        page.submitButton.setOnClickListener(v -> {
            // Only the first checked button counts. With none checked, the click does nothing.
            for (int i = 0; i < tips.size() && i < page.radioButtons.length; i++) {
                if (page.radioButtons[i].isChecked()) {
                    FeedbackItem tip = tips.get(i);
                    String text = page.inputField.getText().toString().trim();
                    // A tip that takes input sends the trimmed text when there is any. Otherwise
                    // it sends its value; for example, an empty field sends the tip's English
                    // title.
                    state.config.setOption(tip.getKey(), tip.input && !text.isEmpty() ? text : tip.getValue());
                    showForm();
                    return;
                }
            }
        });
    }

    private void showFinish() {
        FeedbackFinishPage page = (FeedbackFinishPage) showPage(FeedbackFinishPage.finishLayoutId());
        page.getFinishButton().setOnClickListener(v -> close());
    }

    /** Closes the feedback dialog. */
    public void close() {
        dialog.dismiss();
    }

    public void onDialogDismissed() {
        // Clears the manager's session only if it is still this one.
        FeedbackManager.getInstance().endSession(this);
    }

    /** Lets the user pick a photo through the dialog's FeedbackFragment. */
    public static final class ImagePicker {
        private final FeedbackFragment fragment;

        ImagePicker(FeedbackFragment fragment) {
            this.fragment = fragment;
        }

        /** onPicked gets the photo's Uri (null if the user cancels); onError runs if no picker can open. */
        public void launch(Context context, ActivityResultCallback<Uri> onPicked, Runnable onError) {
            // onError runs here when requestImage returns false. Otherwise the fragment delivers
            // the result.
            if (!fragment.requestImage(context, onPicked, onError)) {
                onError.run();
            }
        }
    }
}
