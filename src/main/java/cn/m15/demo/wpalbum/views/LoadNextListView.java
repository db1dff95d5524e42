/*
 * A ListView that asks its listener for the next page once the user scrolls within mBottomOffset
 * rows of the end, and shows a footer row with a spinner or an error text. It listens to its own
 * scroll events, and other code gets them through DelegateOnScrollListener. The owner must answer
 * each request with onLoadNextSuccess or onLoadNextFailed, and call setHasNext(false) once the
 * data ends; until an answer comes, mIsLoading blocks further requests.
 */
package cn.m15.demo.wpalbum.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gomo.alock.theme.loveyou.R;

public class LoadNextListView extends ListView implements AbsListView.OnScrollListener {
	private boolean mHasNext = true;
	/**
	 * True from a request until success or failure is reported, so scrolling within the end zone
	 * does not ask again.
	 */
	private boolean mIsLoading;
	/**
	 * Set by onLoadNextFailed; while true the end zone asks for nothing until the failure is
	 * cleared.
	 */
	private boolean mLoadFailed;
	/**
	 * True once the footer was removed for lack of a next page, so the removal is not repeated on
	 * every scroll.
	 */
	private boolean mFirstHint;
	/**
	 * How many rows before the end loading starts.
	 */
	private int mBottomOffset = 2;
	private boolean mLoadNextEnable = true;

	private View mLoadNextFooter;
	private View mLoadingPb;
	private TextView mFooterTv;

	private OnLoadNextListener mOnLoadNextListener;
	private DelegateOnScrollListener mDelegateOnScrollListener;

	public LoadNextListView(Context context) {
		super(context);
		init();
	}

	public LoadNextListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadNextListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LoadNextListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		// The view is its own scroll listener; a later setOnScrollListener call would replace it
		// and stop paging.
		setOnScrollListener(this);

		mLoadNextFooter = LayoutInflater.from(getContext()).inflate(
				R.layout.item_load_next_footer, this, false);
		mLoadingPb = mLoadNextFooter.findViewById(R.id.progressbar);
		mFooterTv = mLoadNextFooter.findViewById(R.id.tv_footer);
		// Added at once but hidden, the footer takes no space yet still counts as one row in
		// getCount and totalItemCount.
		mLoadNextFooter.setVisibility(View.GONE);
		addFooterView(mLoadNextFooter);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When all rows but mBottomOffset fit on screen, the trigger zone can't be left, so a drag
		// clears the failure instead.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL && mLoadFailed
				&& getChildCount() + mBottomOffset >= getCount()) {
			clearLoadFailed();
		}
		if (mDelegateOnScrollListener != null) {
			mDelegateOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: 10 albums plus the footer give 11 rows; with firstVisibleItem 5 and 4 rows
		// visible, 5 + 4 + 2 = 11 reaches 11, so the next page is asked for.
		if (mLoadNextEnable && firstVisibleItem >= 0 && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount + mBottomOffset >= totalItemCount) {
			// After a failure nothing is requested here; the user must first leave the end zone,
			// or drag a short list, to retry.
			if (mLoadFailed) {
			} else if (mHasNext && !mIsLoading) {
				onLoadNextStart();
			} else if (!mHasNext && !mFirstHint) {
				onNoNext();
			}
		} else if (firstVisibleItem + visibleItemCount + mBottomOffset < totalItemCount
				&& mLoadFailed) {
			// Leaving the end zone puts the footer back to its loading look and clears the
			// failure, so coming back starts a new request.
			clearLoadFailed();
		}
		if (mDelegateOnScrollListener != null) {
			mDelegateOnScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
	}

	private void clearLoadFailed() {
		mLoadFailed = false;
		mLoadingPb.setVisibility(View.VISIBLE);
		mFooterTv.setText(R.string.wpa_load_next_page);
	}

	/**
	 * Loading is marked before the listener is called, so scroll events during the request do not
	 * ask again.
	 */
	private void onLoadNextStart() {
		mIsLoading = true;
		mLoadNextFooter.setVisibility(View.VISIBLE);
		if (mOnLoadNextListener != null) {
			mOnLoadNextListener.onLoadNextStart();
		}
	}

	public void onLoadNextSuccess() {
		mIsLoading = false;
		mLoadNextFooter.setVisibility(View.GONE);
		if (mOnLoadNextListener != null) {
			mOnLoadNextListener.onLoadNextSuccess();
		}
	}

	public void onLoadNextFailed() {
		// Unlike success, this shows the footer, also after a first load that never showed it, so
		// the error text shows.
		mLoadFailed = true;
		mLoadNextFooter.setVisibility(View.VISIBLE);
		mIsLoading = false;
		mLoadingPb.setVisibility(View.GONE);
		mFooterTv.setText(R.string.wpa_error_request_hint);
	}

	private void onNoNext() {
		mFirstHint = true;
		// Without the footer the row count drops by one.
		removeFooterView(mLoadNextFooter);
	}

	public void setHasNext(boolean hasNext) {
		mHasNext = hasNext;
		if (!hasNext) {
			onNoNext();
		} else if (mFirstHint) {
			// A next page again brings back the footer that onNoNext removed.
			mFirstHint = false;
			if (mLoadNextEnable) {
				addFooterView(mLoadNextFooter);
			}
		}
	}

	/**
	 * 控制加载下一页功能是否可用
	 */
	public void setLoadNextEnable(boolean loadNextEnable) {
		// Turning loading back on re-adds the footer, unless there is no next page.
		mLoadNextEnable = loadNextEnable;
		// Removing before adding keeps the footer from being added twice.
		if (mLoadNextFooter != null) {
			removeFooterView(mLoadNextFooter);
			if (loadNextEnable && !mFirstHint) {
				addFooterView(mLoadNextFooter);
			}
		}
	}

	public void setOnLoadNextListener(OnLoadNextListener l) {
		mOnLoadNextListener = l;
	}

	public void setDelegateOnScrollListener(DelegateOnScrollListener l) {
		mDelegateOnScrollListener = l;
	}

	public interface OnLoadNextListener {
		public void onLoadNextStart();

		public void onLoadNextSuccess();
	}

	public interface DelegateOnScrollListener {
		public void onScrollStateChanged(AbsListView view, int scrollState);

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount);
	}
}
