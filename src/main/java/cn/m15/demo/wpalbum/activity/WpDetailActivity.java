/*
 * Shows the wallpapers of one album as swipeable full-screen pages and sends the user to the
 * album's app store listing. Callers start it through goToActivity, which puts the album and a
 * start index into the intent. onCreate reads them back, builds the pager, and keeps mCurrentIndex
 * in step with swipes so that onSaveInstanceState and the action-bar counter can use it. The
 * counter view exists only once onCreateOptionsMenu has run, so updateCurrentIndex does nothing
 * until then. A bottom banner ad loads unless the user is premium, and the download button tries
 * the store app first and a browser second.
 */
package cn.m15.demo.wpalbum.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m15.demo.wpalbum.model.Wallpaper;
import cn.m15.demo.wpalbum.model.WpAlbumDetail;
import cn.m15.demo.wpalbum.utils.ImageUrlUtil;
import cn.m15.demo.wpalbum.utils.ViewUtil;

import com.gau.go.launcherex.theme.classic.ThemeOperations;
import com.gomo.alock.theme.loveyou.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WpDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Query suffix added right after the package id in both the market: and https: store URIs,
     * which is why it starts with an ampersand.
     */
    private static final String GP_REFERRER = "&referrer=utm_source%3Dcom.gau.go.launcherex_theme%26utm_medium%3DHyperlink%26utm_campaign%3Dcom.gau.go.launcherex_theme";

    private static final String ARGS_WP_ALBUM = "wp_album";
    private static final String ARGS_CURRENT_INDEX = "current_index";

    private WpAlbumDetail mWpAlbum;
    private int mCurrentIndex;
    private TextView mCurrentIndexTv;
    private AdView mAdView;

    public static void goToActivity(Activity activity, int curIndex, WpAlbumDetail wpAlbum) {
        // Nothing starts when the album or its wallpaper list is null, so onCreate and
        // onCreateOptionsMenu can read mWpAlbum.mWallpapers without checks.
        if (wpAlbum != null && wpAlbum.mWallpapers != null) {
            Intent intent = new Intent(activity, WpDetailActivity.class);
            intent.putExtra(ARGS_CURRENT_INDEX, curIndex);
            intent.putExtra(ARGS_WP_ALBUM, wpAlbum);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wp_detail);

        Intent intent = getIntent();
        mWpAlbum = intent.getParcelableExtra(ARGS_WP_ALBUM);

        // A fresh launch takes the index from the caller. After recreation, the page saved in
        // onSaveInstanceState wins, so rotating the device keeps the current wallpaper.
        if (savedInstanceState == null) {
            mCurrentIndex = intent.getIntExtra(ARGS_CURRENT_INDEX, 0);
        } else {
            mCurrentIndex = savedInstanceState.getInt(ARGS_CURRENT_INDEX, 0);
        }

        ViewUtil.findView(this, R.id.btn_download).setOnClickListener(this);

        ViewPager viewPager = ViewUtil.findView(this, R.id.vp_wallpaper);
        viewPager.setAdapter(new WpPagerAdapter(this, mWpAlbum.mWallpapers));
        // setCurrentItem runs before the listener is added, so this first jump does not go through
        // onPageSelected; mCurrentIndex already holds that value.
        viewPager.setCurrentItem(mCurrentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrentIndex = position;
                updateCurrentIndex();
            }
        });

        loadBottomAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARGS_CURRENT_INDEX,  mCurrentIndex);
    }

    private void loadBottomAd() {
        mAdView = ViewUtil.findView(this, R.id.ad_view);
        // Premium users get no ad request at all; the view is only hidden.
        if (ThemeOperations.isPremiumUser(getApplicationContext())) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    // The failure callback can arrive after the activity is finished, so the view
                    // is hidden only while isAvailable accepts this activity.
                    if (isAvailable(WpDetailActivity.this)) {
                        mAdView.setVisibility(View.GONE);
                    }
                }
            });

            mAdView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected void onDestroy() {
        // mAdView is set in every run of onCreate that reaches loadBottomAd, so the banner is
        // destroyed even when it was hidden for a premium user.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wpa_wp_detail, menu);
        // The counter layout is inflated on its own and set as the menu item's action view. The
        // total is written once because mWpAlbum is assigned only in onCreate.
        View menuView = LayoutInflater.from(this).inflate(R.layout.menu_wpa_wp_detail, null);
        TextView wpAmountTv = ViewUtil.findView(menuView, R.id.tv_wp_amount);
        wpAmountTv.setText(String.valueOf(mWpAlbum.mWallpapers.size()));

        mCurrentIndexTv = ViewUtil.findView(menuView, R.id.tv_wp_current_index);
        // First call with mCurrentIndexTv set, so the counter shows the page chosen in onCreate or
        // any page swiped to before the menu was built.
        updateCurrentIndex();

        MenuItemCompat.setActionView(menu.findItem(R.id.menu_wp_detail), menuView);
        return true;
    }

    private void updateCurrentIndex() {
        if (mCurrentIndexTv != null) {
            // Turns the zero-based page into a one-based label, e.g. page 3 shows "4 / ". The max
            // keeps an index of -1 showing "1 / ". The total follows in tv_wp_amount.
            int index = Math.max(1, mCurrentIndex + 1);
            mCurrentIndexTv.setText(String.format("%d / ", index));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download:
                goToGooglePlay(this, mWpAlbum.mPackageName);
                break;

            default:
                break;
        }
    }

    public static void goToGooglePlay(Context ctx, String packageName) {
        // A null context or an empty package name is ignored and nothing is shown.
        if (ctx == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        Uri uri = Uri.parse("market://details?id=" + packageName + GP_REFERRER);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Limiting the intent to the Play Store package makes startActivity throw
        // ActivityNotFoundException when that app is missing, which leads to the browser fallback
        // below.
        marketIntent.setPackage("com.android.vending");
        // A non-activity context has no task to join, so it needs FLAG_ACTIVITY_NEW_TASK. From an
        // activity, NO_HISTORY keeps the store page out of the back stack once the user leaves it.
        if (ctx instanceof Activity) {
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        } else {
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            gotoGooglePlayBrowser(ctx, packageName);
        }
    }

    private static void gotoGooglePlayBrowser(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        Uri browserUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + GP_REFERRER);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, browserUri);
        // Always a new task, whatever kind of context was passed. If no browser handles the https
        // URI either, only a toast is shown.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.wpa_no_google_play_or_browser), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates one ImageView page per wallpaper and loads its image only after layout, when the
     * page size is known.
     */
    private static class WpPagerAdapter extends PagerAdapter {
        private Context mContext;
        private ArrayList<Wallpaper> mWallpaperList;

        public WpPagerAdapter(Context ctx, ArrayList<Wallpaper> wallpapers) {
            // Keeps the application context, so the adapter and its Picasso calls hold no
            // reference to the activity.
            mContext = ctx.getApplicationContext();
            mWallpaperList = wallpapers;
        }

        @Override
        public int getCount() {
            return mWallpaperList == null ? 0 : mWallpaperList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final Wallpaper wallpaper = mWallpaperList.get(position);
            final ImageView imageView = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.item_wpa_pager_wallpaper, container, false);
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first callback so each page loads its image once. If that
                    // first layout gives a zero width or height, no request is made and none
                    // follows.
                    ViewUtil.removeGlobalOnLayoutListener(imageView, this);

                    int width = imageView.getWidth();
                    int height = imageView.getHeight();
                    if (width > 0 && height > 0) {
                        // The thumbnail URL is asked for at the measured width, and resize plus
                        // centerCrop fill the page exactly, cropping any overflow.
                        Picasso.with(mContext).load(ImageUrlUtil.getThumb(wallpaper.mSource, width))
                                .resize(width, height)
                                .centerCrop()
                                .into(imageView);
                    }
                }
            });

            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
