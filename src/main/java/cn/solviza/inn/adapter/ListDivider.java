/*
 * Decorates a RecyclerView with the theme's listDivider drawable, drawn under each visible child
 * and spanning the parent's width inside its padding. It reserves the drawable's intrinsic height
 * below every item, so each divider sits in space of its own. If the theme has no such drawable,
 * nothing is drawn and no space is reserved.
 */
package cn.solviza.inn.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListDivider extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;

    public ListDivider(Context context) {
        // Resolved against the context's theme; index 0 is the one attribute in ATTRS, and the
        // TypedArray is recycled once the drawable is read.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null)
            return;
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            // For example, a child with bottom 100, bottomMargin 8 and a divider 2 high gets a
            // divider from 108 to 110.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The bottom offset equals the height drawn in onDraw, so every item leaves exactly one
        // divider's worth of space.
        outRect.set(0, 0, 0, divider != null ? divider.getIntrinsicHeight() : 0);
    }
}
