package ru.welverix.util;

// A callback that may throw E
public interface CallbackX<T, E extends Exception>
{
	void Call(T arg) throws E;
}
