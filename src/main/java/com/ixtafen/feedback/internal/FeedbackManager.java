/*
 * A single process-wide instance carries state from one feedback dialog to the next.
 * FeedbackSession registers itself here when a dialog opens and is removed on dismiss. It takes
 * the kept draft when it starts, and stores the fetched options and the tips for the chosen child
 * here. The tips page reads the tips back through loadTips. A draft is returned only if the user
 * confirmed continuing it, and taking it always clears it.
 */
package com.ixtafen.feedback.internal;

import java.util.ArrayList;
import java.util.List;

/** Holds what outlives one feedback dialog: the options, the e-mail typed last, an unsent feedback. */
public final class FeedbackManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final FeedbackManager INSTANCE = new FeedbackManager();

    /** The e-mail the user typed last; it fills the e-mail field of the next form. */
    public String email;
    private FeedbackSession session;
    private List<FeedbackItem> items = new ArrayList<>();
    private List<FeedbackItem> tips = new ArrayList<>();
    private FeedbackConfig draft;
    private boolean draftConfirmed;

    private FeedbackManager() {
    }

    public static FeedbackManager getInstance() {
        return INSTANCE;
    }

    /** A feedback left unsent in the short dialog is offered first (continue or start over). */
    public boolean shouldShowActionDialog() {
        return draft != null;
    }

    /** The user chose to continue the unsent feedback. */
    public void onActionConfirmed() {
        draftConfirmed = true;
    }

    /** The session of the open feedback dialog, or null. */
    public FeedbackSession getSession() {
        return session;
    }

    /** The start page's options, from the last config fetched. */
    public List<FeedbackItem> getItems() {
        return items;
    }

    /** The tips page's choices: the leaves under the option chosen on the main page. */
    public List<FeedbackItem> getTips() {
        return tips;
    }

    /** Puts the tips on the tips page once the session shows it. */
    public void loadTips() {
        // Does nothing without an open session. bindTips itself also ignores any page other than
        // the tips page.
        if (session != null) {
            session.bindTips(tips);
        }
    }

    void setSession(FeedbackSession session) {
        this.session = session;
    }

    void endSession(FeedbackSession ended) {
        // Only the session that ended clears the slot, so a late dismiss of an older dialog cannot
        // drop a newer session.
        if (session == ended) {
            session = null;
        }
    }

    void setItems(List<FeedbackItem> items) {
        this.items = items;
    }

    void setTips(List<FeedbackItem> tips) {
        this.tips = tips;
    }

    /** Keeps an unsent feedback for the next dialog, or drops it (null). */
    void keepDraft(FeedbackConfig draft) {
        this.draft = draft;
        // Every new or dropped draft needs a fresh confirmation.
        draftConfirmed = false;
    }

    /** The kept feedback if the user chose to continue it; either way it is no longer kept. */
    FeedbackConfig takeDraft() {
        // A draft that was kept and confirmed is returned once, and a second call gives null. An
        // unconfirmed draft is dropped and null is returned.
        FeedbackConfig kept = draftConfirmed ? draft : null;
        keepDraft(null);
        return kept;
    }
}
