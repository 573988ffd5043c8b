/*
 * Drives the dialog form for feedback. It binds the close, custom-entry, submit, help-link and
 * four photo-slot views to one click handler, which routes each click by view id. A picked photo
 * goes from pickImage to handlePickedImage, which names it by a hash of its URI. loadBitmap then
 * runs on the session executor and hands the result to cacheBitmap, which records an attachment
 * and posts the thumbnail to the main thread. Attachments, thumbnails and form values live in the
 * shared session state, so refreshThumbnails and removeAttachment rebuild the slots from that
 * list.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.ixtafen.feedback.internal.IdsHolder.ViewIds;
import com.ixtafen.feedback.view.FeedbackAnimView;
import com.safedk.android.utils.Logger;

import feedback.dialog.SimpleFeedbackDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

public final class FeedbackDialogHandler implements View.OnClickListener {
    private final SimpleFeedbackDialog dialog;
    private final FeedbackSession session;
    private final SessionState sessionState;
    /**
     * Slot wrappers built here from the dialog's views; clicks pick images into these, while
     * cacheBitmap and refreshThumbnails draw on customSubmitLayout.slots.
     */
    private final FeedbackMainPage.PhotoSlot[] slots;
    private final FeedbackMainPage.CustomSubmitLayout customSubmitLayout;
    /**
     * Becomes true once the custom-entry view is clicked, and is the value save passes to persist.
     */
    private boolean customMode = false;

    public FeedbackDialogHandler(SimpleFeedbackDialog dialog, FeedbackSession session) {
        this.dialog = dialog;
        this.session = session;
        sessionState = session.state;

        findRequiredView(ViewIds.customEntry).setOnClickListener(this);
        findRequiredView(ViewIds.close).setOnClickListener(this);
        findRequiredView(ViewIds.submit).setOnClickListener(this);
        slots = new FeedbackMainPage.PhotoSlot[]{
                new FeedbackMainPage.PhotoSlot((ViewGroup) findRequiredView(ViewIds.photoSlot1)),
                new FeedbackMainPage.PhotoSlot((ViewGroup) findRequiredView(ViewIds.photoSlot2)),
                new FeedbackMainPage.PhotoSlot((ViewGroup) findRequiredView(ViewIds.photoSlot3)),
                new FeedbackMainPage.PhotoSlot((ViewGroup) findRequiredView(ViewIds.photoSlot4))
        };
        // The arguments false, true mean no optional button or group is looked up, and
        // validateInputs also demands at least one attachment.
        customSubmitLayout = new FeedbackMainPage.CustomSubmitLayout(
                (NestedScrollView) findRequiredView(ViewIds.dialogCustomScroll), false, true);
        // Each container carries a photo-slot id, which onClick maps back to slot index 0 to 3.
        for (FeedbackMainPage.PhotoSlot slot : slots) {
            slot.container.setOnClickListener(this);
        }
        TextView agreement1 = (TextView) findRequiredView(ViewIds.helpLink1);
        // setFlags replaces every paint flag with underline alone, which clears anti-aliasing, so
        // it is switched on again on the next line.
        agreement1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        agreement1.getPaint().setAntiAlias(true);
        agreement1.setOnClickListener(this);
        TextView agreement2 = (TextView) findRequiredView(ViewIds.helpLink2);
        agreement2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        agreement2.getPaint().setAntiAlias(true);
        agreement2.setOnClickListener(this);
    }

    /**
     * Throws IllegalArgumentException instead of returning null, so a layout missing an expected
     * id fails while the handler is being built rather than on a later click.
     */
    private View findRequiredView(int id) {
        View v = dialog.findViewById(id);
        if (v == null) {
            throw new IllegalArgumentException("ID does not reference a View inside this Dialog");
        }
        return v;
    }

    /**
     * Runs on the session executor. It tries the in-memory thumbnail and then the cached file on
     * disk. Only if both give nothing, or reading throws, does it scale the picked URI into a new
     * image file. Either success goes through cacheBitmap, which receives a file only in the
     * second case.
     */
    private void loadBitmap(final String fileName, final Context ctx, final FeedbackMainPage.PhotoSlot slot, final int index, final Uri uri) {
        Bitmap cached = sessionState.thumbnails.get(fileName);

        try {
            Bitmap b = cached == null ? FeedbackHelper.loadCachedImage(ctx, fileName) : cached;
            if (b != null) {
                cacheBitmap(slot, b, fileName, index, null);
                return;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        try {
            File dest = FeedbackHelper.getImageFile(ctx, fileName, true);
            Bitmap b = FeedbackHelper.saveScaledImage(ctx, uri, dest);
            // A null bitmap means no thumbnail and no attachment are added, and no error is shown
            // to the user.
            if (b != null) {
                cacheBitmap(slot, b, fileName, index, dest);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handlePickedImage(Context context, FeedbackMainPage.PhotoSlot slot, int index, Uri uri) {
        if (uri == null) return;
        // The name depends only on the URI text, so a second pick of the same item produces the
        // same name, is caught by the loop below and is ignored.
        final String fileName = FeedbackHelper.md5Hex(uri.toString().getBytes(StandardCharsets.UTF_8)) + ".png";

        // Check if this image has been added before
        for (FeedbackConfig.Attachment attachment : sessionState.config.getAttachments()) {
            if (attachment.name.equals(fileName)) {
                return;
            }
        }

        // Generate bitmap
        sessionState.executor.execute(() -> loadBitmap(fileName, context, slot, index, uri));
    }

    private static void showLoadError(Context context) {
        Toast.makeText(context, IdsHolder.StringIds.imagePickError, Toast.LENGTH_SHORT).show();
    }

    private void pickImage(FeedbackMainPage.PhotoSlot slot, int index) {
        // The context comes from the custom-form scroll view and is captured by both picker
        // callbacks.
        Context context = customSubmitLayout.scrollView.getContext();
        session.imagePicker.launch(context,
                uri -> handlePickedImage(context, slot, index, uri),
                () -> showLoadError(context));
    }

    /**
     * Runs on the main thread, posted from cacheBitmap. The image's remove button drops this
     * file's attachment, and the following slot, if there is one, becomes the placeholder for the
     * next pick.
     */
    private void showBitmapAndAdvance(FeedbackMainPage.PhotoSlot slot, Bitmap bitmap, String fileName, FeedbackMainPage.PhotoSlot next) {
        slot.showImage(bitmap, v -> onPreviewClicked(fileName, v));
        if (next != null) {
            next.showPlaceholder();
        }
    }

    private void cacheBitmap(FeedbackMainPage.PhotoSlot slot, Bitmap bitmap, String fileName, int index, @Nullable File file) {
        sessionState.thumbnails.remove(fileName);
        sessionState.thumbnails.put(fileName, bitmap);

        // Index 3 is the last of four slots and has no successor: index 1 opens slot 2 as a
        // placeholder, while index 3 gives null.
        FeedbackMainPage.PhotoSlot next = (index < 3) ? customSubmitLayout.slots[index + 1] : null;
        // View changes are posted to the main thread because this method is reached from the
        // executor.
        sessionState.executor.executeOnMain(() -> showBitmapAndAdvance(slot, bitmap, fileName, next));

        // A freshly written file is marked for deletion when the JVM exits. A cached hit arrives
        // without a file, so its path is resolved with the flag false instead of the true used
        // when writing.
        if (file != null) {
            file.deleteOnExit();
        } else {
            file = FeedbackHelper.getImageFile(slot.imageView.getContext(), fileName, false);
        }
        FeedbackConfig.Attachment attachment = new FeedbackConfig.Attachment(fileName, file);
        // The attachment is appended only after the thumbnail update has been posted, so list
        // order follows the order in which loads finish.
        sessionState.config.getAttachments().add(attachment);
    }

    /**
     * Walks the slots by index. Slot i shows attachment i while i is below the list size, the slot
     * at index size becomes the placeholder, and later slots are hidden. With two attachments,
     * slots 0 and 1 show images, slot 2 is the placeholder and slot 3 is hidden; with none, only
     * slot 0 shows.
     */
    private void refreshThumbnails() {
        List<FeedbackConfig.Attachment> attachments = sessionState.config.getAttachments();
        FeedbackMainPage.PhotoSlot[] slots = customSubmitLayout.slots;
        int index = -1;
        for (final FeedbackMainPage.PhotoSlot slot : slots) {
            index++;
            int size = attachments.size();
            if (size > index) {
                final String fileName = attachments.get(index).name;
                Bitmap bitmap = sessionState.thumbnails.get(fileName);
                // A missing thumbnail is reloaded from disk and kept in memory. If that also
                // fails, showImage ignores the null bitmap and the slot keeps its previous look.
                if (bitmap == null) {
                    try {
                        bitmap = FeedbackHelper.loadCachedImage(customSubmitLayout.scrollView.getContext(), fileName);
                        if (bitmap != null) {
                            sessionState.thumbnails.put(fileName, bitmap);
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                slot.showImage(bitmap, v -> onThumbnailClicked(fileName, v));
            } else if (size == index) {
                slot.showPlaceholder();
            } else {
                slot.hide();
            }
        }
    }

    private void onThumbnailClicked(String fileName, View v) {
        removeAttachment(fileName);
    }

    private void onPreviewClicked(String fileName, View v) {
        removeAttachment(fileName);
    }

    /**
     * Removes only the first attachment with this name, then redraws every slot, so the remaining
     * images move into lower slots.
     */
    private void removeAttachment(String fileName) {
        List<FeedbackConfig.Attachment> attachments = sessionState.config.getAttachments();
        Iterator<FeedbackConfig.Attachment> iterator = attachments.iterator();
        while (iterator.hasNext()) {
            FeedbackConfig.Attachment attachment = iterator.next();
            if (attachment.name.equals(fileName)) {
                iterator.remove();
                break;
            }
        }
        refreshThumbnails();
    }

    public void save() {
        sessionState.persist(customMode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Switches the dialog from its main content to the custom form, retitles it and draws the
        // slots from any attachments already in the config.
        if (id == ViewIds.customEntry) {
            session.customEnabled = false;
            customMode = true;
            session.enableCustom();
            findRequiredView(ViewIds.dialogMainContent).setVisibility(View.GONE);
            findRequiredView(ViewIds.dialogCustomScroll).setVisibility(View.VISIBLE);
            TextView titleView = (TextView) findRequiredView(ViewIds.title);
            titleView.setText(IdsHolder.StringIds.customTitle);
            refreshThumbnails();
        } else if (id == ViewIds.close) {
            dialog.dismiss();
            session.close();
        } else if (id == ViewIds.submit) {
            String name = customSubmitLayout.nameInput.getText().toString();
            // validateInputs runs before the empty-name check so every required label is recolored
            // even when the toast returns early.
            boolean valid = customSubmitLayout.validateInputs();
            if (name.isEmpty()) {
                Toast.makeText(customSubmitLayout.scrollView.getContext(), IdsHolder.StringIds.nameRequired, Toast.LENGTH_SHORT).show();
                return;
            }
            // When the name is present but the email or attachment check fails, the red labels are
            // the only feedback shown.
            if (!valid) return;
            String email = customSubmitLayout.emailInput.getText().toString();
            sessionState.config.setEmail(email);
            sessionState.config.setName(name);
            // The submit button and finish animation are looked up inside the custom scroll view,
            // and dismissing the dialog is passed as the completion action.
            sessionState.submit(
                    (Button) customSubmitLayout.scrollView.findViewById(ViewIds.submit),
                    (FeedbackAnimView) customSubmitLayout.scrollView.findViewById(ViewIds.finishAnim),
                    dialog::dismiss, true);
        } else if (id == ViewIds.photoSlot1) {
            pickImage(slots[0], 0);
        } else if (id == ViewIds.photoSlot2) {
            pickImage(slots[1], 1);
        } else if (id == ViewIds.photoSlot3) {
            pickImage(slots[2], 2);
        } else if (id == ViewIds.photoSlot4) {
            pickImage(slots[3], 3);
        } else if (id == ViewIds.helpLink1 || id == ViewIds.helpLink2) {
            Uri uri = Uri.parse("https://support.google.com/googleplay/answer/2850369");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Opens the help page through the logging wrapper below.
            safedk_Context_startActivity(v.getContext(), intent);
        }
    }

    // Logs the call for SafeDK, then starts the activity if an intent is given.
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
