/*
 * Draws a divider below every visible row, inset 16dp on both sides, and reserves one pixel under
 * each item.
 */
package com.branotro.ilightsinv2.viewholder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;


public class DividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    public int horizontalMargin;
    public int[] attrs = new int[]{16843284};

    public DividerDecoration(Context context) {
        // Converts 16dp to pixels, rounded to the nearest value: density 2.0 gives 32.5, which the
        // cast turns into 32, and density 1.5 gives 24.
        this.horizontalMargin = (int) (16.0f * context.getResources().getDisplayMetrics().density + 0.5f);
        // Reads the drawable for the single theme attribute in attrs. The TypedArray is recycled
        // right afterwards, so it must not be read later.
        TypedArray a = context.obtainStyledAttributes(this.attrs);
        this.divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves exactly one pixel, whatever the intrinsic height of the drawable that onDraw
        // uses.
        outRect.set(0, 0, 0, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the child's bottom margin, reading each child's params as RecyclerView
            // layout params.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = this.divider.getIntrinsicHeight() + top;
            this.divider.setBounds(left + this.horizontalMargin, top, right - this.horizontalMargin, bottom);
            this.divider.draw(c);
        }
    }
}
