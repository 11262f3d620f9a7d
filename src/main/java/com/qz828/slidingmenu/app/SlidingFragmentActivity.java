package com.qz828.slidingmenu.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.qz828.slidingmenu.SlidingMenu;

/**
 * FragmentActivity whose content slides over a menu: setBehindContentView puts the content set
 * so far into a SlidingMenu with the given layout as its left menu.
 */
public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The menu is created in onCreate so that a subclass can call setBehindContentView right
		// after setContentView.
		slidingMenu = new SlidingMenu(this);
	}

	/**
	 * Call this after setContentView: the first child of android.R.id.content is moved into the
	 * menu as its content.
	 */
	public void setBehindContentView(int layoutResID) {
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
		View content = root.getChildAt(0);
		root.removeView(content);
		slidingMenu.setContent(content);
		slidingMenu.setMenu(layoutResID);
		root.addView(slidingMenu);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}
}
