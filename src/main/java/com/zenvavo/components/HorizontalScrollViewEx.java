/*
 * Passes every change of scroll position, after the base class has handled it, on to one optional
 * listener, together with the old and new offsets.
 */
package com.zenvavo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports its scroll changes to a HorizontalScrollListener.
 */
public class HorizontalScrollViewEx extends HorizontalScrollView {
    private HorizontalScrollListener mScrollListener;

    public HorizontalScrollViewEx(Context context) {
        super(context);
    }

    public HorizontalScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps a single listener; a new one replaces the old one, and null stops the reporting.
     */
    public void setScrollListener(HorizontalScrollListener listener) {
        mScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener != null) {
            mScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
