/*
 * Holds what one feedback session shares between its pages: the config being built, photo
 * thumbnails, an HTTP client, and an executor that splits work between one background thread and
 * the main thread. submit sends the config through FeedbackApi in the background and reports back
 * on the main thread. On success it marks the session as sent, and persist reads that flag to
 * decide whether FeedbackManager keeps the config as a draft. The install identifier sent with
 * each feedback is created on first use and stored in shared preferences.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import com.ixtafen.feedback.view.FeedbackAnimView;

import feedback.dialog.FeedbackDialogs;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The data of one feedback session and its sending. */
public final class SessionState {
    /** Photo thumbnails by file name. */
    public final Map<String, Bitmap> thumbnails = FeedbackHelper.createLruMap(8);
    public final Executor executor = new Executor();
    public final FeedbackConfig config;
    /** The look of the dialogs this session opens. */
    public final FeedbackDialogs.FeedbackConfig dialogConfig;
    final HttpClient httpClient = new HttpClient();
    private final Context context;
    private final Runnable onSubmitted;
    private boolean submitted;

    SessionState(Context context, FeedbackConfig config, FeedbackDialogs.FeedbackConfig dialogConfig, Runnable onSubmitted) {
        this.context = context;
        this.config = config;
        this.dialogConfig = dialogConfig;
        this.onSubmitted = onSubmitted;
    }

    /** Keeps the feedback for the next dialog when the user filled the form and did not send it. */
    public void persist(boolean formUsed) {
        // The config is kept only when the form was used and no send has succeeded; in every other
        // case null is passed instead.
        FeedbackManager.getInstance().keepDraft(formUsed && !submitted ? config : null);
    }

    /**
     * Sends the feedback off the main thread; meanwhile the button is disabled and progress spins.
     * Once the server took it, onSent runs and the finish page shows; else a toast tells it failed.
     */
    public void submit(Button button, FeedbackAnimView progress, Runnable onSent, boolean anonymous) {
        // The button and progress are switched before the work is queued. They are restored on the
        // main thread whether the send worked or not.
        button.setEnabled(false);
        progress.showEmptyState();
        // Read on the calling thread before the work is queued, so the preferences lookup happens
        // there and not on the feedback thread.
        String identifier = identifier();
        executor.execute(() -> {
            boolean sent;
            try {
                // An IOException counts as a failed send, the same as a false result.
                sent = FeedbackApi.submitFeedback(httpClient, config, anonymous, identifier);
            } catch (IOException e) {
                sent = false;
            }
            // Copied into an effectively final local because the lambda below cannot capture the
            // reassigned sent.
            boolean result = sent;
            executor.executeOnMain(() -> {
                button.setEnabled(true);
                progress.showContentState();
                if (!result) {
                    Toast.makeText(context, IdsHolder.StringIds.sendError, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Set only after a successful send and only on the main thread. onSent runs before
                // the session's onSubmitted.
                submitted = true;
                onSent.run();
                onSubmitted.run();
            });
        });
    }

    /** This installation's feedback identifier, made once. */
    private String identifier() {
        SharedPreferences prefs = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
        String identifier = prefs.getString("identifier", null);
        if (identifier == null) {
            // A random UUID written with apply, which updates memory at once and the disk later.
            // Later calls and later sessions read the same value.
            identifier = UUID.randomUUID().toString();
            prefs.edit().putString("identifier", identifier).apply();
        }
        return identifier;
    }

    /** Runs work on the feedback thread (one at a time, in order) and view updates on the main thread. */
    public static final class Executor {
        /**
         * Static, so all sessions share one thread. Work from every session runs in queue order,
         * never in parallel, and the daemon thread does not keep the process alive.
         */
        private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "feedback");
            thread.setDaemon(true);
            return thread;
        });
        /**
         * Bound to the main looper, so posted work runs on the UI thread in posting order.
         */
        private final Handler main = new Handler(Looper.getMainLooper());

        public void execute(Runnable work) {
            BACKGROUND.execute(work);
        }

        public void executeOnMain(Runnable work) {
            main.post(work);
        }
    }
}
