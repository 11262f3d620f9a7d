/*
 * Plain data holder for one news list entry: id, title, brief text and a video flag, each exposed
 * through a getter and setter with no validation.
 */
package com.qz828.model;

public class NewsListModel {
    private int m_newsid;
    private String m_title;
    private String m_brief;
    /**
     * Defaults to false, and getVideo uses the get prefix rather than is.
     */
    private boolean m_video;

    public NewsListModel() {
        super();
    }

    public int getNewsId() {
        return m_newsid;
    }

    public void setNewsId(int newsid) {
        this.m_newsid = newsid;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        this.m_title = title;
    }

    public String getBrief() {
        return m_brief;
    }

    public void setBrief(String brief) {
        this.m_brief = brief;
    }

    public boolean getVideo() {
        return m_video;
    }

    public void setVideo(boolean video) {
        this.m_video = video;
    }
}
