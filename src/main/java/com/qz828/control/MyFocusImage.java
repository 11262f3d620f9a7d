/*
 * A ListView subclass that also keeps a carousel ViewPager and the list of focus entries behind
 * it. The two are handed in together through setViewPager after construction.
 */
package com.qz828.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

public class MyFocusImage extends ListView {

    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;
    private ArrayList<Map<String, Object>> focusList;
    private ViewPager viewPager;
    private Context context;

    /**
     * Both fields take the caller's references, so later changes to the caller's list are seen
     * here.
     */
    public void setViewPager(ViewPager vPage, ArrayList<Map<String, Object>> bList) {
        viewPager = vPage;
        focusList = bList;
    }

    public MyFocusImage(Context context) {
        super(context);
        this.context = context;
    }

    public MyFocusImage(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        // Only this constructor turns off the fading edge; the three-argument one also leaves
        // context unset.
        this.setFadingEdgeLength(0);
    }

    public MyFocusImage(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

}
