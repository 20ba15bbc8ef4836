/*
 * ViewPager that refuses paging drags toward directions switched off from outside, and drops an
 * IllegalArgumentException from the base intercept.
 */
package jp.alvetor.gifplayer.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageViewPager extends ViewPager {
	private float lastX;
	private boolean pagingBlocked;
	private boolean disabledLeftScroll, disabledRightScroll;

	public ImageViewPager(Context context) {
		super(context);
	}

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// lastX holds the previous event's x, so each move is compared with the one before it.
		float prevX = lastX;
		float x = lastX = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pagingBlocked = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Once blocked, paging stays blocked until the next ACTION_DOWN; a finger moving
				// right (x rising) is blocked when left scroll is disabled.
				pagingBlocked |= (disabledLeftScroll && disabledRightScroll)
						|| (disabledLeftScroll && x > prevX)
						|| (disabledRightScroll && x < prevX);
				break;
			default:
		}
		if (pagingBlocked) return false;
		try {
			// An IllegalArgumentException from the base class is swallowed and the event is not
			// intercepted.
			return super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Page width passed to the base class is reduced by the page margin.
		super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (pagingBlocked) return false;
			// Moves are refused here too, for drags not passed through onInterceptTouchEvent.
			if (disabledLeftScroll && disabledRightScroll) return false;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 左方向へのスクロールを無効にします。
	 *
	 * @param disabledLeftScroll trueを指定すると無効になります。
	 */
	public void setDisabledLeftScroll(boolean disabledLeftScroll) {
		this.disabledLeftScroll = disabledLeftScroll;
	}

	/**
	 * 右方向へのスクロールを無効にします。
	 *
	 * @param disabledRightScroll trueを渡すと無効になります。
	 */
	public void setDisabledRightScroll(boolean disabledRightScroll) {
		this.disabledRightScroll = disabledRightScroll;
	}
}
