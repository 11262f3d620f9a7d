package com.qz828.model;

import java.util.ArrayList;

/**
 * One multipart field of an upload: the field name and the files sent under it.
 */
public class UploadModel {
    private String m_name;
    private ArrayList<BufferModel> m_bufferlist;

    public UploadModel() {
        super();
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        this.m_name = name;
    }

    public ArrayList<BufferModel> getBufferList() {
        return m_bufferlist;
    }

    public void setBufferList(ArrayList<BufferModel> bufferlist) {
        this.m_bufferlist = bufferlist;
    }
}
