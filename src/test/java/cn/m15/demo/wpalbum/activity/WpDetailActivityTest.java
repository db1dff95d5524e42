/*
 * Tests the wallpaper pager: opening at a given wallpaper, its counter, paging, and state across
 * recreation. It also covers the ad view for premium and non-premium users and the download
 * button's fallback from store app to browser to a toast. open builds the launch Intent through
 * WpDetailActivity.goToActivity, and each test then drives the activity through Robolectric.
 */
package cn.m15.demo.wpalbum.activity;

import static cn.m15.demo.wpalbum.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m15.demo.wpalbum.TestServer;
import cn.m15.demo.wpalbum.model.Wallpaper;
import cn.m15.demo.wpalbum.model.WpAlbumDetail;
import com.gau.go.launcherex.theme.classic.ThemeOperations;
import com.gomo.alock.theme.loveyou.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WpDetailActivityTest {
    @Rule
    public TestServer mServer = new TestServer();

    @After
    public void notPremium() {
        ThemeOperations.setPremiumUserForTest(false);
    }

    /**
     * The pager as the album grid opens it, at the given wallpaper of three.
     */
    private static ActivityController<WpDetailActivity> open(int index) {
        // This plain activity serves only as the starter whose started Intent is captured.
        Activity grid = Robolectric.buildActivity(Activity.class).create().get();
        WpAlbumDetail album = new WpAlbumDetail();
        album.mPackageName = "com.example.theme.roses";
        album.mWallpapers = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Image URLs point at the test server, so the pager's images can really load.
            album.mWallpapers.add(new Wallpaper(grid.getString(R.string.wpa_server_url) + "img/rose" + i));
        }
        WpDetailActivity.goToActivity(grid, index, album);
        // The controller is not yet created, so each test picks setup or only create.
        return Robolectric.buildActivity(WpDetailActivity.class, shadowOf(grid).getNextStartedActivity());
    }

    private static String counter(Activity activity) {
        // Joins the two counter texts; at index 1 of three the result is 2 / 3, so the shown
        // number is one-based.
        return ((TextView) activity.findViewById(R.id.tv_wp_current_index)).getText().toString()
                + ((TextView) activity.findViewById(R.id.tv_wp_amount)).getText();
    }

    @Test
    public void pagerOpensAtWallpaperCountsSwipesAndKeepsPageOnRotation() {
        ActivityController<WpDetailActivity> controller = open(1).setup();
        ViewPager pager = controller.get().findViewById(R.id.vp_wallpaper);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 3", counter(controller.get()));

        pager.setCurrentItem(2);
        assertEquals("3 / 3", counter(controller.get()));

        // recreate destroys and rebuilds the activity with saved state, so the page must come back
        // as 2, not as the launch index 1.
        controller.recreate();
        ViewPager restored = controller.get().findViewById(R.id.vp_wallpaper);
        assertEquals(2, restored.getCurrentItem());
        assertEquals("3 / 3", counter(controller.get()));
        // Passes once every attached page's ImageView has a drawable, that is, once images have
        // loaded from the test server after recreation.
        idleUntil(() -> {
            for (int i = 0; i < restored.getChildCount(); i++) {
                if (((ImageView) restored.getChildAt(i)).getDrawable() == null) {
                    return false;
                }
            }
            return restored.getChildCount() > 0;
        });
    }

    @Test
    public void nonPremiumUserGetsAnAdRequestWhoseFailureHidesTheView() {
        WpDetailActivity activity = open(0).create().get();
        View ad = activity.findViewById(R.id.ad_view);
        // Right after create the ad view is visible; running the main looper lets the ad request
        // fail and hide it.
        assertEquals(View.VISIBLE, ad.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void premiumUserGetsNoAdRequestAndAHiddenView() {
        ThemeOperations.setPremiumUserForTest(true);
        WpDetailActivity activity = open(0).create().get();
        // With the flag set, the view is already hidden after create, without running the looper.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
    }

    private static void install(String packageName, String scheme) throws Exception {
        // Registers an activity for the package that handles ACTION_VIEW with the given scheme, so
        // the package manager resolves such Intents to it.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void downloadOpensStoreAppWithReferrerElseBrowserElseToast() throws Exception {
        WpDetailActivity activity = open(0).setup().get();
        // Makes startActivity fail when nothing resolves the Intent, so each fallback step is
        // reached only when the step before it has no handler.
        shadowOf(activity.getApplication()).checkActivities(true);
        View download = activity.findViewById(R.id.btn_download);
        download.performClick();
        // With no handler at all, the click ends in this toast.
        assertEquals(activity.getString(R.string.wpa_no_google_play_or_browser), ShadowToast.getTextOfLatestToast());

        install("com.example.browser", "https");
        download.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // Only a browser exists, so the store's web page opens.
        assertEquals("play.google.com", browser.getData().getHost());

        install("com.android.vending", "market");
        download.performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        // Once a market handler exists the store app is preferred. The Intent is pinned to its
        // package, with the album's package as id and this exact referrer.
        assertEquals("com.android.vending", market.getPackage());
        assertEquals("com.example.theme.roses", market.getData().getQueryParameter("id"));
        assertEquals("utm_source=com.gau.go.launcherex_theme&utm_medium=Hyperlink&utm_campaign=com.gau.go.launcherex_theme",
                market.getData().getQueryParameter("referrer"));
    }
}
