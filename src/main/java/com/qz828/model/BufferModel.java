package com.qz828.model;

/**
 * One file of an upload: its file name and its bytes.
 */
public class BufferModel {
    private String m_filename;
    private byte[] m_content;

    public BufferModel() {
        super();
    }

    public String getFilename() {
        return m_filename;
    }

    public void setFilename(String filename) {
        this.m_filename = filename;
    }

    public byte[] getContent() {
        return m_content;
    }

    public void setContent(byte[] content) {
        this.m_content = content;
    }
}
