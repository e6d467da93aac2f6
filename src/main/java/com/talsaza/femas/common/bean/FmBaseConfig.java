/*
 * Holds startup configuration as an immutable object: update-check credentials, service URLs,
 * debug and analytics switches, and an analytics callback. A Builder gathers values through
 * chainable setters, and build() passes it to the private constructor, which copies each value
 * into a final field. The getters only read those fields afterwards. Unset strings and the
 * listener stay null, and every boolean defaults to false.
 */
package com.talsaza.femas.common.bean;

import com.talsaza.femas.common.interfaces.IFmAnalyticsListener;

public class FmBaseConfig extends IFmBeanData {
    /**
     * Each setter assigns one field and returns this, so calls can be chained in any order and
     * repeated, with the last value winning.
     */
    public static class Builder extends IFmBeanData.Builder<FmBaseConfig> {
        private String countlyKey;

        private boolean isAutoCheckUpdate;

        private String appUpdateHost;
        private String appUpdateKey;
        private String appUpdateSecret;

        private boolean isDevEnvironment;
        private boolean enableDebug;

        private String tradeUrl;
        private String queryUrl;
        private String conditionUrl;
        private String businessHost;
        private IFmAnalyticsListener analyticsListener;

        private boolean isEnableAnalytic;


        /**
         * Starts with all booleans false, so auto update checks, dev environment, debug and
         * analytics are off unless switched on.
         */
        public Builder() {

        }

        /**
         * Stores the listener reference as given; null is accepted and comes back unchanged from
         * getAnalyticsListener().
         */
        public Builder analyticsListener(IFmAnalyticsListener val) {
            this.analyticsListener = val;
            return this;
        }

        public Builder appUpdateHost(String val) {
            appUpdateHost = val;
            return this;
        }

        public Builder appUpdateKey(String val) {
            appUpdateKey = val;
            return this;
        }

        public Builder appUpdateSecret(String val) {
            appUpdateSecret = val;
            return this;
        }

        /**
         * Creates a new FmBaseConfig on each call; the builder keeps its values, so it can be
         * reused to build variants.
         */
        @Override
        public FmBaseConfig build() {
            return new FmBaseConfig(this);
        }

        public Builder businessHost(String val) {
            businessHost = val;
            return this;
        }

        public Builder conditionUrl(String val) {
            conditionUrl = val;
            return this;
        }

        public Builder countlyKey(String val) {
            countlyKey = val;
            return this;
        }

        public Builder enableDebug(boolean val) {
            enableDebug = val;
            return this;
        }

        public Builder isAutoCheckUpdate(boolean val) {
            isAutoCheckUpdate = val;
            return this;
        }

        public Builder isDevEnvironment(boolean val) {
            isDevEnvironment = val;
            return this;
        }

        public Builder isEnableAnalytic(boolean val) {
            isEnableAnalytic = val;
            return this;
        }

        public Builder queryUrl(String val) {
            queryUrl = val;
            return this;
        }

        public Builder tradeUrl(String val) {
            tradeUrl = val;
            return this;
        }

    }

    private final String countlyKey;

    private final boolean isAutoCheckUpdate;

    private final String appUpdateHost;
    private final String appUpdateKey;
    private final String appUpdateSecret;

    private final boolean isDevEnvironment;
    private final boolean enableDebug;

    private final String tradeUrl;
    private final String queryUrl;
    private final String conditionUrl;
    private final String businessHost;
    private final IFmAnalyticsListener analyticsListener;

    private final boolean isEnableAnalytic;

    /**
     * Copies all thirteen values from the builder; a field added to Builder must also be assigned
     * here and given a getter, otherwise it never reaches the built object.
     */
    private FmBaseConfig(Builder builder) {
        countlyKey = builder.countlyKey;
        appUpdateHost = builder.appUpdateHost;
        appUpdateKey = builder.appUpdateKey;
        appUpdateSecret = builder.appUpdateSecret;
        isAutoCheckUpdate = builder.isAutoCheckUpdate;
        isDevEnvironment = builder.isDevEnvironment;
        enableDebug = builder.enableDebug;
        tradeUrl = builder.tradeUrl;
        queryUrl = builder.queryUrl;
        conditionUrl = builder.conditionUrl;
        businessHost = builder.businessHost;
        isEnableAnalytic = builder.isEnableAnalytic;
        analyticsListener = builder.analyticsListener;
    }

    /**
     * Returns the same listener instance the builder received, so any state it holds is shared
     * with the caller that registered it.
     */
    public IFmAnalyticsListener getAnalyticsListener() {
        return analyticsListener;
    }

    public String getAppUpdateHost() {
        return appUpdateHost;
    }

    public String getAppUpdateKey() {
        return appUpdateKey;
    }

    public String getAppUpdateSecret() {
        return appUpdateSecret;
    }

    public String getBusinessHost() {
        return businessHost;
    }

    public String getConditionUrl() {
        return conditionUrl;
    }

    public String getCountlyKey() {
        return countlyKey;
    }

    public String getQueryUrl() {
        return queryUrl;
    }

    public String getTradeUrl() {
        return tradeUrl;
    }

    /**
     * Boolean getters use the is-prefix; isEnableDebug reads the enableDebug field, whose builder
     * setter is enableDebug(boolean).
     */
    public boolean isAutoCheckUpdate() {
        return isAutoCheckUpdate;
    }

    public boolean isDevEnvironment() {
        return isDevEnvironment;
    }

    public boolean isEnableAnalytic() {
        return isEnableAnalytic;
    }

    public boolean isEnableDebug() {
        return enableDebug;
    }
}
