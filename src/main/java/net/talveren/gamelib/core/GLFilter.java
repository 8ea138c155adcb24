/*
 * Single-method predicate on a value of type T.
 */
package net.talveren.gamelib.core;

public interface GLFilter<T> {
	public boolean test(T data);
}
