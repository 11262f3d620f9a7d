/*
 * Stacks a left and a right menu layer under a content layer and slides the content sideways to
 * reveal one menu, leaving a set width of content visible. Every position change goes through
 * slideTo, which clamps the offset, switches each menu's visibility, fades the revealed menu and
 * invalidates so that dispatchDraw can paint the edge shadow. show picks the target offset for a
 * state and either jumps or animates there. Touch handling intercepts horizontal drags and moves
 * the content directly. On release it snaps to the state that the drag passed halfway toward.
 */
package com.qz828.slidingmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：左菜单（behind）和右菜单（secondary）在内容（above）之下。打开菜单时内容滑向一侧，只留出给定的宽度；
 * 从内容边缘拖动或调用 showMenu / showSecondaryMenu 打开菜单，showContent 或点露出的内容关上菜单。
 */
public class SlidingMenu extends FrameLayout {

	/** 只从内容的左右边缘开始拖动 */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/**
	 * Target states. state keeps the last one requested, and onSizeChanged reapplies it because
	 * the open offsets depend on the view's width.
	 */
	private static final int CONTENT = 0, MENU = 1, SECONDARY = 2;

	private final FrameLayout behind, secondary, above;
	private int behindOffset, secondaryOffset, shadowWidth, touchMode;
	private Drawable shadow, secondaryShadow;
	private boolean fadeEnabled;
	private float fadeDegree;
	private final int touchSlop, margin;
	private int state = CONTENT;
	private ValueAnimator animator;
	private float downX, downY, dragStart;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		secondary = new FrameLayout(context);
		above = new FrameLayout(context);
		// Added in this order so the content layer, added last, draws above both menus and gets
		// touches first.
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(secondary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Edge strip for TOUCHMODE_MARGIN: 48 dp in pixels, e.g. 96 px at density 2.
		margin = (int) (48 * getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
		// Before layout the width is 0, so both limits are 0 and the content starts closed at 0.
		slideTo(0);
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	public void setMenu(int layoutResID) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResID, behind);
	}

	public void setSecondaryMenu(int layoutResID) {
		secondary.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResID, secondary);
	}

	/** 左菜单打开时内容留出的宽度（像素） */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		((LayoutParams) behind.getLayoutParams()).rightMargin = offset;
		requestLayout();
	}

	/** 右菜单打开时内容留出的宽度（像素） */
	public void setSecondaryMenuOffset(int offset) {
		secondaryOffset = offset;
		((LayoutParams) secondary.getLayoutParams()).leftMargin = offset;
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
	}

	public void setSecondaryShadowDrawable(int resId) {
		secondaryShadow = getResources().getDrawable(resId);
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		touchMode = mode;
	}

	public void showMenu(boolean animate) {
		show(MENU, animate);
	}

	public void showSecondaryMenu(boolean animate) {
		show(SECONDARY, animate);
	}

	public void showContent() {
		show(CONTENT, true);
	}

	/** 左菜单全开时内容的位移 */
	private float leftmost() {
		// Example: a 1080 px wide view with offset 160 gives 920. With no left menu inflated, the
		// limit is 0, so that side can't open.
		return behind.getChildCount() > 0 ? Math.max(0, getWidth() - behindOffset) : 0;
	}

	/** 右菜单全开时内容的位移（负数） */
	private float rightmost() {
		return secondary.getChildCount() > 0 ? -Math.max(0, getWidth() - secondaryOffset) : 0;
	}

	private void show(int to, boolean animate) {
		state = to;
		float x = to == MENU ? leftmost() : to == SECONDARY ? rightmost() : 0;
		if (animator != null) {
			animator.cancel();
		}
		if (!animate) {
			slideTo(x);
			return;
		}
		// Starts from the current translation, so a drag release or an interrupted animation
		// continues from where the content is.
		animator = ValueAnimator.ofFloat(above.getTranslationX(), x);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				slideTo((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	/** 内容移到 x：x>0 露出左菜单，x<0 露出右菜单 */
	private void slideTo(float x) {
		// Clamping to [rightmost, leftmost] stops a drag from passing either open position, and
		// from opening a side that has no menu.
		x = Math.max(rightmost(), Math.min(leftmost(), x));
		above.setTranslationX(x);
		behind.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
		secondary.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
		if (fadeEnabled && x != 0) {
			// open runs from 0 to 1 as the menu opens. With fadeDegree 0.4 and the menu half open,
			// alpha is 1 - 0.4 * 0.5 = 0.8.
			float open = x > 0 ? x / leftmost() : x / rightmost();
			(x > 0 ? behind : secondary).setAlpha(1 - fadeDegree * (1 - open));
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		show(state, false);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int x = (int) above.getTranslationX();
		if (x > 0 && shadow != null) {
			// The left shadow ends at the content's left edge x. The right one starts at the
			// content's right edge, getWidth() + x.
			shadow.setBounds(x - shadowWidth, 0, x, getHeight());
			shadow.draw(canvas);
		} else if (x < 0 && secondaryShadow != null) {
			secondaryShadow.setBounds(getWidth() + x, 0, getWidth() + x + shadowWidth, getHeight());
			secondaryShadow.draw(canvas);
		}
	}

	/** 水平拖过了 touchSlop，且从允许的地方开始（菜单开着时任意处，否则按触摸模式） */
	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		boolean allowed = dragStart != 0 || touchMode == TOUCHMODE_FULLSCREEN
				|| touchMode == TOUCHMODE_MARGIN && (downX < margin || downX > getWidth() - margin);
		// The move must also be mostly horizontal, so vertical scrolling inside the content is not
		// taken over.
		return allowed && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// Drag positions are applied relative to where the content stood at touch-down.
			dragStart = above.getTranslationX();
			dragging = false;
			// 菜单开着时，按在露出的内容上的触摸归菜单（点一下关菜单）
			return dragStart > 0 ? downX > dragStart : dragStart < 0 && downX < getWidth() + dragStart;
		case MotionEvent.ACTION_MOVE:
			// Once set, dragging stays true until the next touch-down or release, so the rest of
			// the gesture goes to onTouchEvent.
			dragging = dragging || startsDrag(ev);
			return dragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragging = dragging || startsDrag(ev);
			if (dragging) {
				slideTo(dragStart + ev.getX() - downX);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float x = above.getTranslationX();
			if (dragging) {
				// A release snaps open only past half the open offset. With leftmost 920, x 500
				// opens the left menu and x 400 closes it.
				show(x > leftmost() / 2 && x > 0 ? MENU : x < rightmost() / 2 && x < 0 ? SECONDARY : CONTENT, true);
			} else if (state != CONTENT) {
				show(CONTENT, true);
			}
			dragging = false;
			break;
		}
		// Returning true keeps the gesture's later moves and release coming here.
		return true;
	}
}
