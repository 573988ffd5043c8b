/*
 * Describes one option of the feedback tree and the values it adds to the submitted feedback.
 * Items hold children, and children hold leaves. FeedbackSession tells the levels apart by
 * subclass and by whether children is empty, and uses getKey and getValue to record the chosen
 * option.
 */
package com.ixtafen.feedback.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An option of the feedback config (feedback.json): an item of the start page, a child listed on
 * the main page or a leaf (tip) of the tips page. Its titles are keyed by locale.
 */
public class FeedbackItem {
    final String id;
    /** The user writes the request: items open the short dialog, children and leaves take text. */
    final boolean input;
    /**
     * Titles by locale key. The same map serves getTitles, and its "en" entry also gives the
     * submitted value.
     */
    private final Map<String, String> locales = new HashMap<>();
    private final List<FeedbackItem> children = new ArrayList<>();

    FeedbackItem(String id, boolean input) {
        this.id = id;
        this.input = input;
    }

    Map<String, String> getLocales() {
        return locales;
    }

    Map<String, String> getTitles() {
        return getLocales();
    }

    List<FeedbackItem> getChildren() {
        return children;
    }

    boolean isDialog() {
        return input;
    }

    boolean isSimple() {
        // An option without children leads straight to the form in FeedbackSession.selectItem.
        return children.isEmpty();
    }

    /** The option's key in the submitted feedback. */
    String getKey() {
        return id;
    }

    /** The option's value in the submitted feedback: its English title, else its id. */
    String getValue() {
        // For example, titles {"en": "Crash"} give "Crash"; with no "en" title, the id is sent
        // instead.
        String title = locales.get("en");
        return title != null ? title : id;
    }

    static final class FeedbackChild extends FeedbackItem {
        FeedbackChild(String id, boolean input) {
            super(id, input);
        }
    }

    static final class FeedbackLeaf extends FeedbackItem {
        FeedbackLeaf(String id, boolean input) {
            super(id, input);
        }
    }
}
