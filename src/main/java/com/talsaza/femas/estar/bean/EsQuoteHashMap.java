package com.talsaza.femas.estar.bean;

import java.util.concurrent.ConcurrentHashMap;

/**
 * zenbenia 行情 hash map
 */

public class EsQuoteHashMap<K> extends ConcurrentHashMap<K, QuoteRequest> {

    /**
     * Clears the map, releasing every value first.
     */
    @Override
    public void clear() {
        // Holding the map's own monitor keeps clear and put from interleaving, so no value is
        // released while the other is replacing it.
        synchronized (this) {
            for (QuoteRequest request : this.values()) {
                if(request != null) {
                    request.release();
                }
            }
            super.clear();
        }
    }

    /**
     * Puts a value into this map, releasing the value it replaces.
     *
     * @param k the key.
     * @param v the value.
     */
    @Override
    public QuoteRequest put(K k, QuoteRequest v) {
        synchronized (this) {
            // The replaced value is released before super.put returns it, so callers of put get
            // back an already released request. Putting the stored request again releases nothing.
            QuoteRequest replaced = get(k);
            if (replaced != null && replaced != v) {
                replaced.release();
            }
            return super.put(k, v);
        }
    }

    @Override
    public QuoteRequest remove(Object key) {
        // The removed value is released here too; the caller receives it after release. The same
        // monitor as put and clear keeps a value from being released by two of them.
        synchronized (this) {
            QuoteRequest removed = super.remove(key);
            if(removed != null) {
                removed.release();
            }
            return removed;
        }
    }
}
