package com.beldevik.appframework.helpers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * In-memory cache to store (key, value) pairs.
 */
public class Cache {

	public static final long ONE_SECOND = 1000L;
	/**
	 * 3 * 60 * 1000 = 180000 milliseconds.
	 */
	public static final long THREE_MINUTES = (ONE_SECOND * 60) * 3;
	public static final long FIVE_MINUTES = (ONE_SECOND * 60) * 5;
	public static final long ONE_MINUTE = (ONE_SECOND * 60);
	public static final long ONE_HOUR = ONE_MINUTE * 60;
	public static final long SIX_HOURS = ONE_HOUR * 6;
	public static final long ONE_DAY = ONE_HOUR * 24;
	public static final long ONE_WEEK = ONE_DAY * 7;
	public static final long FOUR_WEEKS = ONE_WEEK * 4;
	public static final long ONE_YEAR = ONE_DAY * 365;
	/**
	 * Sentinel for an entry that never expires; the expiry checks compare against it with "expires
	 * > NEVER".
	 */
	public static final long NEVER = -1L;

	/**
	 * One map shared across the whole process with no locking, so all access is expected from a
	 * single thread.
	 */
	private static final Map<String, Entry> storage = new HashMap<String, Entry>();

	/**
	 * Entry to be saved in the map (has a value and optional expiry time).
	 */
	private static class Entry {
		/**
		 * An absolute time, not a duration. A positive duration is turned into now plus duration
		 * when the entry is stored.
		 */
		long expires = NEVER; // expiry date (in milliseconds since start of epoch)
		Object value = null;
	}

	/**
	 * Saves an object in the cache with no expiry time, an existing value for
	 * the same key is overwritten.
	 * 
	 * @param key
	 *             Key for the cached object
	 * @param value
	 *             Object to be cached
	 */
	public static void put(String key, Object value) {
		put(key, value, NEVER);
	}

	/**
	 * Saves an object in the cache which expires after the specified duration,
	 * an existing value for the same key is overwritten.
	 * 
	 * @param key
	 *             Key for the cached object
	 * @param value
	 *             Object to be cached
	 * @param duration
	 *             Duration after which this value expires (in milliseconds).
	 *             To never expire, use NEVER.
	 */
	public static void put(String key, Object value, long duration) {
		Entry entry = new Entry();
		entry.value = value;

		if (duration == NEVER) {
			entry.expires = NEVER;
		} else {
			// A duration of 0 makes the entry expire as soon as the clock moves on. A negative
			// duration other than NEVER gives an expiry in the past.
			entry.expires = System.currentTimeMillis() + duration;
		}

		storage.put(key, entry);
	}

	/**
	 * Adds a value to a list saved in the cache with no expiry time. If there
	 * is no existing list, a new list is created.
	 * 
	 * @param key
	 *             Key for the cached list
	 * @param value
	 *             Value to be added to the list
	 * @throws ClassCastException
	 *              If there is already an object cached under the given key
	 *              that is not a list
	 */
	public static void add(String key, Object value) throws ClassCastException {
		add(key, value, NEVER);
	}

	/**
	 * Adds a value to a list saved in the cache with the specified expiry time.
	 * The expiry time of an existing list is reset to the given duration. If
	 * there is no existing list, or the existing list has expired, a new list
	 * is created.
	 * 
	 * @param key
	 *             Key for the cached list
	 * @param value
	 *             Value to be added to the list
	 * @param duration
	 *             Duration after which the list and all values within them
	 *             expire (in milliseconds). To never expire, use NEVER.
	 * @throws ClassCastException
	 *              If there is already an object cached under the given key
	 *              that is not a list
	 */
	@SuppressWarnings("unchecked")
	public static void add(String key, Object value, long duration)
			throws ClassCastException {
		Entry entry = storage.get(key);
		
		// An expired list is dropped so the value starts a fresh list instead of being added to
		// stale data.
		if (entry != null && entry.expires > NEVER
				&& entry.expires < System.currentTimeMillis()) {
			
			storage.remove(key);
			entry = null;
		}

		if (entry == null) {
			entry = new Entry();
			entry.value = new LinkedList<Object>();
			storage.put(key, entry);
		}

		// Each add resets the whole list's expiry, so frequent adds keep old elements alive.
		if (duration == NEVER) {
			entry.expires = duration;
		} else {
			entry.expires = System.currentTimeMillis() + duration;
		}
		// Throws ClassCastException when the key holds a non-list object stored with put.
		List<Object> list = ((List<Object>) entry.value);
		// A key held under a null value gets a fresh list, stored in its entry.
		if (list == null) {
			list = new LinkedList<Object>();
			entry.value = list;
		}
		list.add(value);
	}

	/**
	 * Retrieves an object which is stored in the cache under the specified key.
	 * May be null if no object is cached under the key, or if the specified
	 * time has elapsed.
	 * 
	 * @param key
	 *             Key for the cached object
	 * @return Object
	 */
	public static Object get(String key) {
		Entry entry = storage.get(key);
		if (entry == null)
			return null;

		// Expiry is checked lazily: an expired entry stays in memory until it is read, added to or
		// cleared.
		if (entry.expires > NEVER && entry.expires < System.currentTimeMillis()) {
			storage.remove(key);
			return null;
		}

		return entry.value;
	}

	/**
	 * Clears the cache of all items
	 */
	public static void clear() {
		storage.clear();
	}

	/**
	 * Removes only the item (if present) under the given key.
	 */
	public static void remove(String key) {
		storage.remove(key);
	}

	/**
	 * Drops every entry, including ones that never expire, so callers must be able to rebuild
	 * cached data.
	 */
	public static void onLowMemory() {
		clear();
	}

}
