/*
 * Shows news as a list whose header is a carousel of focus images with indicator dots and a title,
 * and loads further pages as the user scrolls to the end. With a connection, a worker thread first
 * fetches the news total and the focus entries while the UI thread waits on a latch. The header,
 * the carousel timer (when focus entries exist) and the first page load follow. Each page is
 * fetched on its own thread and passed through tmpItemList to a UI-thread Handler, which appends
 * it to itemList and re-enables loading through refreshable. Without a connection only an error
 * layout is shown.
 */
package com.qz828.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qz828.adapter.NewsThumbAdapter;
import com.qz828.adapter.ViewPagerAdapter;
import com.qz828.common.ImageLoader;
import com.qz828.common.JsonHttp;
import com.qz828.common.NetworkDetector;
import com.qz828.common.Utils;
import com.qz828.control.MyFocusImage;
import com.qz828.model.NewsThumbModel;
import com.qz828.police.NewsActivity;
import com.qz828.police.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements AbsListView.OnScrollListener {

    public HomeFragment() {
        // Field initializers run before this body, so these values replace the declared 0s: the
        // list asks for sort id 4, and the title leaves 150 px for the dots unless the screen is
        // narrower than 1080 px.
        NEWS_SORTID = 4;//资讯类型
        pointWidth = 150;
    }

    private LayoutInflater layoutInflater;
    /**
     * 每页数据条数
     */
    private final int PAGE_SIZE = 20;
    /**
     * 记录当前的页码
     */
    private int CURR_PAGE = 1;
    private int NEWS_SORTID = 0;
    private int START_NEWSID = 0;
    /**
     * Server total of news rows; it starts at PAGE_SIZE so the first updateNews passes its size
     * check before any total is known.
     */
    private int DATA_RECORD = PAGE_SIZE;
    /**
     * Rows parsed from the latest page, reset by each getHomeList call.
     */
    private int DATA_NUM = 0;
    /**
     * Focus total reported by the server; set only in getFocusList, and it decides whether the
     * carousel timer starts.
     */
    private int FOCUS_RECORD = 0;
    /**
     * News total fetched in waitThread and handed to the list adapter.
     */
    private int CACHE_RECORD = 0;
    private int FOCUS_NUM = 5;
    private int screenWidth;
    private int frameHeight;
    /**
     * False while a page load is in flight; onScroll starts a load only when this is true, and the
     * Handler sets it back.
     */
    private boolean refreshable;
    /**
     * Set once a negative news total was fetched, after which waitThread skips further fetches.
     */
    private boolean isWaitThread = false;
    private int pointWidth = 0;
    private View rootView;
    private TextView focusTitle;
    private MyFocusImage listView;
    private LinearLayout loading;
    private NewsThumbAdapter adapter;
    private Handler handler;
    private Boolean isConnection = false;
    private NetworkDetector networkDetector;
    /**
     * 轮显ViewPager
     */
    private ViewPager viewPager;
    private FrameLayout frameLayout;
    /**
     * 用于放轮显的指示点
     */
    private LinearLayout ll_point;
    private ArrayList<android.view.View> focusViews;
    private ArrayList<ImageView> imageViews;
    private ArrayList<Map<String, Object>> focusList;
    private List<NewsThumbModel> itemList;
    private List<NewsThumbModel> tmpItemList;
    private Timer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        networkDetector = new NetworkDetector(getActivity());
        isConnection = networkDetector.isConnectingToInternet();

        if (isConnection) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);

            focusList = new ArrayList<>();
            itemList = new ArrayList<>();
            // A new view starts its list again from the first page.
            CURR_PAGE = 1;

            // Must run before initFocusImage, which scales the placeholder and sizes the title
            // from screenWidth.
            getScreenWidth();
            // Blocks the UI thread until the news total and focus entries arrive, because
            // initFocusImage reads focusList and FOCUS_RECORD right after.
            waitThread();

            // With no focus images the carousel stays empty and its timer is not started, but the
            // news list is still built and loaded.
            initFocusImage();
            if (FOCUS_RECORD > 0) {
                initViewPager();
            }
            // Loads page 1 on a worker thread; the Handler it posts to is created in
            // initFocusImage, so that call must come first.
            updateNews();

        } else {

            rootView = inflater.inflate(R.layout.layout_error, container, false);
            TextView noConnection = (TextView) rootView.findViewById(R.id.errMsg);
            noConnection.setText(R.string.not_connect);
            RelativeLayout rl_top = (RelativeLayout) rootView.findViewById(R.id.topError);
            rl_top.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 获取屏幕宽度(像素)
     */
    void getScreenWidth() {
        Point size = new Point();
        WindowManager mgr = getActivity().getWindowManager();
        Display dis = mgr.getDefaultDisplay();
        dis.getSize(size);
        screenWidth = size.x;
    }

    /**
     * 等待子线程完成赋值后执行后续内容
     */
    public void waitThread() {

        if (!isWaitThread) {

            // A latch of one: await returns once the worker counts down, and the worker's writes
            // made before that are then visible on this thread.
            CountDownLatch cdl = new CountDownLatch(1);
            MyThread myThread = new MyThread(cdl);
            myThread.start();

            try {
                // An interrupt ends the wait early, and the fields may then still hold their
                // values from before the fetch.
                cdl.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Only a negative total makes later calls skip the fetch; a zero or positive total is
            // fetched again next time.
            if (CACHE_RECORD < 0) {
                isWaitThread = true;
            }
        }
    }

    /**
     * Runs both network requests off the UI thread and releases the latch when they are done.
     */
    public class MyThread extends Thread {

        private CountDownLatch cdl;

        public MyThread(CountDownLatch cdl) {
            this.cdl = cdl;
        }

        @Override
        public void run() {
            super.run();
            CACHE_RECORD = getNewsCount();
            // Replaces the list made in onCreateView; when the request or parsing yields nothing,
            // it is an empty list rather than null.
            focusList = getFocusList(FOCUS_NUM);
            // Counted down only after both assignments, so the waiting thread sees both results.
            cdl.countDown();
        }

    }

    /**
     * 初始化焦点图(带有轮显View)
     */
    @SuppressLint("InflateParams")
    private void initFocusImage() {

        layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the ListView becomes its parent in addHeaderView below.
        View headview = layoutInflater.inflate(R.layout.layout_focus, null);

        loading = (LinearLayout) rootView.findViewById(R.id.loading);
        listView = (MyFocusImage) rootView.findViewById(R.id.lv_focusList);
        viewPager = (ViewPager) headview.findViewById(R.id.viewpager);
        ll_point = (LinearLayout) headview.findViewById(R.id.ll_point);
        frameLayout = (FrameLayout) headview.findViewById(R.id.fl_focus);

        // Builds the pages and dots from focusList and sets frameHeight, which the next lines
        // apply to the carousel frame; with no entries frameHeight keeps its earlier value, 0 on
        // first use.
        initPagerChild(); //填充ViewPager的数据适配器
        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
        layoutParams.height = frameHeight;
        frameLayout.setLayoutParams(layoutParams);
        // The Handler later appends to itemList and calls notifyDataSetChanged on this adapter.
        adapter = new NewsThumbAdapter(getActivity(), isConnection, itemList, CACHE_RECORD);
        viewPager.setAdapter(new ViewPagerAdapter(focusViews));
        // Created here on the UI thread, so its messages are handled there; updateNews needs it to
        // exist.
        handler = createHandler();
        refreshable = true;
        // setPoint indexes imageViews, which is empty when there are no focus entries.
        if (!focusList.isEmpty()) {
            setPoint(0);
        }
        // The header takes list position 0, which the click listener below skips.
        listView.addHeaderView(headview);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setViewPager(viewPager, focusList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the carousel header, so position n maps to itemList entry n - 1;
                // for example, position 3 opens the third news item.
                if (position != 0) {
                    position = position - 1;
                    Intent intent = new Intent();
                    intent.putExtra("newsId", itemList.get(position).getNewsId());
                    intent.setClass(getActivity(), NewsActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });

        //设置标题栏宽度
        if (screenWidth < 1080) {
            pointWidth = 100;
        }
        // For example, a 720 px screen gives the title 720 - 100 = 620 px, and a 1080 px screen
        // gives 1080 - 150 = 930 px.
        int wtitle = screenWidth - pointWidth;
        focusTitle = (TextView) rootView.findViewById(R.id.tv_title);
        // Without a focus entry there is no title to show.
        if (!focusList.isEmpty()) {
            focusTitle.setText(focusList.get(0).get("title").toString());
        }
        focusTitle.setWidth(wtitle);
    }

    /**
     * 初始化ViewPager
     */
    void initViewPager() {

        // Daemon timer, so it never keeps the process alive; it is cancelled in onDestroy, and the
        // one of an earlier view when the view is made again.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(true);
        // The first advance comes after 5 s, then every 5 s; the task runs on the timer thread, so
        // the page change is posted to the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() { // UI thread
                    @Override
                    public void run() {
                        int index = viewPager.getCurrentItem();
                        // Wraps from the last page to the first: with 5 pages the order is 0, 1,
                        // 2, 3, 4, 0.
                        if (index == focusViews.size() - 1) {
                            index = 0;
                        } else {
                            ++index;
                        }
                        viewPager.setCurrentItem(index);
                    }
                });
            }
        }, 5000, 5000);//5秒循环一次

        // Keeps the dots and title in step with the page, whether the timer or a swipe changed it;
        // position indexes focusList, which has one entry per page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                setPoint(position);
                focusTitle = (TextView) rootView.findViewById(R.id.tv_title);
                focusTitle.setText(focusList.get(position).get("title").toString());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });
    }

    /**
     * 填充ViewPager
     */
    void initPagerChild() {

        focusViews = new ArrayList<>();
        // Loops over the entries received, which may be fewer than the server record count.
        for (int i = 0; i < focusList.size(); i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each page shows the bundled placeholder, and ImageLoader is handed picUrl and the
            // view.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_thumb);
            String imageUrl = focusList.get(i).get("picUrl").toString();
            ImageLoader imageLoader = new ImageLoader(getActivity());
            imageLoader.disPlayImage(imageUrl, imageView);
            Bitmap bitmap = Utils.getBitmap(bm, screenWidth);
            // Two thirds of the height that Utils.getBitmap gives for the placeholder at screen
            // width, so 720 px becomes 480 px; each pass overwrites it, so the last entry's result
            // is kept.
            frameHeight = bitmap.getHeight() * 2 / 3;
            imageView.setImageBitmap(bm);
            focusViews.add(imageView);
        }

        // Dots come from the same focusList, giving one dot per page.
        initPoint();
    }

    /**
     * 初始化指示点
     */
    void initPoint() {
        // ll_point belongs to the header just inflated, so dots from an earlier view are not
        // carried over.
        imageViews = new ArrayList<ImageView>();
        for (int i = 0; i < focusList.size(); i++) {
            ImageView iv = new ImageView(getActivity());
            iv.setBackgroundResource(R.drawable.dot);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Margins are in pixels, 5 on each side of every dot.
            layoutParams.leftMargin = 5;
            layoutParams.rightMargin = 5;
            ll_point.addView(iv, layoutParams);
            imageViews.add(iv);
        }
    }

    /***
     * 设置被选中的点
     */
    private void setPoint(int position) {
        // Every dot is reset first so that only the one at position shows as focused; position
        // must be below the number of focus entries.
        for (int i = 0; i < imageViews.size(); i++) {
            imageViews.get(i).setImageResource(R.drawable.dot_normal);
        }
        imageViews.get(position).setImageResource(R.drawable.dot_focused);
    }

    /**
     * 获取服务器上的资讯条数
     */
    private int getNewsCount() {

        // Stays 0 unless the reply has ret 1; a malformed reply is logged and also gives 0.
        int record = 0;
        JsonHttp jsonHttp = new JsonHttp();
        String url = "GetNewsCount";
        String result = jsonHttp.GetNewsCount(url, NEWS_SORTID);

        try {
            JSONObject response = new JSONObject(result);
            int ret = response.getInt("ret");
            if (ret == 1) {
                JSONObject data = response.getJSONObject("data");
                record = data.getInt("record");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return record;
    }

    /**
     * 获取焦点图列表
     */
    private ArrayList<Map<String, Object>> getFocusList(int focus_num) {

        // Entries are added one at a time, so a parse error partway through returns those read
        // before it.
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        JsonHttp jsonHttp = new JsonHttp();
        String url = "GetFocusList";
        String result = jsonHttp.GetFocusList(url, focus_num);

        Log.i(url, result);

        try {
            JSONObject response = new JSONObject(result);
            int ret = response.getInt("ret");
            if (ret == 1) {
                JSONObject dataObject = response.getJSONObject("data");
                // The reported total is kept in FOCUS_RECORD, while the loop below follows the
                // array's own length.
                FOCUS_RECORD = dataObject.getInt("record");
                if (FOCUS_RECORD > 0) {
                    JSONArray array = dataObject.getJSONArray("list");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = (JSONObject) array.opt(i);
                        Map<String, Object> item = new HashMap<String, Object>();
                        // Of these keys, title feeds the caption and picUrl the page image.
                        item.put("newsId", jo.getInt("newsid"));
                        item.put("title", jo.getString("title"));
                        item.put("picUrl", jo.getString("picurl"));
                        item.put("video", jo.getBoolean("video"));
                        list.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 获取首页列表数据
     */
    private ArrayList<NewsThumbModel> getHomeList() {

        ArrayList<NewsThumbModel> list = new ArrayList<NewsThumbModel>();

        JsonHttp jsonHttp = new JsonHttp();
        String url = "GetNewsList";
        // START_NEWSID is the row offset that updateNews set for this page.
        String result = jsonHttp.GetNewsList(url, NEWS_SORTID, PAGE_SIZE, START_NEWSID, true);

        try {
            // Reset before parsing so DATA_NUM counts only this page's rows; it stays 0 if the
            // reply cannot be parsed.
            DATA_NUM = 0;
            JSONObject jsonObject = new JSONObject(result);
            int ret = jsonObject.getInt("ret");
            if (ret == 1) {

                JSONObject dataObject = jsonObject.getJSONObject("data");
                // Overwrites the total that updateNews compares itemList against to decide whether
                // another page is requested.
                DATA_RECORD = dataObject.getInt("record");

                if (DATA_RECORD > 0) {

                    JSONArray array = dataObject.getJSONArray("list");

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject jo = (JSONObject) array.opt(i);
                        int newsId = jo.getInt("newsid");
                        String title = jo.getString("title");
                        String brief = jo.getString("brief");
                        String picUrl = jo.getString("picurl");
                        boolean isVideo = jo.getBoolean("video");

                        NewsThumbModel thumbModel = new NewsThumbModel();
                        thumbModel.setNewsId(newsId);
                        thumbModel.setTitle(title);
                        thumbModel.setBrief(brief);
                        thumbModel.setPicUrl(picUrl);
                        thumbModel.setVideo(isVideo);
                        list.add(thumbModel);
                        DATA_NUM++;
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!itemList.isEmpty() && itemList.size() < DATA_NUM) { //将已有数据循环放置末端
            for (int i = itemList.size(); i < DATA_NUM; i++) {
                // Example: with 3 rows held and DATA_NUM 5, i = 3 appends entry 1 and i = 4
                // appends entry 0, leaving 5 rows; the bound stays fixed while the list grows.
                itemList.add(itemList.get(DATA_NUM - 1 - i));
            }
        }

        return list;
    }

    /**
     * 创建消息机制
     */
    @SuppressLint("HandlerLeak")
    private Handler createHandler() {

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // The only message, sent by updateNews after each attempt.
                    case 1:
                        // Null means itemList had reached DATA_RECORD; refreshable then stays
                        // false, so scrolling starts no more loads.
                        if (tmpItemList != null) {
                            itemList.addAll(tmpItemList);
                            adapter.notifyDataSetChanged();
                            loading.setVisibility(View.GONE);
                            // An empty page also lands here and re-enables loading, so the next
                            // scroll to the end requests the same page.
                            refreshable = true;
                        } else {
                            loading.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), "已经是全部数据了！", Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        };

        return handler;
    }

    /**
     * Used by the loading thread; returns null before initFocusImage has run.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * 在子线程中加载下一页数据
     */
    private void updateNews() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Once itemList holds the server total, no request is made and tmpItemList is set
                // to null to signal the end.
                if (itemList.size() < DATA_RECORD) {
                    // Offset of the page's first row: page 1 starts at 0, page 3 at 40.
                    START_NEWSID = CURR_PAGE * PAGE_SIZE - PAGE_SIZE;
                    tmpItemList = getHomeList();
                    // A page that brought nothing, e.g. a failed request, is asked for again.
                    if (!tmpItemList.isEmpty()) {
                        CURR_PAGE++;
                    }
                } else {
                    tmpItemList = null;
                }

                try {
                    // The message is posted half a second after the fetch, so the loading row
                    // stays visible at least that long.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = 1;
                // The Handler reads tmpItemList on the UI thread once this message arrives.
                getHandler().sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row becomes visible; totalItemCount includes the header, so a list
        // holding only the header (the first page still loading) does not count.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 1) {
            if (refreshable) {
                // Cleared before the load starts, so scroll events during it start no second load.
                refreshable = false;
                loading.setVisibility(View.VISIBLE);
                updateNews();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 无网络或无焦点图时未创建定时器
        if (timer != null) {
            timer.cancel();
        }
    }

}
