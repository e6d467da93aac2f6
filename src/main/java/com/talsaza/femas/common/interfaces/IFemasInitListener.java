package com.talsaza.femas.common.interfaces;

import java.util.List;

public interface IFemasInitListener {
    /** The market config JSON, or "" when it could not be fetched. */
    void onMarketUrlCallBack(String configJson);

    default void onTradeInstrumentsCallBack(List exchanges) {
    }
}
