/*
 * Loads one wallpaper album from the server and shows its cover and description in a grid header
 * above two-column wallpaper tiles. requestChangeWpAlbum sends a ChangeWpAlbumReq built from
 * mReqParams. The reply lands in onResult or onError, and both end the refresh state through
 * onRequestFinished. mReqParams holds how many results have arrived and the id of the last album,
 * and it goes with every request. Both values and the album are saved across recreation instead of
 * being fetched again, and tapping a tile opens WpDetailActivity at that wallpaper.
 */
package cn.m15.demo.wpalbum.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.m15.demo.wpalbum.activity.BaseActivity;
import cn.m15.demo.wpalbum.activity.WpDetailActivity;
import cn.m15.demo.wpalbum.api.ChangeWpAlbumReq;
import cn.m15.demo.wpalbum.api.base.ApiError;
import cn.m15.demo.wpalbum.api.base.ParseJsonResponseListener;
import cn.m15.demo.wpalbum.model.Wallpaper;
import cn.m15.demo.wpalbum.model.WpAlbumDetail;
import cn.m15.demo.wpalbum.utils.ImageUrlUtil;
import cn.m15.demo.wpalbum.utils.ViewUtil;
import cn.m15.demo.wpalbum.views.HeaderGridView;

import com.gomo.alock.theme.loveyou.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WpAlbumDetailFragment extends Fragment implements ParseJsonResponseListener.ResultListener<WpAlbumDetail>,
        ParseJsonResponseListener.ApiErrorListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String ARGS_WP_ALBUM = "wp_album";
    private static final String ARGS_REQ_COUNT = "req_count";
    private static final String ARGS_LAST_ID = "last_id";

    private ProgressBar mProgressBar;
    private HeaderGridView mGridView;
    private ImageView mRefreshBtn;
    private ImageView mCoverIv;
    private TextView mDescTv;
    private ListAdapter mListAdapter;
    private AlertDialog mNoConnectionDialog;
    private ProgressDialog mRefreshingDialog;

    private ChangeWpAlbumReq mChangeWpAlbumReq;
    private ChangeWpAlbumReq.Params mReqParams;
    private WpAlbumDetail mWpAlbum;

    private int mCoverWidth;
    private int mCoverHeight;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_wp_album_detail, container, false);

        mProgressBar = ViewUtil.findView(contentView, R.id.progressbar);
        mGridView = ViewUtil.findView(contentView, R.id.lv_wp_album);
        // Created before any request or restore, because the request, onSaveInstanceState and the
        // callbacks all read and update this one object.
        mReqParams = new ChangeWpAlbumReq.Params();

        initHeadView();
        mGridView.setOnItemClickListener(this);
        mListAdapter = new ListAdapter(getActivity());
        mGridView.setAdapter(mListAdapter);

        mRefreshBtn = ViewUtil.findView(contentView, R.id.iv_change_wp_album);
        mRefreshBtn.setOnClickListener(this);

        // On first creation, the grid and refresh button stay hidden behind the spinner until
        // onResult or onError. After recreation, the saved album is shown at once without a
        // network call.
        if (savedInstanceState == null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
            mRefreshBtn.setVisibility(View.GONE);

            requestChangeWpAlbum();
        } else {
            mProgressBar.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            mRefreshBtn.setVisibility(View.VISIBLE);

            mReqParams.mReqCount = savedInstanceState.getInt(ARGS_REQ_COUNT, 0);
            mReqParams.mLastId = savedInstanceState.getInt(ARGS_LAST_ID, 0);
            mWpAlbum = savedInstanceState.getParcelable(ARGS_WP_ALBUM);
            setWpAlbum();
        }

        return contentView;
    }

    private void initHeadView() {
        // The cover spans the screen width at half that height, e.g. a screen 1080 px wide gives a
        // 1080 x 540 cover. setWpAlbum later loads the cover image at exactly this size.
        mCoverWidth = getResources().getDisplayMetrics().widthPixels;
        mCoverHeight = getImageHeight(mCoverWidth);

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_wpa_wp_album_header, mGridView, false);
        View coverView = ViewUtil.findView(headerView, R.id.fl_wp_album_cover);
        coverView.getLayoutParams().width = mCoverWidth;
        coverView.getLayoutParams().height = mCoverHeight;

        mCoverIv = ViewUtil.findView(headerView, R.id.iv_wp_album_cover);
        mDescTv = ViewUtil.findView(headerView, R.id.tv_wp_album_desc);
        // The header holds the cover and description and sits above the tiles, which shifts the
        // tile positions seen in onItemClick.
        mGridView.addHeaderView(headerView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the album and both request values lets onCreateView restore the screen and carry
        // on the request sequence from the same last id and count.
        outState.putParcelable(ARGS_WP_ALBUM, mWpAlbum);
        outState.putInt(ARGS_REQ_COUNT, mReqParams.mReqCount);
        outState.putInt(ARGS_LAST_ID, mReqParams.mLastId);
    }

    private void requestChangeWpAlbum() {
        // A new request object is made each time, and keeping the latest in mChangeWpAlbumReq is
        // what lets cancelRequest stop it.
        mChangeWpAlbumReq = new ChangeWpAlbumReq(getActivity(), this, this);
        mChangeWpAlbumReq.setRequestParams(mReqParams).execute();
    }

    @Override
    public void onResult(WpAlbumDetail result) {
        // Ignored when the host activity is no longer usable. The cast assumes the fragment is
        // hosted by a BaseActivity.
        if (BaseActivity.isAvailable((BaseActivity) getActivity())) {
            onRequestFinished();

            if (result != null) {
                mWpAlbum = result;
                setWpAlbum();

                // The returned album's id becomes mLastId for the next request. mReqCount grows on
                // every result, even a null one, but never on errors.
                mReqParams.mLastId = result.mId;
            }

            mReqParams.mReqCount++;
        }
    }

    @Override
    public void onError(String tag, ApiError error) {
        if (BaseActivity.isAvailable((BaseActivity) getActivity())) {
            onRequestFinished();
            // A count of zero means no result has arrived and the grid never appeared, so the
            // spinner is swapped for the refresh button to give a way to retry.
            if (mReqParams.mReqCount == 0) {
                mProgressBar.setVisibility(View.GONE);
                mRefreshBtn.setVisibility(View.VISIBLE);
            }

            if (error.mErrorCode == ApiError.ERROR_NO_CONNECTION) {
                // Built on the first connection error and reused for later ones.
                if (mNoConnectionDialog == null) {
                    initNoConnectionDialog();
                }

                mNoConnectionDialog.show();
            } else {
                Toast.makeText(getActivity(), R.string.wpa_request_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onRequestFinished() {
        mRefreshBtn.setEnabled(true);
        // Dismissing fires the listener set in initRefreshDialog, which also re-enables the button
        // and calls cancelRequest.
        if (mRefreshingDialog != null && mRefreshingDialog.isShowing()) {
            mRefreshingDialog.dismiss();
        }
    }
    
    private void setWpAlbum() {
        if (mWpAlbum != null) {
            if (!TextUtils.isEmpty(mWpAlbum.mDetail)) {
                mDescTv.setText(mWpAlbum.mDetail);
                mDescTv.setVisibility(View.VISIBLE);
            } else {
                mDescTv.setVisibility(View.GONE);
            }

            Picasso.with(getActivity()).load(ImageUrlUtil.getThumb(mWpAlbum.mCover, mCoverWidth))
                    .resize(mCoverWidth, mCoverHeight)
                    .centerCrop()
                    .into(mCoverIv);

            // Scrolls back to the header so a newly loaded album starts from its cover.
            mGridView.smoothScrollToPosition(0);

            // onResult raises mReqCount only after this call, so the first album arrives with a
            // count of 0 and this branch swaps the spinner for the grid and button. Later albums
            // only replace the tiles. A saved album restored with a count of 0 also takes this
            // branch.
            if (mReqParams.mReqCount == 0) {
                mListAdapter.setWallpapers(mWpAlbum.mWallpapers);
                mProgressBar.setVisibility(View.GONE);
                mGridView.setVisibility(View.VISIBLE);
                mRefreshBtn.setVisibility(View.VISIBLE);
            } else {
                mListAdapter.setWallpapers(mWpAlbum.mWallpapers);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_change_wp_album:
                // The button stays disabled and the non-cancellable dialog blocks input while a
                // request runs, so only one refresh is started from here at a time.
                mRefreshBtn.setEnabled(false);
                if (mRefreshingDialog == null) {
                    initRefreshDialog();
                }

                mRefreshingDialog.show();
                requestChangeWpAlbum();
                break;
            default:
                break;
        }
    }

    private void initRefreshDialog() {
        mRefreshingDialog = new ProgressDialog(getActivity());
        mRefreshingDialog.setMessage(getString(R.string.wpa_loading));
        mRefreshingDialog.setCancelable(false);
        mRefreshingDialog.setCanceledOnTouchOutside(false);
        // Any dismissal, whether from onRequestFinished or onDestroyView, re-enables the button
        // and cancels the stored request.
        mRefreshingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mRefreshBtn.setEnabled(true);
                cancelRequest();
            }
        });
    }

    private void initNoConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wpa_dialog_no_connection_title)
                .setMessage(R.string.wpa_dialog_no_connection_message)
                .setNegativeButton(R.string.wpa_cancel, null)
                .setPositiveButton(R.string.wpa_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToWifiSetting();
                    }
                });
        mNoConnectionDialog = builder.create();
        // Back presses and outside touches do not close it; only its buttons do, and the cancel
        // button takes no further action.
        mNoConnectionDialog.setCancelable(false);
        mNoConnectionDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDestroyView() {
        // Stops the request so its callback does not touch views that are being destroyed, and
        // closes the dialogs, whose windows belong to the activity.
        cancelRequest();
        if (mRefreshingDialog != null) {
            mRefreshingDialog.dismiss();
        }
        if (mNoConnectionDialog != null) {
            mNoConnectionDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void cancelRequest() {
        if (mChangeWpAlbumReq != null) {
            mChangeWpAlbumReq.cancel();
        }
    }

    /**
     * A tap on the first tile arrives as position 2 and opens the detail page at index 0.
     * goToActivity starts nothing while mWpAlbum is still null.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header row occupies the first two grid positions
        WpDetailActivity.goToActivity(getActivity(), position - 2, mWpAlbum);
    }

    /**
     * Falls back from Wi-Fi settings to general settings, and finally to a toast asking the user
     * to connect manually.
     */
    private void goToWifiSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            } catch (Exception e1) {
                Toast.makeText(getActivity(), R.string.wpa_connect_network_manually, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Grid adapter with fixed-size tiles, two per screen width, each showing one wallpaper
     * thumbnail.
     */
    private static class ListAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<Wallpaper> mWallpapers;
        private int mImgWidth;
        private int mImgHeight;

        public ListAdapter(Context context) {
            mContext = context;
            // Two tiles share the screen width minus the list spacing, e.g. a 1080 px screen with
            // 24 px spacing gives tiles (1080 - 24) / 2 = 528 px wide and 264 px high.
            mImgWidth = (context.getResources().getDisplayMetrics().widthPixels
                    - context.getResources().getDimensionPixelSize(R.dimen.wpa_image_space_in_list)) / 2;
            mImgHeight = getImageHeight(mImgWidth);
        }

        public void setWallpapers(ArrayList<Wallpaper> wallpapers) {
            mWallpapers = wallpapers;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mWallpapers == null ? 0 : mWallpapers.size();
        }

        @Override
        public Wallpaper getItem(int position) {
            // Never reached with a null list, because getCount then returns 0 and no rows are
            // requested.
            return mWallpapers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView wallpaperIv;
            // The size is set only on new views and recycled views keep it. The tag caches the
            // ImageView so reuse skips the view lookup.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_wpa_wallpaper, parent, false);
                convertView.getLayoutParams().width = mImgWidth;
                convertView.getLayoutParams().height = mImgHeight;
                convertView.requestLayout();

                wallpaperIv = ViewUtil.findView(convertView, R.id.iv_wallpaper);
                convertView.setTag(wallpaperIv);
            } else {
                wallpaperIv = (ImageView) convertView.getTag();
            }

            Wallpaper wallpaper = getItem(position);
            if (wallpaper != null) {
                // The thumbnail URL is asked for at the tile width, and the image is cropped to
                // fill the fixed tile size.
                Picasso.with(mContext).load(ImageUrlUtil.getThumb(wallpaper.mSource, mImgWidth))
                        .resize(mImgWidth, mImgHeight)
                        .centerCrop()
                        .into(wallpaperIv);
            }

            return convertView;
        }
    }

    public static int getImageHeight(int imageWidth) {
        // Height is half the width rounded to the nearest pixel, e.g. 528 gives 264 and 527 gives
        // 264 (263.5 rounded up).
        return Math.round(imageWidth / 2f);
    }
}
