/*
 * Looks up the advertising id on a new thread for each call, because the Play services lookup
 * blocks, and hands the id to the callback.
 */
package gaid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import util.Logger;

/** Reads the Google advertising id off the main thread. */
public class GoogleAdIdReader {
    public interface AdIdCallback {
        void onPlayAdIdRead(String adId);
    }

    /** Calls back with the id once read; not at all when Google Play services can't give it. */
    public static void read(final Context context, final AdIdCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The callback runs on this background thread, not the main thread, and an
                    // exception it throws is caught below and logged as a failed read.
                    callback.onPlayAdIdRead(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                } catch (Exception e) {
                    Logger.error("GoogleAdIdReader", "advertising id not read: " + e);
                }
            }
        }, "GoogleAdIdReader").start();
    }
}
