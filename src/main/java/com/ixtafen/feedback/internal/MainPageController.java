/*
 * Connects the main feedback page's views to the FeedbackSession that FeedbackManager holds. init
 * runs once after the page is built: it binds up to four option rows, wires the optional fields,
 * photo slots and send button, then calls showSection to choose which scroll view is visible. A
 * picked photo is scaled and written on the session's background executor. The attachment is added
 * and the slots are redrawn only on the main thread, so the attachment list and the views always
 * change on one thread.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Binds the main page to the open session: the option list, and the form with its photos. */
public final class MainPageController {
    private final FeedbackMainPage page;

    MainPageController(FeedbackMainPage page) {
        this.page = page;
    }

    void init() {
        // Throws NullPointerException when no session is open, so init must only run while
        // FeedbackManager holds one.
        FeedbackSession session = Objects.requireNonNull(FeedbackManager.getInstance().getSession());
        FeedbackMainPage.SelectLayout select = page.getSelectLayout();
        View[] rows = {select.firstRow, select.secondRow, select.thirdRow, select.fourthRow};
        // With no selected item, every row is hidden. Rows past the number of children are hidden
        // too, and children past the fourth get no row: five children show only the first four.
        List<FeedbackItem> children = session.selected == null ? Collections.emptyList() : session.selected.getChildren();
        for (int i = 0; i < rows.length; i++) {
            rows[i].setVisibility(i < children.size() ? View.VISIBLE : View.GONE);
            if (i < children.size()) {
                FeedbackItem child = children.get(i);
                ((TextView) rows[i]).setText(FeedbackHelper.findFirstMatch(session.locales, child.getTitles()));
                // The child's key and value are read when the row is bound and passed to
                // selectItem on every tap.
                rows[i].setOnClickListener(v -> session.selectItem(child, child.getKey(), child.getValue()));
            }
        }
        select.customContainer.setOnClickListener(v -> session.enableCustom());

        FeedbackMainPage.CustomSubmitLayout form = page.getCustomSubmitLayout();
        // Revealing the optional fields is one-way: the button hides itself and nothing here shows
        // it again.
        form.optionalButton.setOnClickListener(v -> {
            form.optionalButton.setVisibility(View.GONE);
            form.optionalGroup.setVisibility(View.VISIBLE);
        });
        for (FeedbackMainPage.PhotoSlot slot : form.slots) {
            // Every slot opens the picker; refreshSlots decides which slots are visible and what
            // each one shows.
            slot.container.setOnClickListener(v -> pickImage(session, form));
        }
        // Drawn once now, so the slots show whatever attachments the session's config already
        // holds before any pick.
        refreshSlots(session, form);
        form.submitButton.setOnClickListener(v -> {
            // Nothing is sent unless the form's checks pass. The email kept by FeedbackManager is
            // copied into the config just before sending. anonymous is always true here and onSent
            // is empty, so only SessionState's own success handling runs.
            if (form.validateInputs()) {
                session.state.config.setEmail(FeedbackManager.getInstance().email);
                session.state.submit(form.submitButton, page.findViewById(IdsHolder.ViewIds.finishAnim), () -> { }, true);
            }
        });
        showSection(session);
    }

    /** The form in custom mode, else the options under the selected one; the title follows. */
    void showSection(FeedbackSession session) {
        boolean custom = session.customEnabled;
        page.getSelectLayout().scrollView.setVisibility(custom ? View.GONE : View.VISIBLE);
        page.getCustomSubmitLayout().scrollView.setVisibility(custom ? View.VISIBLE : View.GONE);
        if (custom) {
            page.getTitle().setText(IdsHolder.StringIds.customTitle);
        } else {
            page.getTitle().setText(FeedbackHelper.findFirstMatch(session.locales, session.selected.getTitles()));
        }
    }

    /** A picked photo is stored scaled as PNG (named by its Uri) and attached; the same one only once. */
    private void pickImage(FeedbackSession session, FeedbackMainPage.CustomSubmitLayout form) {
        Context context = page.getContext();
        Runnable showError = () -> Toast.makeText(context, IdsHolder.StringIds.imagePickError, Toast.LENGTH_SHORT).show();
        session.imagePicker.launch(context, uri -> {
            if (uri == null) {
                return;
            }
            // The name is the MD5 hex of the Uri string plus .png. Picking the same Uri twice
            // yields the same name, and the loop below drops the second pick before any work is
            // queued.
            String fileName = FeedbackHelper.md5Hex(uri.toString().getBytes(StandardCharsets.UTF_8)) + ".png";
            for (FeedbackConfig.Attachment attachment : session.state.config.getAttachments()) {
                if (attachment.name.equals(fileName)) {
                    return;
                }
            }
            // Decoding and writing the scaled file run on the feedback thread. A null bitmap and
            // an IOException both end in the same toast, posted to the main thread.
            session.state.executor.execute(() -> {
                try {
                    File file = FeedbackHelper.getImageFile(context, fileName, true);
                    Bitmap bitmap = FeedbackHelper.saveScaledImage(context, uri, file);
                    if (bitmap == null) {
                        session.state.executor.executeOnMain(showError);
                        return;
                    }
                    // Cached under the file name before the attachment exists, so the next
                    // refreshSlots finds the thumbnail through attachment.name.
                    session.state.thumbnails.put(fileName, bitmap);
                    session.state.executor.executeOnMain(() -> {
                        // The attachment list changes only on the main thread, the same thread
                        // that refreshSlots and its remove listeners run on.
                        session.state.config.getAttachments().add(new FeedbackConfig.Attachment(fileName, file));
                        refreshSlots(session, form);
                    });
                } catch (IOException e) {
                    session.state.executor.executeOnMain(showError);
                }
            });
        }, showError);
    }

    /** Slot i shows photo i (tap its remove control to drop it), the next slot offers a new one. */
    private void refreshSlots(FeedbackSession session, FeedbackMainPage.CustomSubmitLayout form) {
        List<FeedbackConfig.Attachment> attachments = session.state.config.getAttachments();
        // Example with four slots and two attachments: slots 0 and 1 show photos, slot 2 shows the
        // placeholder for a new pick, and slot 3 is hidden. With four attachments no placeholder
        // is left, so no further photo can be added.
        for (int i = 0; i < form.slots.length; i++) {
            FeedbackMainPage.PhotoSlot slot = form.slots[i];
            if (i < attachments.size()) {
                FeedbackConfig.Attachment attachment = attachments.get(i);
                slot.showImage(session.state.thumbnails.get(attachment.name), v -> {
                    // Drops this attachment from the config's list, then redraws, so every later
                    // photo moves down one slot.
                    attachments.remove(attachment);
                    refreshSlots(session, form);
                });
            } else if (i == attachments.size()) {
                slot.showPlaceholder();
            } else {
                slot.hide();
            }
        }
    }
}
