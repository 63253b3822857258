/*
 * Callback taking the scrolled HorizontalScrollViewEx with its new (l, t) and old (oldl, oldt)
 * offsets.
 */
package com.zenvavo.components;

public interface HorizontalScrollListener
{
	void onScrollChanged(HorizontalScrollViewEx source, int l, int t, int oldl, int oldt);
}
