// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.collections;

/** An immutable pair of two values, each of which may be null. */
public class Pair<S, T> {

	private final S first;

	private final T second;

	/** Creates a pair. */
	public Pair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
