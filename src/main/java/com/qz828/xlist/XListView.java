/*
 * A list whose header grows as the user pulls down at the top, and whose footer hint asks for more
 * items. onTouchEvent tracks vertical movement by raw Y. Pulling at the top resizes the header;
 * releasing it taller than its content height starts a refresh and calls onRefresh. Pushing up at
 * the bottom, or tapping the footer, calls onLoadMore once pull-loading is enabled. The owner ends
 * each phase with stopRefresh or stopLoadMore, which clear the flags that block repeats.
 */
package com.qz828.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qz828.police.R;

/**
 * 下拉刷新、上拉加载更多的列表：头部下拉松开后刷新，底部点击或拉到底时加载更多
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	/** 头部可见部分，下拉时改变其高度 */
	private View headerContainer;
	private int visibleHeight;
	private int headerHeight;
	private TextView headerHint;
	private TextView headerTime;
	/** 底部“查看更多” */
	private TextView footerHint;
	private boolean pullLoadEnable;
	private boolean refreshing;
	private boolean loading;
	private float lastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		headerContainer = header.findViewById(R.id.xlistview_header_container);
		// This layout height is both the release threshold and the height the header keeps while
		// refreshing.
		headerHeight = header.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		addHeaderView(header);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint);
		footerHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Hidden until setPullLoadEnable(true), matching pullLoadEnable's default of false.
		footerHint.setVisibility(View.GONE);
		addFooterView(footer);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footerHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		refreshing = false;
		headerHint.setText(R.string.xlistview_header_hint_normal);
		setVisibleHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}

	private void setVisibleHeight(int height) {
		// Negative heights from pushing back up are floored at 0, which collapses the header.
		visibleHeight = Math.max(0, height);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
		lp.height = visibleHeight;
		headerContainer.setLayoutParams(lp);
	}

	private void startLoadMore() {
		// loading blocks further calls until stopLoadMore, so many move events at the bottom still
		// trigger one load.
		if (pullLoadEnable && !loading && listener != null) {
			loading = true;
			footerHint.setText(R.string.xlistview_loading);
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// -1 means no gesture is being tracked. The first event seeds lastY so the first move
		// doesn't jump.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Pulls the header while at the top, either already pulled out or moving down, so
			// pushing up shrinks it again; it is frozen while refreshing.
			if (!refreshing && getFirstVisiblePosition() == 0 && (visibleHeight > 0 || dy > 0)) {
				// 在顶部下拉时拉出头部
				setVisibleHeight((int) (visibleHeight + dy / 2));
				// Halving dy adds resistance: a 100 px drag grows the header by 50 px. The hint
				// switches once the height passes headerHeight.
				headerHint.setText(visibleHeight > headerHeight ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
				// Keeps the list pinned to its first row while the header grows.
				setSelection(0);
			} else if (dy < 0 && getLastVisiblePosition() == getCount() - 1) {
				// 在底部上拉时加载更多
				startLoadMore();
			}
			break;
		default:
			// Every other action, release and cancel included, ends tracking and settles the
			// header.
			lastY = -1;
			if (!refreshing && visibleHeight > headerHeight) {
				// 松开刷新
				refreshing = true;
				headerHint.setText(R.string.xlistview_loading);
				setVisibleHeight(headerHeight);
				if (listener != null) {
					listener.onRefresh();
				}
			} else if (!refreshing) {
				setVisibleHeight(0);
			}
			break;
		}
		// The list's own scrolling still processes each event after the header logic.
		return super.onTouchEvent(ev);
	}
}
