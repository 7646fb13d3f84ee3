// Stand-in for the SlidingMenu library: a side menu beside the activity's content, opened and closed without animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_WINDOW = 0;

	public interface OnOpenListener { void onOpen(); }
	public interface OnCloseListener { void onClose(); }
	public interface OnClosedListener { void onClosed(); }

	private final FrameLayout behind;
	private View content;
	private int mode, touchMode, behindWidth, shadowWidth;
	private float behindScrollScale;
	private Drawable shadow;
	private boolean showing;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		setWillNotDraw(false);
	}

	/**
	 * Mode, touch mode and scroll scale are only stored, so no swipe opens the menu and nothing
	 * slides with parallax, unlike the library, which uses them for dragging.
	 */
	public void setMode(int mode) { this.mode = mode; }
	public void setTouchModeAbove(int touchMode) { this.touchMode = touchMode; }
	public void setBehindScrollScale(float scale) { behindScrollScale = scale; }
	public void setShadowDrawable(int resId) { shadow = getContext().getDrawable(resId); }
	public void setShadowWidth(int px) { shadowWidth = px; }

	public void setBehindWidth(int px) {
		behindWidth = px;
		behind.getLayoutParams().width = px;
		behind.requestLayout();
	}

	/** Moves the window's content into this view and this view into the window. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored and the whole decor child always moves, as with the library's
		// SLIDING_WINDOW, whereas its SLIDING_CONTENT moves only the content view.
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View child = activity.findViewById(android.R.id.content);
		while (child.getParent() != decor)
			child = (View) child.getParent();
		decor.removeView(child);
		content = child;
		addView(child, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decor.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
	}

	public void setOnOpenListener(OnOpenListener l) { openListener = l; }
	public void setOnCloseListener(OnCloseListener l) { closeListener = l; }
	public void setOnClosedListener(OnClosedListener l) { closedListener = l; }

	public boolean isMenuShowing() { return showing; }

	public void showMenu() {
		if (showing) return;
		showing = true;
		behind.setVisibility(VISIBLE);
		if (content != null) content.setTranslationX(behindWidth);
		invalidate();
		if (openListener != null) openListener.onOpen();
	}

	public void showContent() {
		if (!showing) return;
		if (closeListener != null) closeListener.onClose();
		showing = false;
		behind.setVisibility(GONE);
		if (content != null) content.setTranslationX(0);
		invalidate();
		if (closedListener != null) closedListener.onClosed();
	}

	/** A touch on the content strip left beside the open menu closes it. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return showing && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() >= behindWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean wasShowing = showing;
		if (showing && ev.getActionMasked() == MotionEvent.ACTION_UP) showContent();
		return wasShowing;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (showing && shadow != null) {
			shadow.setBounds(behindWidth - shadowWidth, 0, behindWidth, getHeight());
			shadow.draw(canvas);
		}
	}
}
