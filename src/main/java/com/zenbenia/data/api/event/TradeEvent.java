/*
 * Trade event that adds company, address and trade API strings to the shared event values. Its
 * Builder keeps these three in private fields of its own. The private constructor reads them after
 * the base constructor has copied the common values. toString shows the user number rather than
 * the contract.
 */
package com.zenbenia.data.api.event;

public class TradeEvent extends AbstractAPIEvent {

    private final String companyNo;
    private final String addressNo;
    private final String tradeApi;

    /**
     * Takes TradeEvent.Builder rather than the base builder type, so the extra fields always come
     * from the same builder that supplied the base values.
     */
    private TradeEvent(Builder builder) {
        super(builder);
        companyNo = builder.companyNo;
        addressNo = builder.addressNo;
        tradeApi = builder.tradeApi;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public String getAddressNo() {
        return addressNo;
    }

    public String getTradeApi() {
        return tradeApi;
    }

    @Override
    public String toString() {
        return "trade event, action = " + getAction() + ", userNo = " + getUserNo();
    }

    public static class Builder extends AbstractAPIEventBuilder<TradeEvent> {

        private String companyNo;
        private String addressNo;
        private String tradeApi;

        public Builder(int action) {
            setAction(action);
        }

        public void setCompanyNo(String companyNo) {
            this.companyNo = companyNo;
        }

        public void setAddressNo(String addressNo) {
            this.addressNo = addressNo;
        }

        public void setTradeApi(String tradeApi) {
            this.tradeApi = tradeApi;
        }

        @Override
        public AbstractEvent buildEvent() {
            return new TradeEvent(this);
        }
    }
}
