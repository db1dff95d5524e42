/*
 * Shows a paged list of albums: it fetches pages with GetAlbumsRequest, adds each non-empty page
 * to mAlbumList and hands that list to the adapter, and opens the download page for a tapped
 * album's package. LoadNextListView drives paging: scrolling near the end calls onLoadNextStart,
 * which requests page mNextPage. The list's onLoadNextSuccess callback is what advances mNextPage,
 * so a page counts as loaded only after its albums are added. A spinner covers the list until the
 * first page succeeds or fails, and the albums and page number go into the saved state so a
 * restore can skip refetching.
 */
package cn.m15.demo.wpalbum.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m15.demo.wpalbum.activity.BaseActivity;
import cn.m15.demo.wpalbum.api.GetAlbumsRequest;
import cn.m15.demo.wpalbum.api.base.ApiError;
import cn.m15.demo.wpalbum.api.base.ParseJsonResponseListener;
import cn.m15.demo.wpalbum.model.WpAlbum;
import cn.m15.demo.wpalbum.utils.AppUtil;
import cn.m15.demo.wpalbum.utils.ImageUrlUtil;
import cn.m15.demo.wpalbum.utils.ViewUtil;
import cn.m15.demo.wpalbum.views.LoadNextListView;

import com.gomo.alock.theme.loveyou.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WpAlbumListFragment extends Fragment
		implements ParseJsonResponseListener.ResultListener<ArrayList<WpAlbum>>,
		ParseJsonResponseListener.ApiErrorListener,
		LoadNextListView.OnLoadNextListener {
	private static final String KEY_ALBUMS = "albums";
	private static final String KEY_NEXT_PAGE = "next_page";

	private LoadNextListView mListView;
	private ProgressBar mProgressBar;
	private AlbumListAdapter mListAdapter;

	/**
	 * Kept so onDestroyView can cancel the request in flight; each new request replaces the one
	 * before.
	 */
	private GetAlbumsRequest mGetAlbumsRequest;

	private ArrayList<WpAlbum> mAlbumList;

	/**
	 * Page the next request asks for; it starts at 0 and goes up by one for each non-empty page
	 * loaded.
	 */
	private int mNextPage = 0;

	public WpAlbumListFragment() {
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_album_list, container,
				false);
		// The list and its page are built fresh with every view, so a recreated view never shows
		// albums left over from the previous one and starts again at page 0.
		mAlbumList = new ArrayList<WpAlbum>();
		mNextPage = 0;
		mProgressBar = ViewUtil.findView(v, R.id.progress_bar);
		mListView = ViewUtil.findView(v, R.id.rv_album);

		// Until the first page answers, only the spinner shows.
		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);

		// The adapter starts with no data, so its count is 0 until setData.
		mListAdapter = new AlbumListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		mListView.setOnLoadNextListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the footer row has no album behind it
				WpAlbum album = position < mListAdapter.getCount()
						? mListAdapter.getItem(position) : null;
				if (album != null && !TextUtils.isEmpty(album.mPackageName)) {
					AppUtil.gotoDownloadApk(getActivity(), album.mPackageName);
				}
			}
		});

		// A fresh start, or a saved state with no albums, fetches page mNextPage, which is 0 at
		// this point.
		if (savedInstanceState == null) {
			requestGetAlbums();
		} else {
			ArrayList<WpAlbum> albums = savedInstanceState
					.getParcelableArrayList(KEY_ALBUMS);
			if (albums == null || albums.isEmpty()) {
				requestGetAlbums();
			} else {
				// Restoring skips onLoadNextSuccess, so the saved mNextPage is taken back here.
				mNextPage = savedInstanceState.getInt(KEY_NEXT_PAGE);
				mAlbumList.addAll(albums);
				mListAdapter.setData(mAlbumList);
				mProgressBar.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This saves the albums and mNextPage. It runs after onDestroyView, so mAlbumList must
		// still hold the last view's data.
		outState.putParcelableArrayList(KEY_ALBUMS, mAlbumList);
		outState.putInt(KEY_NEXT_PAGE, mNextPage);
	}

	private void requestGetAlbums() {
		// This fragment is both the result and the error listener, so each reply lands in onResult
		// or onError.
		mGetAlbumsRequest = new GetAlbumsRequest(getActivity(), this, this);
		mGetAlbumsRequest.setRequestParams(mNextPage).execute();
	}

	@Override
	public void onResult(ArrayList<WpAlbum> albums) {
		// A reply that comes back once the activity is no longer available is dropped.
		if (BaseActivity.isAvailable((BaseActivity) getActivity())) {
			// A null or empty page means there are no more pages, so the footer is removed for
			// good. An empty first page still swaps the spinner for the list.
			if (albums == null || albums.isEmpty()) {
				mListView.setHasNext(false);
				mProgressBar.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			} else {
				// Albums are added first, because onLoadNextSuccess calls back into this fragment
				// to raise mNextPage.
				mAlbumList.addAll(albums);
				mListAdapter.setData(mAlbumList);
				mListView.onLoadNextSuccess();
			}
		}
	}

	@Override
	public void onError(String tag, ApiError error) {
		if (BaseActivity.isAvailable((BaseActivity) getActivity())) {
			// A failed first page swaps the spinner for the list too, so its footer shows the error.
			mProgressBar.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.onLoadNextFailed();
		}
	}

	@Override
	public void onLoadNextStart() {
		requestGetAlbums();
	}

	@Override
	public void onLoadNextSuccess() {
		// Page 0 is requested straight from onCreateView with the spinner up, so its success
		// reveals the list. Example: the first page arrives with mNextPage 0, the list is shown,
		// mNextPage becomes 1 and the next scroll asks for page 1.
		if (mNextPage == 0) {
			mProgressBar.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		mNextPage++;
	}

	@Override
	public void onDestroyView() {
		// The request is cancelled so its reply does not reach views that are being torn down.
		cancelRequest();
		super.onDestroyView();
	}

	private void cancelRequest() {
		if (mGetAlbumsRequest != null) {
			mGetAlbumsRequest.cancel();
		}
	}

	/**
	 * Adapter over the fragment's album list, which setData stores by reference, so rows follow
	 * mAlbumList.
	 */
	private static class AlbumListAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<WpAlbum> mData;
		private int mImgWidth;
		private int mImgHeight;

		public AlbumListAdapter(Context context) {
			mContext = context;
			// Images span the full screen width; the height comes from
			// WpAlbumDetailFragment.getImageHeight for that width.
			mImgWidth = context.getResources().getDisplayMetrics().widthPixels;
			mImgHeight = WpAlbumDetailFragment.getImageHeight(mImgWidth);
		}

		public void setData(ArrayList<WpAlbum> data) {
			mData = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// No data, before setData, counts as an empty list.
			return mData == null ? 0 : mData.size();
		}

		@Override
		public WpAlbum getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View reusedView, ViewGroup parent) {
			ViewHolder holder;
			if (reusedView == null) {
				reusedView = LayoutInflater.from(mContext).inflate(
						R.layout.item_album_list, parent, false);
				holder = new ViewHolder();
				holder.mImageView = reusedView
						.findViewById(R.id.iv_album_main);
				holder.mTitleView = reusedView
						.findViewById(R.id.tv_album_title);
				holder.mSizeView = reusedView
						.findViewById(R.id.tv_album_size);
				holder.mCountView = reusedView
						.findViewById(R.id.tv_album_count);
				holder.mLikeView = reusedView
						.findViewById(R.id.iv_album_like);
				reusedView.setTag(holder);

				// The height is set once when the row is inflated; recycled rows keep it, so the
				// else branch need not repeat it.
				holder.mImageView.getLayoutParams().height = mImgHeight;
				holder.mImageView.requestLayout();
			} else {
				holder = (ViewHolder) reusedView.getTag();
			}

			WpAlbum album = mData.get(position);
			// With a width or height that is not positive, no image is loaded into the row.
			if (mImgWidth > 0 && mImgHeight > 0) {
				// The thumbnail is asked for at screen width, then Picasso resizes and
				// center-crops it to fill the fixed-height image view.
				String url = getBigThumbUrl(album.mSource, mImgWidth);
				Picasso.with(mContext).load(url).resize(mImgWidth, mImgHeight)
						.centerCrop().into(holder.mImageView);
			}
			holder.mTitleView.setText(album.mName);
			holder.mSizeView.setText(album.mSize);
			holder.mCountView.setText(album.mCount);
			return reusedView;
		}

		public static String getBigThumbUrl(String oriUrl, int width) {
			return ImageUrlUtil.getThumb(oriUrl, width);
		}

		/**
		 * Holds a row's views in the row's tag so recycled rows skip the findViewById lookups.
		 */
		private static class ViewHolder {
			public ImageView mImageView;
			public TextView mTitleView;
			public TextView mSizeView;
			public TextView mCountView;
			public ImageView mLikeView;
		}
	}
}
