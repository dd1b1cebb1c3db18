/*
 * An abstract Supplier whose name DebugTrace resolves once per instance at construction, and which
 * getName returns.
 */
package com.apptimize;

public abstract class NamedEntity<E> implements Supplier<E> {
	public static int instanceCount = 0;

	public String getName() {
		return name;
	}

	private String name = DebugTrace.resolveName(this);
}
