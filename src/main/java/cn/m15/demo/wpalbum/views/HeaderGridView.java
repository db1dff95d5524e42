package cn.m15.demo.wpalbum.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView with a header that spans its whole first row: with N columns the header takes grid
 * positions 0 to N - 1, and item K of the caller's adapter sits at position K + N. Header cells are
 * not clickable.
 */
public class HeaderGridView extends GridView {
    private HeaderCell mHeaderCell;
    private int mColumns;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Called from GridView's constructor too, before the adapter counts its positions.
        super.setNumColumns(numColumns);
        // The header count follows this value, so changing columns moves where items start.
        mColumns = numColumns;
    }

    public void addHeaderView(View header) {
        mHeaderCell = new HeaderCell();
        // Holds only one header; a second call replaces the cell.
        mHeaderCell.addView(header);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter is wrapped, so it must not be null. Positions passed to click listeners
        // include the header cells.
        super.setAdapter(new HeaderAdapter(adapter));
    }

    private int getHeaderCount() {
        // With 3 columns and a header, the caller's item 0 sits at position 3. With no header it
        // sits at 0.
        return mHeaderCell == null ? 0 : mColumns;
    }

    /**
     * The first cell holds the header at the grid's full width; the other cells of its row are
     * empty and as high as the header.
     */
    private class HeaderCell extends FrameLayout {
        HeaderCell() {
            super(HeaderGridView.this.getContext());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (this == mHeaderCell) {
                // Takes the grid's full width inside its padding, not the column width GridView
                // offers.
                int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                        - HeaderGridView.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                // Filler cells copy the header's measured height, so the first row is as tall as
                // the header.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeaderCell.getMeasuredHeight());
            }
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Forwards the wrapped adapter's changes so the grid redraws.
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return getHeaderCount() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < getHeaderCount() ? null : mAdapter.getItem(position - getHeaderCount());
        }

        @Override
        public long getItemId(int position) {
            return position < getHeaderCount() ? -1 : mAdapter.getItemId(position - getHeaderCount());
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because the header cells are disabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= getHeaderCount() && mAdapter.isEnabled(position - getHeaderCount());
        }

        @Override
        public int getViewTypeCount() {
            // No type is added for headers, because they are ignored for recycling.
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells are never recycled as items.
            return position < getHeaderCount() ? IGNORE_ITEM_VIEW_TYPE
                    : mAdapter.getItemViewType(position - getHeaderCount());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < getHeaderCount()) {
                // Position 0 returns the shared header cell; every other header position gets a
                // new empty cell.
                return position == 0 ? mHeaderCell : new HeaderCell();
            }
            // convertView can only come from an item here, since header cells are never recycled.
            return mAdapter.getView(position - getHeaderCount(), convertView, parent);
        }
    }
}
