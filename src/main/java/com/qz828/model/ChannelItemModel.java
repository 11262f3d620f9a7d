package com.qz828.model;

import android.support.v4.app.Fragment;

/**
 * One channel of the news strip: the news sort id, its label and the fragment created for it on
 * first selection (null until then).
 */
public class ChannelItemModel {
    private int m_channelid;
    private String m_channelname;
    private Fragment m_newshomefragment;

    public ChannelItemModel() {
        super();
    }

    public int getChannelId() {
        return m_channelid;
    }

    public void setChannelId(int channelid) {
        this.m_channelid = channelid;
    }

    public String getChannelName() {
        return m_channelname;
    }

    public void setChannelName(String channelname) {
        this.m_channelname = channelname;
    }

    public Fragment getNewsHomeFragment() {
        return m_newshomefragment;
    }

    public void setNewsHomeFragment(Fragment fragment) {
        this.m_newshomefragment = fragment;
    }
}
