/*
 * Retries sending a stored install referrer, at most one attempt in flight per raised flag.
 * reupload reads the URL saved under key "s" in the private ".installRef" preferences and opens it
 * on a new thread, using only the response code. A 200 reply logs success and clears the stored
 * value through reset, so later calls find nothing to send. The shared flag decides whether the
 * next reupload call tries again.
 */
package app.filter;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class InstallReferrer {
  /**
   * Starts true, so the first reupload call in the process attempts a send; the worker thread sets
   * it again to allow a retry.
   */
  private static AtomicBoolean reuploadPending = new AtomicBoolean(true);

  static void reset(Context context) {
    clearReferrer(context);
  }

  private static String getStoredReferrer(Context context) {
    return context.getSharedPreferences(".installRef", Context.MODE_PRIVATE).getString("s", null);
  }

  public static void reupload(Context context) {
    if (reuploadPending.get()) {
      // Lowered before the thread starts, so later calls skip until the worker raises it again.
      reuploadPending.set(false);
      String referrer = getStoredReferrer(context);
      // With no stored referrer the flag stays lowered, so no later call in this process tries
      // again.
      if (!TextUtils.isEmpty(referrer)) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              // Reading the response code makes the request; HttpURLConnection sends a GET by
              // default.
              int status = ((HttpURLConnection) new URL(referrer).openConnection()).getResponseCode();
              if (status == HttpURLConnection.HTTP_OK) {
                NativeAdLog.info("reUpload install successfully");
                reset(context);
              } else if (status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // A server error is not retried; any other failure is.
                reuploadPending.set(true);
              }
            } catch (Exception e) {
              e.printStackTrace();
              // A malformed URL or a network error raises the flag, so the next reupload call
              // retries.
              reuploadPending.set(true);
            }
          }
        }).start();
      }
    }
  }

  private static void clearReferrer(Context context) {
    context.getSharedPreferences(".installRef", Context.MODE_PRIVATE).edit().remove("s").apply();
  }
}
