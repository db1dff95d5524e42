/*
 * Stand-in for the theme host's premium check, which is not to be had here. It answers "not
 * premium"; only a test's own call to setPremiumUserForTest makes it answer otherwise.
 */
package com.gau.go.launcherex.theme.classic;

import android.content.Context;

public class ThemeOperations {
    private static boolean sPremiumForTest;

    public static boolean isPremiumUser(Context context) {
        return sPremiumForTest;
    }

    /**
     * For tests only; nothing in the app calls it.
     */
    public static void setPremiumUserForTest(boolean premium) {
        sPremiumForTest = premium;
    }
}
