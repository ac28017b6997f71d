/*
 * A RadioGroup that lays its visible buttons out in wrapping rows and forwards check changes to a
 * listener typed for this class. onMeasure sums the children's widths to choose its own width,
 * then asks placeRows for the height at that width. onLayout reruns placeRows with the final width
 * to position each child. Both passes use the sizes that measureChild stored, so a layout needs a
 * measure before it.
 */
package com.ps.journal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/**
 * A radio group whose buttons flow onto a new row when a row is full. Checking a button unchecks
 * the others and tells the listener.
 */
public class FlowRadioGroup extends RadioGroup {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(FlowRadioGroup group, int checkedId);
    }

    private OnCheckedChangeListener mListener;

    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The base setter is not overridden. Calling it with a RadioGroup listener would replace
        // this forwarding, and mListener would stop hearing changes.
        super.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mListener != null) {
                    mListener.onCheckedChanged(FlowRadioGroup.this, checkedId);
                }
            }
        });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, maxWidth exceeds the summed width, so every button fits on a single
        // row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int width = getPaddingLeft() + getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                width += child.getMeasuredWidth();
            }
        }
        // For example, with three 100px buttons, no padding and 250px available, the width is
        // min(300, 250) = 250. The third button wraps, and the height is two row heights.
        width = Math.min(width, maxWidth);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(placeRows(width, false), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeRows(r - l, true);
    }

    /**
     * Puts the measured buttons left to right, starting a new row where the next one would pass
     * maxWidth; lays them out when layout is true. Returns the height that the rows take.
     */
    private int placeRows(int maxWidth, boolean layout) {
        int right = maxWidth - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The x > left test keeps a button wider than the row alone on its own row, instead of
            // leaving an empty row before it.
            if (x > getPaddingLeft() && x + w > right) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + w, y + h);
            }
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
        // This is the bottom of the last row. A group with no visible children gives only the
        // vertical padding.
        return y + rowHeight + getPaddingBottom();
    }
}
