package com.my.arch.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView that asks its OnLoadMoreListener for the next page when it is scrolled to its last
 * row. The footer shows the page loading, or a retry that asks again when tapped. After
 * showLoading, showRetry or showComplete no further page is asked for until onLoadMoreComplete.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	static final int IDLE = 0, LOADING = 1, RETRY = 2, COMPLETE = 3;

	OnLoadMoreListener listener;
	int state = IDLE;
	LinearLayout footer;
	ProgressBar pb;
	TextView tv;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, 16, 0, 16);
		pb = new ProgressBar(context);
		tv = new TextView(context);
		tv.setText("Tap to retry");
		footer.addView(pb);
		footer.addView(tv);
		footer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (state == RETRY && listener != null) {
					setState(LOADING);
					listener.onLoadMore();
				}
			}
		});
		addFooterView(footer, null, false);
		setState(IDLE);
		setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		this.listener = listener;
	}

	public void showLoading() {
		setState(LOADING);
	}

	public void showRetry() {
		setState(RETRY);
	}

	public void showComplete() {
		setState(COMPLETE);
	}

	public void onLoadMoreComplete() {
		setState(IDLE);
	}

	void setState(int state) {
		this.state = state;
		pb.setVisibility(state == LOADING ? VISIBLE : GONE);
		tv.setVisibility(state == RETRY ? VISIBLE : GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean hasRows = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
		if (listener != null && state == IDLE && hasRows && firstVisibleItem + visibleItemCount >= totalItemCount) {
			setState(LOADING);
			listener.onLoadMore();
		}
	}
}
