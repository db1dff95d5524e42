/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), with the one callback
 * the app uses. See AdView.
 */
package com.google.android.gms.ads;

/**
 * Only onAdFailedToLoad is here; the real AdListener also has onAdLoaded and onAdOpened.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
