package cn.m15.demo.wpalbum.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

public class ViewUtil {

    /**
     * Finds a view by id, typed to what the caller assigns it to.
     */
    public static <T extends View> T findView(View view, int id) {
        // The cast to T is unchecked. A wrong type fails with ClassCastException where the caller
        // assigns it.
        return view.findViewById(id);
    }

    public static <T extends View> T findView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static void removeGlobalOnLayoutListener(View view,
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        // The listener must be the same instance that was added, or nothing is removed.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
