// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.collections;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Maps each key to a list of values; keys keep their insertion order. */
public class ListMap<K, V> {

	private final Map<K, List<V>> map = new LinkedHashMap<>();

	/** Creates a list map from alternating keys and values, e.g. ("a", "1", "a", "2"). */
	public static ListMap<String, String> of(String... keysAndValues) {
		Preconditions.checkArgument(keysAndValues.length % 2 == 0, "Expected pairs of keys and values");
		ListMap<String, String> result = new ListMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			result.add(keysAndValues[i], keysAndValues[i + 1]);
		}
		return result;
	}

	/** Adds a value to the list of the key. */
	public void add(K key, V value) {
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/** Returns the (live) list of values of the key, or null if the key has none. */
	public List<V> getCollection(K key) {
		return map.get(key);
	}

	/** Returns the keys that have values. */
	public Set<K> getKeys() {
		return map.keySet();
	}
}
