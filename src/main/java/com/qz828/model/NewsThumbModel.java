/*
 * Plain data holder for a news item shown with a picture, adding a picture URL and a link URL to
 * the id, title, brief and video flag.
 */
package com.qz828.model;

public class NewsThumbModel {
    /**
     * Boxed Integer, unlike the int id in NewsListModel, so getNewsId returns null until setNewsId
     * is called.
     */
    private Integer m_newsid;
    private String m_title;
    private String m_brief;
    private String m_picurl;
    /**
     * Accessed through getLinkurl and setLinkurl, and defaults to null like the other strings.
     */
    private String linkurl;
    private boolean m_video;

    public NewsThumbModel() {
        super();
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public Integer getNewsId() {
        return m_newsid;
    }

    public void setNewsId(Integer newsid) {
        this.m_newsid = newsid;
    }

    public String getPicUrl() {
        return m_picurl;
    }

    public void setPicUrl(String picurl) {
        this.m_picurl = picurl;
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
