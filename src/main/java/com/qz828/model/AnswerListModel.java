/*
 * Plain data holder for one entry in a list of answers: an answer id, a type id, a title, a time
 * kept as a string and an integer reply value, each read and written through a getter and setter
 * without checks.
 */
package com.qz828.model;

public class AnswerListModel {
    private int m_answerid;
    private int m_typeid;
    private String m_title;
    private String m_time;
    /**
     * Like both ids, this defaults to 0 until set; title and time stay null until their setters
     * run.
     */
    private int m_reply;

    public AnswerListModel() {
        super();
    }

    public int getAnswerId() {
        return m_answerid;
    }

    public void setAnswerId(int m_id) {
        this.m_answerid = m_id;
    }

    public int getTypeId() {
        return m_typeid;
    }

    public void setTypeId(int m_typeid) {
        this.m_typeid = m_typeid;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String m_title) {
        this.m_title = m_title;
    }

    public String getTime() {
        return m_time;
    }

    public void setTime(String m_time) {
        this.m_time = m_time;
    }

    public int getReply() {
        return m_reply;
    }

    public void setReply(int m_reply) {
        this.m_reply = m_reply;
    }

}
