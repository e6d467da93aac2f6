/*
 * Carries app version and server-address settings as an immutable value assembled through a
 * builder. Callers create a Builder, optionally starting from a platform, and chain setter calls
 * that each store one value and return the same builder. They then call build(), which hands the
 * builder to the private constructor that copies every field into a final one. Fields never set
 * stay null, 0 or false.
 */
package com.talsaza.femas.common.bean;

import java.util.List;

import org.json.JSONObject;

public class FmAppVersionInfo extends IFmBeanData {
    /**
     * Mutable staging area that build() does not reset, so one builder can produce several
     * instances, each reflecting the values set before that call.
     */
    public static class Builder extends IFmBeanData.Builder<FmAppVersionInfo> {
        private String currentReleaseTime;
        private String platform;
        private String currentVersion;
        private int currentVersionNum;
        private List<FmTradeInstrument> tradeInstrumentList;
        private boolean isFirstInstall;
        private String pageName;
        private String ip_push;
        private String ip_query;
        private List<String> ip_config;
        private String ip_detail;
        private String ip_warn;
        private JSONObject extras;

        public Builder() {

        }

        /**
         * Same as the empty constructor followed by platform(val); a later platform() call
         * overwrites it.
         */
        public Builder(String platform) {
            this.platform = platform;
        }

        @Override
        public FmAppVersionInfo build() {
            return new FmAppVersionInfo(this);
        }

        public Builder currentReleaseTime(String val) {
            currentReleaseTime = val;
            return this;
        }

        public Builder currentVersion(String val) {
            currentVersion = val;
            return this;
        }

        public Builder currentVersionNum(int val) {
            currentVersionNum = val;
            return this;
        }

        public Builder extras(JSONObject val) {
            extras = val;
            return this;
        }

        /**
         * Stores into pageName; the setter name and the field name differ, so search for both when
         * tracing this value.
         */
        public Builder indexPageName(String val) {
            pageName = val;
            return this;
        }

        /**
         * Keeps the caller's list reference, and the constructor copies the reference too, so
         * later changes to that list show up in every instance built from it.
         */
        public Builder ipConfig(List<String> val) {
            ip_config = val;
            return this;
        }

        public Builder ipDetail(String val) {
            ip_detail = val;
            return this;
        }

        public Builder ipPush(String val) {
            ip_push = val;
            return this;
        }

        public Builder ipQuery(String val) {
            ip_query = val;
            return this;
        }

        public Builder ipWarn(String val) {
            ip_warn = val;
            return this;
        }

        public Builder isFirstInstall(boolean val) {
            isFirstInstall = val;
            return this;
        }

        public Builder platform(String val) {
            platform = val;
            return this;
        }


        public Builder tradeInstrumentList(List<FmTradeInstrument> val) {
            tradeInstrumentList = val;
            return this;
        }

    }

    private final List<FmTradeInstrument> tradeInstrumentList;
    private final String currentVersion;
    private final String currentReleaseTime;
    private final int currentVersionNum;
    private final boolean isFirstInstall;
    private final String pageName;
    private final String platform;
    private final String ip_push;
    private final String ip_query;
    private final List<String> ip_config;
    private final String ip_detail;
    private final String ip_warn;
    private final JSONObject extras;

    /**
     * Reachable only through Builder.build(); the lists and the JSONObject are shared by reference
     * with the builder, while the strings, int and boolean are fixed at build time.
     */
    private FmAppVersionInfo(Builder builder) {
        platform = builder.platform;
        currentVersion = builder.currentVersion;
        currentReleaseTime = builder.currentReleaseTime;
        currentVersionNum = builder.currentVersionNum;
        tradeInstrumentList = builder.tradeInstrumentList;
        isFirstInstall = builder.isFirstInstall;
        ip_push = builder.ip_push;
        ip_query = builder.ip_query;
        ip_config = builder.ip_config;
        ip_detail = builder.ip_detail;
        ip_warn = builder.ip_warn;
        pageName = builder.pageName;
        extras = builder.extras;
    }

}
