// Stand-in for the PullToRefresh library's base view: a pull down from the top of the inner view asks for a refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/** Distance in dp a pull must reach to start a refresh. */
	private static final int PULL_DP = 50;

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final TextView header;
	private final int touchSlop;
	private OnRefreshListener<T> listener;
	private float startY;
	private boolean pulling, refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The XML attributes style the refreshable view; this frame keeps no padding of its own.
		setPadding(0, 0, 0, 0);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new TextView(context);
		header.setText("Refreshing...");
		header.setGravity(Gravity.CENTER);
		header.setVisibility(GONE);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the inner view shows its very top, so a pull down means refresh. */
	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * The text is hidden at once, whereas the real view scrolls its header away.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
	}

	private boolean startsPull(MotionEvent ev) {
		return !refreshing && ev.getY() - startY > touchSlop && isReadyForPull();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
			pulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !pulling) {
			pulling = startsPull(ev);
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pulling) pulling = startsPull(ev);
			break;
		case MotionEvent.ACTION_UP:
			// A refresh fires only on release past 50 dp, with no header following the finger,
			// unlike the library's sliding pull header.
			if (pulling && ev.getY() - startY >= PULL_DP * getResources().getDisplayMetrics().density) {
				refreshing = true;
				header.setVisibility(VISIBLE);
				if (listener != null) listener.onRefresh(this);
			}
			pulling = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			break;
		}
		return true;
	}
}
