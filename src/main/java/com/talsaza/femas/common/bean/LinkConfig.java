package com.talsaza.femas.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A company's link_config.json: its links, each with a weight for choosing among them.
 */
public class LinkConfig implements Serializable {
    public static class Link implements Serializable {
        private String url;
        private int weight;

        public String getUrl() {
            return url;
        }

        public int getWeight() {
            return weight;
        }
    }

    private List<Link> link;

    public List<Link> getLink() {
        return link;
    }
}
