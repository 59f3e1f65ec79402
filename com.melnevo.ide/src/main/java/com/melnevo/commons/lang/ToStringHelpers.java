package com.melnevo.commons.lang;

import com.google.common.base.MoreObjects;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Builds {@link MoreObjects.ToStringHelper}s from the fields of an object. */
public class ToStringHelpers {

	/** Returns a helper filled with all instance fields of the object, including those of its superclasses. */
	public static MoreObjects.ToStringHelper toReflectiveStringHelper(Object object) {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(object);
		for (Class<?> clazz = object.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				try {
					field.setAccessible(true);
					helper.add(field.getName(), field.get(object));
				} catch (ReflectiveOperationException | RuntimeException e) {
					// Fields that cannot be read (e.g. of classes in closed modules) are shown as such.
					helper.add(field.getName(), "<inaccessible>");
				}
			}
		}
		return helper;
	}
}
