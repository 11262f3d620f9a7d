/*
 * Handles two push broadcast actions the same way: a delivered message and a notification click.
 * For each, it parses the "extra_extra_custom_content" extra as JSON, reads an int "newsid" and a
 * boolean "video", and opens the news screen. Any other action is ignored.
 */
package com.baidu.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qz828.police.NewsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int nId;
        boolean video;
        JSONObject jsonObj;
        if (intent.getAction().equals(
                "com.baidu.android.pushservice.action.MESSAGE")) {

            final String content = intent.getStringExtra("extra_extra_custom_content");
            try {
                // A missing extra reads as an empty object. If "newsid" or "video" is missing or
                // malformed, a JSONException is thrown, it is logged, and no activity starts.
                jsonObj = new JSONObject(content == null ? "{}" : content);
                nId = jsonObj.getInt("newsid");
                video = jsonObj.getBoolean("video");
                startNewsContent(context, intent, nId, video);
            } catch (JSONException e) {
                Log.d("TAG", "parse message as json exception " + e);
            }
        } else if (intent.getAction().equals(
                "com.baidu.android.pushservice.action.notification.CLICK")) {
            final String content = intent.getStringExtra("extra_extra_custom_content");
            try {

                jsonObj = new JSONObject(content == null ? "{}" : content);
                nId = jsonObj.getInt("newsid");
                video = jsonObj.getBoolean("video");
                startNewsContent(context, intent, nId, video);
            } catch (JSONException e) {
                Log.d("TAG", "parse message as json exception " + e);
            }
        }

    }

    /**
     * Reuses the received intent as the launch intent, so its action and other extras go along
     * with it. setFlags replaces any flags it had with FLAG_ACTIVITY_NEW_TASK, which Android
     * requires when a non-activity context starts an activity.
     */
    private void startNewsContent(Context context, Intent intent, int newsId, boolean video) {
        // The id is stored under "newsId", spelled differently from the payload's "newsid" key.
        intent.putExtra("newsId", newsId);
        intent.setClass(context, NewsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
