/*
 * Monitor event, created only by its nested Builder. It carries the shared AbstractAPIEvent values
 * and prints its action and contract number.
 */
package com.zenbenia.data.api.event;

public class MonitorEvent extends AbstractAPIEvent {

    private MonitorEvent(AbstractAPIEventBuilder builder) {
        super(builder);
    }

    @Override
    public String toString() {
        return "monitor event, action = " + getAction() + ", contractNo = " + getContractNo();
    }

    public static class Builder extends AbstractAPIEventBuilder<MonitorEvent> {

        /**
         * Only the action is set here; the rest stays at defaults until the inherited setters are
         * called.
         */
        public Builder(int action) {
            setAction(action);
        }

        @Override
        public AbstractEvent buildEvent() {
            return new MonitorEvent(this);
        }
    }
}
