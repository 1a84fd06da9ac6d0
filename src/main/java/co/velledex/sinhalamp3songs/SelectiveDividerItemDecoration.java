/*
 * Adds padding and optional divider lines between RecyclerView items laid out in one orientation.
 * For each item, getItemOffsets reserves space and onDraw paints the themed list divider. Both ask
 * shouldDrawDivider, which lets a view holder that implements Selectable decide for its own item.
 * Item 0 never gets a divider; with a header, item 1 gets the leading edge padding and the last
 * item gets the trailing one.
 */
package co.velledex.sinhalamp3songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders that choose for themselves whether a divider is drawn before
     * them.
     */
    public interface Selectable {
        boolean isSelectable();
    }

    /**
     * Consulted only for holders that do not implement Selectable; it starts false.
     */
    private boolean showDividers;

    private Drawable divider;
    private int orientation;

    private int edgePadding;
    /**
     * When true, item 0 is treated as a header, so the leading edge padding goes to item 1.
     */
    private boolean hasHeader;
    private int padding;


    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context
                .obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});

        // The divider is the theme's android:listDivider drawable; the TypedArray is recycled once
        // it has been read.
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted, because both callbacks
        // branch on them.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        hasHeader = true;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = padding;
    }

    /**
     * @return True if a divider should be drawn before the given view
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);

        if (viewHolder instanceof Selectable) {
            Selectable list = (Selectable) viewHolder;
            return list.isSelectable();
        } else {
            return showDividers;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();

        int offsetStart = 0, offsetEnd = 0;
        // Only one edge gets padding: an item that is both first-after-header and last receives
        // only the start edge, because of the else-if.
        if (pos == (hasHeader ? 1 : 0)) {
            offsetStart = edgePadding;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            offsetEnd = edgePadding;
        }
        // Example, vertical, padding 16, divider height 1, with header: item 1 gets top 16+16+1 =
        // 33; the last item gets top 0+16+1 = 17 and bottom 16. Without a divider, only the edge
        // padding below is applied.
        if (pos > 0 && shouldDrawDivider(view, parent)) {
            offsetStart += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, offsetStart + divider.getIntrinsicHeight(), 0, offsetEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(offsetStart + divider.getIntrinsicWidth(), 0, offsetEnd,  0);
            }
            return;
        }

        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, offsetStart, 0, offsetEnd);
        } else {
            outRect.set(offsetStart, 0, offsetEnd, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            // Indices count attached children, not adapter positions, so after scrolling the
            // skipped child may be any item.
            final int childCount = parent.getChildCount();
            final int dividerSize = divider.getIntrinsicHeight();

            // The first child gets no divider.
            for (int i = 1; i < childCount; i++) {
                View view = parent.getChildAt(i);
                if (shouldDrawDivider(view, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();

                    // Adds the item's animated translation, rounded by adding 0.5 and truncating
                    // (3.6 becomes 4), so the divider moves with item animations.
                    final int translation = (int) (view.getTranslationY() + 0.5f);
                    // The divider starts at the view's top edge less its top margin, is one
                    // intrinsic height tall and spans the parent's padded width.
                    final int top = view.getTop() - params.topMargin + translation;

                    divider.setBounds(left, top, right, top + dividerSize);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerSize = divider.getIntrinsicWidth();

            // The first child gets no divider.
            for (int i = 1; i < childCount; i++) {
                View view = parent.getChildAt(i);
                if (shouldDrawDivider(view, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();

                    // Same as the vertical branch but along X: the divider starts at the left edge
                    // less the left margin and is one intrinsic width wide.
                    final int translation = (int) (view.getTranslationX() + 0.5f);
                    final int left = view.getLeft() - params.leftMargin + translation;

                    divider.setBounds(left, top, left + dividerSize, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
