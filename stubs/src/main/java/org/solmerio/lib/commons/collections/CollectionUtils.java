// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Collection helpers. */
public class CollectionUtils {

	/** Returns an immutable empty map. */
	public static <K, V> Map<K, V> emptyMap() {
		return Collections.emptyMap();
	}

	/** Returns an immutable empty list. */
	public static <T> List<T> emptyList() {
		return Collections.emptyList();
	}

	/** Returns a new list of the elements that match the predicate, in iteration order. */
	public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> predicate) {
		return collection.stream().filter(predicate).collect(Collectors.toList());
	}

	/** Returns a new list of the elements, sorted by the comparator. */
	public static <T> List<T> sort(Collection<T> collection, Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(collection);
		result.sort(comparator);
		return result;
	}

	/** Returns a new set of the elements of all collections, in iteration order. */
	@SafeVarargs
	public static <T> Set<T> unionSet(Collection<T>... collections) {
		Set<T> result = new LinkedHashSet<>();
		for (Collection<T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}
}
