/*
 * A callback that answers yes or no for a pair of int values.
 */
package ru.welverix.util;

public interface PredicateNN
{
	boolean Call(int i, int j);
}
