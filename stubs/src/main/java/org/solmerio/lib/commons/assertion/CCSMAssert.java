// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.assertion;

/** Assertions that throw an {@link AssertionError} when they fail. */
public class CCSMAssert {

	/** Fails if the condition is true. */
	public static void isFalse(boolean condition, String message) {
		if (condition) {
			throw new AssertionError(message);
		}
	}

	/** Fails if the object is null. */
	public static void isNotNull(Object object) {
		if (object == null) {
			throw new AssertionError("Expected a non-null object");
		}
	}

	/** Casts the object to the given type, failing if it is not an instance of it; null stays null. */
	public static <T> T checkedCast(Object object, Class<T> type) {
		if (object != null && !type.isInstance(object)) {
			throw new AssertionError("Expected an instance of " + type.getName() + " but got " + object.getClass().getName());
		}
		return type.cast(object);
	}
}
