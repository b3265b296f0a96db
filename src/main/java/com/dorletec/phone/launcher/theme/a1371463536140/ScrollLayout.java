/*
 * Pages sit in one row at multiples of the layout's width, and the whole row moves by changing the
 * view's own scroll offset. onTouchEvent drags that offset and, on release, picks a target page.
 * snapToScreen clamps the target, starts the Scroller and tells the ScrollListener, and
 * computeScroll then moves the offset frame by frame until the Scroller finishes. currentScreen
 * changes only in snapToScreen and is the base for flings.
 */
package com.dorletec.phone.launcher.theme.a1371463536140;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: its children lie side by side, each as large as the layout. A drag moves them
 * with the finger; on release they snap to the nearest page, or to the next or previous one on a
 * fling.
 */
public class ScrollLayout extends ViewGroup {
	// pixels per second that count as a fling
	private static final int SNAP_VELOCITY = 600;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private ScrollListener scrollListener;
	/**
	 * Index of the page last snapped to, starting at 0; a fling moves one page from here, not from
	 * where the drag left the offset.
	 */
	private int currentScreen;
	private float lastMotionX;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	public void setScrollListener(ScrollListener listener) {
		this.scrollListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is forced to exactly the layout's measured size, so each page fills one
		// width.
		int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Child i spans i*width to (i+1)*width; with width 480 the third child sits at 960 to
			// 1440, out of sight until the offset reaches 960.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a running snap so a new drag starts from the offset reached so far.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (lastMotionX - x);
			// Only the whole pixels scrolled are taken off, so fractions carry over: last 100.0
			// and x 97.4 scroll 2 and leave last at 98.0.
			lastMotionX -= deltaX;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Units of 1000 give pixels per second, the unit of SNAP_VELOCITY; a positive value
			// means the finger moved right, so the previous page comes in.
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			if (velocityX > SNAP_VELOCITY) {
				snapToScreen(currentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToScreen(currentScreen + 1);
			} else {
				int width = getWidth();
				// Rounds to the nearest page: width 480 and offset 250 give (250 + 240) / 480 = 1;
				// integer division also takes a small negative offset on the first page to 0.
				snapToScreen((getScrollX() + width / 2) / width);
			}
			// Cleared so the next gesture obtains a fresh tracker with none of this gesture's
			// movements.
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		// Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
		// coming here.
		return true;
	}

	// Never past the first or the last page.
	private void snapToScreen(int whichScreen) {
		// With no children the upper bound is -1, and max lifts it to 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// Takes 2 ms per pixel left to go: 480 px take 960 ms, and a zero distance ends at once.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		currentScreen = whichScreen;
		// The offset only moves in computeScroll, which runs when the view draws; this requests
		// that draw.
		invalidate();
		if (scrollListener != null) {
			// Called on every snap, even when the page stays the same.
			scrollListener.scrollToScreen(whichScreen);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Requests the next frame until computeScrollOffset reports the Scroller finished.
			postInvalidate();
		}
	}
}
