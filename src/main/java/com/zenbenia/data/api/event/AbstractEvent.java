/*
 * Holds the action code that every event carries; subclasses pass it up through the constructor
 * and it never changes.
 */
package com.zenbenia.data.api.event;

/**
 * Base of every event the SDK posts on EventBus; the action is the SDK's event code.
 */
public abstract class AbstractEvent {

    private final int action;

    protected AbstractEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
