/*
 * Callback that receives one value of type T and returns nothing.
 */
package ru.welverix.util;

public interface Callback<T>
{
	void Call(T arg);
}
