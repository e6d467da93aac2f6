package com.talsaza.femas.common.bean;

/**
 * Base of the beans sent as JSON; each is made by its Builder.
 */
public abstract class IFmBeanData {
    public abstract static class Builder<T extends IFmBeanData> {
        public abstract T build();
    }
}
