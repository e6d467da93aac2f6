/*
 * A news API event that carries only an action code, created through its nested Builder.
 */
package com.zenbenia.data.api.event;

public class NewsEvent extends AbstractAPIEvent {

    /**
     * Private, so a NewsEvent can only come from Builder.buildEvent.
     */
    private NewsEvent(AbstractAPIEventBuilder builder) {
        super(builder);
    }

    @Override
    public String toString() {
        return "news event, action = " + getAction();
    }

    public static class Builder extends AbstractAPIEventBuilder<NewsEvent> {

        public Builder(int action) {
            setAction(action);
        }

        @Override
        public AbstractEvent buildEvent() {
            return new NewsEvent(this);
        }
    }
}
