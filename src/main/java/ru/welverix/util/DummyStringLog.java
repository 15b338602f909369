/*
 * Hands out one shared StringLog whose text is always the empty string.
 */
package ru.welverix.util;

// A log that keeps nothing
public class DummyStringLog extends StringLog
{
	private static final DummyStringLog s_Dummy = new DummyStringLog();

	public static StringLog Dummy()
	{
		return s_Dummy;
	}

	@Override public String toString()
	{
		return "";
	}
}
