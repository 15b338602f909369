/*
 * Callback that receives two values, of types A and B, together.
 */
package ru.welverix.util;

public interface Callback2<A, B>
{
	void Call(A a, B b);
}
