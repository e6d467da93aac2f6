/*
 * Holds an advertisement response: a list of AdItem entries plus an error code, both exposed only
 * through getters. Neither class has setters, so fields keep their defaults (null, or 0 for
 * duration) unless something writes the private fields directly, as reflection-based deserializers
 * do.
 */
package com.talsaza.femas.common.bean;

import java.io.Serializable;
import java.util.List;

public class FmAD implements Serializable {
    /**
     * One ad entry; its no-argument constructor leaves every field at its default.
     */
    public static class AdItem implements Serializable {
        private String adPic;
        private int duration;
        private String id;
        private String isLink;
        private String link;
        private String picUrl;

        public AdItem() {

        }

        public String getAdPic() {
            return adPic;
        }

        public int getDuration() {
            return duration;
        }

        public String getId() {
            return id;
        }

        public String getIsLink() {
            return isLink;
        }

        public String getLink() {
            return link;
        }

        public String getPicUrl() {
            return picUrl;
        }
    }

    private List<AdItem> data;
    private String errorCode;

    public List<AdItem> getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

}
