/*
 * Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads). An ad service is not rebuilt
 * here and there is none to reach, so this is a plain view: it takes the request and reports a
 * failed load (no fill) to its listener on the main thread. destroy() stops that report.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;

    private final Runnable mFailLoad = new Runnable() {
        @Override
        public void run() {
            if (mAdListener != null) {
                mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        }
    };

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Ignores the request and always fails with no fill, unlike the real AdView, which fetches an
     * ad.
     */
    public void loadAd(AdRequest request) {
        mHandler.post(mFailLoad);
    }

    public void destroy() {
        mHandler.removeCallbacks(mFailLoad);
    }
}
