// Stand-in for the ad library (not on Maven Central): shows the ad image with a close button and
// reports exactly one status per dialog on the UI thread.
package com.peldevik.ads.lib.core.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AdDialog extends Dialog {
    public enum Status {
        ADVERTISEMENT_DISPLAY_SUCCESS,
        ADVERTISEMENT_CLICK_SUCCESS,
        ADVERTISEMENT_DISPLAY_FAIL
    }

    public interface Listener {
        void onStatus(Status status);
    }

    private final Activity activity;
    private final Listener listener;
    private final Bitmap image;
    private boolean shown;
    private boolean reported;

    public AdDialog(Activity activity, Listener listener, Bitmap image, String adKey) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.image = image;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(activity);

        ImageView imageView = new ImageView(activity);
        imageView.setId(android.R.id.icon);
        imageView.setImageBitmap(image);
        imageView.setContentDescription(adKey);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(Status.ADVERTISEMENT_CLICK_SUCCESS);
                dismiss();
            }
        });
        root.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        Button close = new Button(activity);
        close.setId(android.R.id.closeButton);
        close.setText("X");
        close.setMinWidth(0);
        close.setMinHeight(0);
        close.setMinimumWidth(0);
        close.setMinimumHeight(0);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        int size = (int) (36 * activity.getResources().getDisplayMetrics().density);
        root.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));

        setContentView(root);
    }

    /** Shows nothing and reports DISPLAY_FAIL when the activity is gone or there is no image. */
    @Override
    public void show() {
        if (image == null || activity.isFinishing() || activity.isDestroyed()) {
            report(Status.ADVERTISEMENT_DISPLAY_FAIL);
            return;
        }
        super.show();
        shown = true;
    }

    /** Any close after the dialog showed (close button, back, dismiss) reports DISPLAY_SUCCESS. */
    @Override
    public void dismiss() {
        super.dismiss();
        if (shown) {
            report(Status.ADVERTISEMENT_DISPLAY_SUCCESS);
        }
    }

    private void report(final Status status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (reported) {
                    return;
                }
                reported = true;
                if (listener != null) {
                    listener.onStatus(status);
                }
            }
        });
    }
}
