/*
 * Callback that receives a single int, such as a result code.
 */
package ru.welverix.util;

public interface CallbackN
{
	void Call(int n);
}
