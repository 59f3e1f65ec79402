// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Arrays;

/** A growable list of primitive ints. */
public class IntList implements Serializable {

	private static final long serialVersionUID = 1L;

	private int[] values = new int[8];

	private int size = 0;

	/** Appends a value. */
	public void add(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	/** Appends all values of the other list. */
	public void addAll(IntList other) {
		// Copied from a snapshot, so adding a list to itself doubles it.
		int[] otherValues = Arrays.copyOf(other.values, other.size);
		for (int value : otherValues) {
			add(value);
		}
	}

	/** Returns the values, e.g. "[1, 5, 7]". */
	@Override
	public String toString() {
		return Arrays.toString(Arrays.copyOf(values, size));
	}
}
