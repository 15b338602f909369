package ru.welverix.util;

// Filled by the engine's searches: Flags 0 a page in s (n compounds), 1 codes in a, 2-4 input errors
public class SearchResults
{
	public int Flags;
	public String s;
	public int n;
	public int[] a;

	public void Reset()
	{
		Flags = 0;
		s = null;
		n = 0;
		a = null;
	}
}
