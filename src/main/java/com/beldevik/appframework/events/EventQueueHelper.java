/*
 * Posts any object as an event on the default EventBus.
 */
package com.beldevik.appframework.events;

import org.greenrobot.eventbus.EventBus;

public class EventQueueHelper {

	public static void post(Object object) {
		EventBus.getDefault().post(object);
	}
	
}
