package cn.m15.demo.wpalbum.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of every activity here.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * True while the activity exists and is neither finishing nor destroyed, so late callbacks may
     * touch its views.
     */
    public static boolean isAvailable(BaseActivity activity) {
        // isFinishing stays false for an activity destroyed by a configuration change, so both
        // checks are needed before touching views.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
