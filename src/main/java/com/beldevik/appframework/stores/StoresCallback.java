package com.beldevik.appframework.stores;

import java.util.List;

/**
 * an interface to receive callback calls after loading a list of stores
 */
public interface StoresCallback {
    /**
     * Receives the loaded list, either from the cache or straight after a fresh load.
     */
    void storesLoaded(List<StoreData> stores);
    /**
     * e can be null when the cloud call gives no error yet the result is not a List.
     */
    void storesLoadError(Exception e);
}
