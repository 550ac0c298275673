package io.caltatix.mushroomova.ui.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces a grid's items evenly: the same spacing between columns and between rows, and along the
 * outer edges too when includeEdge is true.
 */
public class GridItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int mSpacing;
    private int mSpanCount;
    private boolean mIncludeEdge;

    public GridItemSpacingDecoration(int spacing, int spanCount, boolean includeEdge) {
        mSpacing = spacing;
        mSpanCount = spanCount;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % mSpanCount;

        // Each column gives away an equal share of the spacing, so every item keeps the same width.
        if (mIncludeEdge) {
            outRect.left = mSpacing - column * mSpacing / mSpanCount;
            outRect.right = (column + 1) * mSpacing / mSpanCount;
            if (position < mSpanCount) {
                outRect.top = mSpacing;
            }
            outRect.bottom = mSpacing;
        } else {
            outRect.left = column * mSpacing / mSpanCount;
            outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
            if (position >= mSpanCount) {
                outRect.top = mSpacing;
            }
        }
    }
}
