package com.qz828.control;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 栏目条：可横向滚动，左右还有内容可滚动时显示对应一侧的阴影
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {
	/** 栏目内容 */
	private View content;
	private View leftShade;
	private View rightShade;
	private int screenWidth;

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 传入屏幕宽度、栏目内容和左右阴影（rlColumn 未用）
	 */
	public void setParam(Activity activity, int screenWidth, View content, View leftShade, View rightShade, View rlColumn) {
		this.screenWidth = screenWidth;
		this.content = content;
		this.leftShade = leftShade;
		this.rightShade = rightShade;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateShades();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateShades();
	}

	private void updateShades() {
		if (content == null) {
			return;
		}
		int x = getScrollX();
		leftShade.setVisibility(x > 0 ? View.VISIBLE : View.GONE);
		rightShade.setVisibility(x + screenWidth < content.getWidth() ? View.VISIBLE : View.GONE);
	}
}
