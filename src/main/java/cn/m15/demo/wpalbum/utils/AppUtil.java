package cn.m15.demo.wpalbum.utils;

import android.app.Activity;

import cn.m15.demo.wpalbum.activity.WpDetailActivity;

public class AppUtil {

    /**
     * Opens the package's store page: the store app first, the web page when there is none.
     */
    public static void gotoDownloadApk(Activity activity, String packageName) {
        // Delegates to WpDetailActivity, so its fallbacks apply here too.
        WpDetailActivity.goToGooglePlay(activity, packageName);
    }
}
