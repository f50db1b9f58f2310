package com.hg.android;

import java.util.HashMap;

/**
 * Small data types shared by the com.hg.android classes.
 */
public class CoreTypes {

	/**
	 * A map from keys to objects; Configuration keeps the attributes of one feature in one.
	 */
	public static class NSDictionary {

		private final HashMap<String, Object> map = new HashMap<String, Object>();

		/**
		 * @return the object stored under the key, or null when there is none
		 */
		public Object objectForKey(String key) {
			return map.get(key);
		}

		/**
		 * Stores the object under the key, replacing what was there.
		 */
		public void setObject(Object object, String key) {
			map.put(key, object);
		}
	}
}
