package com.sshtools.volman.core;

/**
 * Reads a private field, for the parsers whose results nothing else exposes.
 */
public class Fields {
	@SuppressWarnings("unchecked")
	public static <T> T get(Object object, String name) throws ReflectiveOperationException {
		// Only fields declared by the runtime class itself; inherited ones throw
		// NoSuchFieldException.
		var field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}
}
