/*
 * Quote event with no values of its own. Its private constructor forces creation through
 * Builder.buildEvent.
 */
package com.zenbenia.data.api.event;

public class QuoteEvent extends AbstractAPIEvent {

    private QuoteEvent(AbstractAPIEventBuilder builder) {
        super(builder);
    }

    @Override
    public String toString() {
        return "quote event, action = " + getAction() + ", contractNo = " + getContractNo();
    }

    public static class Builder extends AbstractAPIEventBuilder<QuoteEvent> {

        /**
         * Sets the action up front; contract, data and error values are added later through the
         * inherited setters.
         */
        public Builder(int action) {
            setAction(action);
        }

        @Override
        public AbstractEvent buildEvent() {
            return new QuoteEvent(this);
        }
    }
}
