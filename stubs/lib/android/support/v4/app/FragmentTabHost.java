// Stand-in for android.support.v4.app.FragmentTabHost (support-v4 r7, the only support library served, lacks it):
// a TabHost whose tabs each show a fragment in a container of the activity, with the members HomePageActivity calls.
package android.support.v4.app;

import java.util.HashMap;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
	private final HashMap<String, Tab> tabs = new HashMap<String, Tab>();
	private Context context;
	private FragmentManager manager;
	private int containerId;
	private OnTabChangeListener listener;
	private Fragment current;

	private static class Tab {
		Class<?> clss;
		Bundle args;
		Fragment fragment;
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		setup();
		this.context = context;
		this.manager = manager;
		this.containerId = containerId;
		super.setOnTabChangedListener(this);
	}

	/** The first tab added is selected at once, and its fragment shown. */
	public void addTab(TabSpec spec, Class<?> clss, Bundle args) {
		// TabHost needs a content for each tab: an empty view; the fragment goes to the container.
		spec.setContent(new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(context);
			}
		});
		Tab tab = new Tab();
		tab.clss = clss;
		tab.args = args;
		tabs.put(spec.getTag(), tab);
		int count = getTabWidget().getTabCount();
		addTab(spec);
		// Under Robolectric (the app's host) TabHost keeps the indicator beside the tab widget and selects no tab:
		// the indicator is moved into the widget, which makes a tap on it select its tab, and the first tab is
		// selected here (on a device TabHost has done both, and this call does nothing).
		if (getTabWidget().getTabCount() == count) {
			View indicator = getChildAt(getChildCount() - 1);
			removeView(indicator);
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			getTabWidget().addView(indicator);
		}
		if (count == 0) {
			setCurrentTab(0);
		}
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener l) {
		listener = l;
	}

	/** Hides the current tab's fragment and shows the selected one, creating it on first selection. */
	@Override
	public void onTabChanged(String tabId) {
		// marks the selected indicator, as TabHost does on a device (not under Robolectric)
		getTabWidget().setCurrentTab(getCurrentTab());
		Tab tab = tabs.get(tabId);
		FragmentTransaction ft = manager.beginTransaction();
		if (current != null) {
			// Unlike the support library's FragmentTabHost, which detaches the previous tab's
			// fragment and attaches the next, this stub hides and shows them, so their views are
			// kept.
			ft.hide(current);
		}
		if (tab.fragment == null) {
			tab.fragment = Fragment.instantiate(context, tab.clss.getName(), tab.args);
			ft.add(containerId, tab.fragment, tabId);
		} else {
			ft.show(tab.fragment);
		}
		current = tab.fragment;
		ft.commit();
		manager.executePendingTransactions();
		if (listener != null) {
			listener.onTabChanged(tabId);
		}
	}
}
