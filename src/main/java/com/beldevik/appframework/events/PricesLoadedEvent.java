package com.beldevik.appframework.events;

/**
 * Posted on the event queue when prices have been loaded.
 */
public class PricesLoadedEvent {

}
