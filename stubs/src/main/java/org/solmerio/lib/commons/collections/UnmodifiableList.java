// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.collections;

import java.util.AbstractList;
import java.util.List;

/** A read-only view of a list; every modifying method throws {@link UnsupportedOperationException}. */
public class UnmodifiableList<E> extends AbstractList<E> {

	private final List<E> list;

	/** Wraps the given list, whose later changes show through. */
	public UnmodifiableList(List<E> list) {
		this.list = list;
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}
}
