/*
 * A headless fragment that owns the activity-result launchers used to pick an image. A launcher
 * holder is created in onCreate and unregistered in onDestroy. The request methods return false
 * while no holder exists. On API 33 and up an image request asks for READ_MEDIA_IMAGES, and on API
 * 28 and below it asks for READ_EXTERNAL_STORAGE; in both cases a content picker opens once access
 * is allowed. API 29 to 32 opens a document picker with no permission step. The chosen Uri goes to
 * the callback of the latest request.
 */
package feedback.dialog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import java.util.Objects;

public final class FeedbackFragment extends Fragment {
    /**
     * Null before onCreate and after onDestroy. Every request method checks it first.
     */
    private FeedbackFragment.ResultLauncherHolder delegate;

    static FeedbackFragment newInstance() {
        FeedbackFragment fragment = new FeedbackFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Returns true once the permission request is launched, not once a file is picked. The Uri
     * arrives later through callback, or cancelCallback runs if no access is granted.
     */
    public boolean requestFile(Context context, String permission, String mimeType, ActivityResultCallback callback, Runnable cancelCallback) {
        if (delegate == null) {
            return false;
        } else {
            delegate.launchPermission(context, permission, mimeType, callback, cancelCallback);
            return true;
        }
    }

    public boolean requestDocument(String mimeType, ActivityResultCallback callback, Runnable cancelCallback) {
        if (delegate == null) {
            return false;
        } else {
            delegate.launchDocument(mimeType, callback, cancelCallback);
            return true;
        }
    }

    public boolean requestImage(Context context, ActivityResultCallback callback, Runnable cancelCallback) {
        // API 34 and API 33 take the same READ_MEDIA_IMAGES path.
        if (Build.VERSION.SDK_INT >= 34) {
            return requestFile(context, Manifest.permission.READ_MEDIA_IMAGES, "image/*", callback, cancelCallback);
        }
        else if(Build.VERSION.SDK_INT > 32) {
            return requestFile(context, Manifest.permission.READ_MEDIA_IMAGES, "image/*", callback,cancelCallback);
        }
        else if(Build.VERSION.SDK_INT <= 28) {
            return this.requestFile(context, Manifest.permission.READ_EXTERNAL_STORAGE, "image/*", callback, cancelCallback);
        }else {
            // API 29 to 32 skip the permission step and open the system document picker.
            return requestDocument("image/*", callback,cancelCallback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A holder left from an earlier create is unregistered before a new one replaces it.
        if (this.delegate != null) {
            this.delegate.unregisterAll();
            this.delegate = null;
        }

        // Launchers are registered here, during creation, because registering after the fragment
        // has started throws IllegalStateException.
        this.delegate = new FeedbackFragment.ResultLauncherHolder(this);
    }

  @Override
    public void onDestroy() {
        if (this.delegate != null) {
            this.delegate.unregisterAll();
        }

        this.delegate = null;
        super.onDestroy();
    }

    /**
     * Holds the three launchers and the callbacks of the latest request. The holder is itself the
     * result callback for both picker launchers.
     */
    private static class ResultLauncherHolder implements ActivityResultCallback {
        private final ActivityResultLauncher permissionLauncher;
        private final ActivityResultLauncher contentLauncher;
        private final ActivityResultLauncher documentLauncher;
        /**
         * Each launch overwrites it, so only the latest request's callback receives a Uri.
         */
        ActivityResultCallback resultCallback;
        /**
         * Only launchPermission sets it. It ties the next permission result to that request's
         * context, MIME type and error callback.
         */
        Consumer resultConsumer;

        public ResultLauncherHolder(Fragment fragment) {
            // The result goes through resultConsumer so it can reach the request that launched it.
            permissionLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), (result) -> {
                this.dispatchPermission(result);
            });
            contentLauncher = fragment.registerForActivityResult(new ActivityResultContracts.GetContent(), this);
            documentLauncher = fragment.registerForActivityResult(new ActivityResultContracts.OpenDocument(), this);
        }

        // Partial media access still lets the user pick an image
        private void onPermissionResult(Context ctx, String requestedMimeType, Runnable errorCallback, Boolean isGranted) {
            int imagesCheck = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_IMAGES);
            int selectedCheck = ContextCompat.checkSelfPermission(ctx, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
            Log.i("SampleFacebook","isGranted="+isGranted+",check1="+imagesCheck+",check2="+selectedCheck);

            // Any one grant opens the content picker.
            if (isGranted || imagesCheck == PackageManager.PERMISSION_GRANTED || selectedCheck == PackageManager.PERMISSION_GRANTED) {
                // The picked Uri comes back through onActivityResult on this holder.
                contentLauncher.launch(requestedMimeType);
            }

            else {
                // With no error callback, a denial is dropped without any notice.
                if (errorCallback == null) {
                    return;
                }

                errorCallback.run();
            }
        }

        private void dispatchPermission(Boolean granted) {
            Consumer resultConsumer = this.resultConsumer;
            // No consumer exists before the first launchPermission on this holder, so such a
            // result is ignored.
            if (resultConsumer == null) {
                return;
            }

            resultConsumer.accept(granted);
        }

        private void unregisterAll() {
            permissionLauncher.unregister();
            contentLauncher.unregister();
            documentLauncher.unregister();
        }

        public void launchPermission(Context ctx, String permission, String mimeType, ActivityResultCallback callback, Runnable errorCallback) {
            // Permission, MIME type and callback must be non-null. The error callback may be null.
            Objects.requireNonNull(permission);
            Objects.requireNonNull(mimeType);
            Objects.requireNonNull(callback);

            resultCallback = callback;

            this.resultConsumer = (Consumer<Boolean>) (result) -> {
                onPermissionResult(ctx, mimeType, errorCallback, result);
            };
            permissionLauncher.launch(permission);
        }

        public void launchDocument(String mimeType, ActivityResultCallback callback, Runnable errorCallback)
        {
            // Only the callback is checked. mimeType goes into the array as given.
            Objects.requireNonNull(callback);
            resultCallback = callback;
            // OpenDocument takes an array of MIME types, so the single type is wrapped in one.
            documentLauncher.launch(new String[] {mimeType});
        }


        public void deliverUri(Uri result) {
            // Each launch method sets resultCallback before its launcher runs. A holder made when
            // the activity was recreated has none, and the result is dropped.
            if (resultCallback != null) {
                resultCallback.onActivityResult(result);
            }
        }


        @Override
        public void onActivityResult(Object result) {
            // GetContent and OpenDocument both return a Uri, which is null when the user cancels,
            // so the cast holds, and a null is also passed on to the callback.
            deliverUri((Uri) result);
        }
    }
}
