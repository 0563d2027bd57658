package cn.belrifen.android.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable images: a multi-touch gesture on a page can make ViewPager's
 * onInterceptTouchEvent throw IllegalArgumentException (pointer index out of range); that
 * event is then simply not intercepted.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Dropping one event only means the pager does not start a swipe on it; the page keeps
			// handling the gesture.
			return false;
		}
	}
}
