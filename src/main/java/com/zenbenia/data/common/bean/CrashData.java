/*
 * Holds one crash log record, made of a version string, a title, the content text and a flag
 * marking whether it still needs uploading. It implements Serializable and its fields are all
 * Strings or a boolean, so it can be written with Java serialization.
 */
package com.zenbenia.data.common.bean;

import java.io.Serializable;

/**
 * 崩溃日志
 */
public class CrashData implements Serializable {

    private String version;
    private String title;
    private String content;
    private boolean needUpload;

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public boolean isNeedUpload() {
        return needUpload;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNeedUpload(boolean needUpload) {
        this.needUpload = needUpload;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
