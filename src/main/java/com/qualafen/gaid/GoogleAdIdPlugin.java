/*
 * Fetches the Google Advertising ID on a background thread and passes it, or an empty string on
 * any failure, to a callback on the main thread.
 */
package com.qualafen.gaid;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * GoogleAdIdPlugin
 *
 * A lightweight Android helper for Unity that fetches the Google Advertising ID (GAID)
 * asynchronously.
 */
public class GoogleAdIdPlugin {

    /**
     * Callback interface to return the fetched Ad ID asynchronously.
     */
    public interface Callback {
        void onAdIdReceived(String adId);
    }

    /**
     * Fetches the Google Advertising ID asynchronously.
     *
     * @param context  App or Activity context
     * @param callback Callback invoked with the Ad ID on the main (UI) thread
     */
    public static void getAdIdAsync(final Context context, final Callback callback) {
        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread,
        // so the callback can touch the UI.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Stays empty when the lookup throws or returns no info, so callers cannot tell a
                // failure from a missing ID.
                String adId = "";
                try {
                    // Call must be off the main thread
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                    if (adInfo != null) {
                        // The ID is returned regardless of the limit-ad-tracking setting.
                        adId = adInfo.getId();
                    }
                } catch (Exception e) {
                }
                return adId; // "" on failure
            }

            @Override
            protected void onPostExecute(String adId) {
                // With a null callback the lookup still runs, but its result is dropped.
                if (callback != null) callback.onAdIdReceived(adId);
            }
        }.execute();
    }
}
