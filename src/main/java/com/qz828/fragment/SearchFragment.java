/*
 * Lays out nine query entries in a grid, each a sized cell holding a square button, and starts
 * LinkActivity when a button is tapped. onCreateView inflates the layout and reads the display
 * size into fields, then initLayout asks getItemSize for a cell size and wires every button. The
 * four arrays are matched by index: entry i uses cell layouts[i], button btns[i], title strs[i]
 * and address links[i], and a click passes that title and address as the "title" and "linkurl"
 * extras.
 */
package com.qz828.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qz828.common.Utils;
import com.qz828.police.LinkActivity;
import com.qz828.police.R;

public class SearchFragment extends Fragment{

	private View rootView;
	
	/**
	 * All four arrays hold nine entries in the same order. initLayout loops over layouts.length,
	 * so the other three must be at least that long.
	 */
	private int[] layouts = {R.id.layout_clwzcx, R.id.layout_jszkscx, R.id.layout_wfjfcx, R.id.layout_hzcx, R.id.layout_edzbljdcx, R.id.layout_bayzcx, R.id.layout_gswzcxcl, R.id.layout_crjcx, R.id.layout_zxhpcx};
	private int[] btns = {R.id.btn_clwzcx, R.id.btn_jszkscx, R.id.btn_wfjfcx, R.id.btn_hzcx, R.id.btn_edzbljdcx, R.id.btn_bayzcx, R.id.btn_gswzcxcl, R.id.btn_crjcx, R.id.btn_zxhpcx};
	private int[] strs = {R.string.search_clwzcx, R.string.search_jszkscx, R.string.search_wfjfcx, R.string.search_hzcx, R.string.title_edzbljdcx, R.string.search_bayzcx, R.string.title_gswzcxcl, R.string.search_crjcx, R.string.search_zxhpcx};
	private String[] links = {"http://portal-a.example/was/portals/cxfw/searchclwf.jsp", "http://203.0.113.10/site/cgs/xxgg/yygg/", "http://portal-a.example/was/portals/cxfw/searchwfjf.jsp", "http://portal-a.example/was/portals/cxfw/secondIdschedule.jsp", "http://portal-a.example/was/portals/cxfw/secondIdschedule.jsp", "http://portal-b.example:8080/was/portals/webSend/bay.jsp", "http://portal-b.example:9087/ids/user/login.jsp?message=%C7%EB%CF%C8%B5%C7%C2%BC%A3%A1&returnUrl=http://portal-b.example:26080/zzwfcl/user/index.do", "http://portal-b.example:8080/was/portals/webSend/crj.jsp", "http://portal-c.example:6081/wwzzxh/"};
	private int screenWidth, screenHeight;
	private int itemWidth, itemHeight;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		rootView = inflater.inflate(R.layout.fragment_search, container, false);
		// This must run before initLayout, because getItemSize divides screenWidth and
		// screenHeight.
		getScreenSize();
		initLayout();
		
		return rootView;
	}

    private void getScreenSize() {
        // 获取屏幕宽度和高度
        Point size = new Point();
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }
    
    private void initLayout(){
    	getItemSize();
    	for(int i = 0; i < layouts.length; i++){
    		LinearLayout ll = (LinearLayout) rootView.findViewById(layouts[i]);
    		// Each cell takes the width and height from getItemSize, with a margin of
    		// Utils.dip2px(0.5) on every side.
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
    		lp.setMargins(Utils.dip2px(getActivity(), 0.5f), Utils.dip2px(getActivity(), 0.5f), Utils.dip2px(getActivity(), 0.5f), Utils.dip2px(getActivity(), 0.5f));
    		ll.setLayoutParams(lp);
    		Button btn = (Button) rootView.findViewById(btns[i]);
            // Buttons are square with a side of screenWidth / 6, for example 180 on a 1080-wide
            // screen.
            btn.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 6, screenWidth / 6));

    		final int index = i;
    		btn.setOnClickListener(new View.OnClickListener(){
    			@Override
                public void onClick(View v){
    				Intent intent = new Intent();
    				intent.putExtra("title", getString(strs[index]));
    				intent.putExtra("linkurl", links[index]);
    				intent.setClass(getActivity(), LinkActivity.class);
    				getActivity().startActivity(intent);
    			}
            });
    	}
    }
    
    private void getItemSize(){
    	itemWidth = screenWidth / 3;
    	// The height is the larger of 1.2 × itemWidth and one third of (screenHeight -
    	// Utils.dip2px(125)), in integer math that multiplies before dividing. Example: 1080 ×
    	// 1920 with a dip2px result of 375 gives itemWidth 360 and 360*12/10 = 432, against
    	// (1920-375)/3 = 515, so itemHeight is 515.
    	if(itemWidth * 12/10 >= (screenHeight - Utils.dip2px(getActivity(), 125)) / 3){
    		itemHeight = itemWidth * 12/10;
    	}else{
    		itemHeight = (screenHeight - Utils.dip2px(getActivity(), 125)) / 3;
    	}
    }

}
