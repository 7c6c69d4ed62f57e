// Stand-in for the ad library (not on Maven Central): downloads an ad image off the UI thread
// and answers once on the UI thread.
package com.peldevik.ads.lib.core.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AdLoader {
    private static final int TIMEOUT_MS = 5000;

    public enum Status {
        DOWNLOAD_SUCCESS,
        DOWNLOAD_FAIL,
        DOWNLOAD_CANCEL
    }

    public interface Listener {
        void onResult(Status status, Bitmap image);
    }

    public AdLoader() {
    }

    /**
     * Downloads and decodes the image at url on a background thread, then reports the result on
     * the activity's UI thread: CANCEL if the activity is finishing or destroyed by then, FAIL on
     * any error or an undecodable image, SUCCESS otherwise.
     */
    public void load(final Activity activity, final String url, final Listener listener) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap image = download(url);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            listener.onResult(Status.DOWNLOAD_CANCEL, null);
                        } else if (image == null) {
                            listener.onResult(Status.DOWNLOAD_FAIL, null);
                        } else {
                            listener.onResult(Status.DOWNLOAD_SUCCESS, image);
                        }
                    }
                });
            }
        }, "AdLoader");
        worker.setDaemon(true);
        worker.start();
    }

    private static Bitmap download(String url) {
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    return null;
                }
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
