package com.calnevik.magicpix.global;

/**
 * A named key that carries the type of the value stored under it, so GlobalContext and Topics
 * hand values back without casts at the call site.
 */
public final class TypedKey<T> {
	private final String name;

	public TypedKey(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
