package com.qz828.model;

/**
 * Plain holder for one comment row: the comments under a news item (nickname, face) and the
 * user's own comments (news title, review state).
 */
public class CommentThumbModel {
    private int m_commentid;
    private int m_newsid;
    private String m_title;
    private String m_content;
    private String m_addtime;
    private String m_ispost;
    private String m_nickname;
    private String m_faceurl;

    public CommentThumbModel() {
        super();
    }

    public int getCommentid() {
        return m_commentid;
    }

    public void setCommentid(int commentid) {
        this.m_commentid = commentid;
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

    public String getContent() {
        return m_content;
    }

    public void setContent(String content) {
        this.m_content = content;
    }

    public String getAddtime() {
        return m_addtime;
    }

    public void setAddtime(String addtime) {
        this.m_addtime = addtime;
    }

    /**
     * "1" means the comment has been reviewed.
     */
    public String getIspost() {
        return m_ispost;
    }

    public void setIspost(String ispost) {
        this.m_ispost = ispost;
    }

    public String getNickname() {
        return m_nickname;
    }

    public void setNickname(String nickname) {
        this.m_nickname = nickname;
    }

    public String getFaceurl() {
        return m_faceurl;
    }

    public void setFaceurl(String faceurl) {
        this.m_faceurl = faceurl;
    }
}
