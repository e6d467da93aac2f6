/*
 * History-quote event that can only be made through its Builder, because the constructor is
 * private. It adds nothing to AbstractAPIEvent except a toString naming the action and contract.
 */
package com.zenbenia.data.api.event;

public class HisQuoteEvent extends AbstractAPIEvent {

    private HisQuoteEvent(AbstractAPIEventBuilder builder) {
        super(builder);
    }

    @Override
    public String toString() {
        return "his quote event, action = " + getAction() + ", contractNo = " + getContractNo();
    }

    public static class Builder extends AbstractAPIEventBuilder<HisQuoteEvent> {

        /**
         * The action is fixed here; every other value comes from the inherited setters.
         */
        public Builder(int action) {
            setAction(action);
        }

        @Override
        public AbstractEvent buildEvent() {
            return new HisQuoteEvent(this);
        }
    }
}
