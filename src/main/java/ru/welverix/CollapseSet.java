package ru.welverix;

// A radical collapsed into a chip on the search tab
public class CollapseSet
{
	public final int Rid;

	public CollapseSet(int rid)
	{
		Rid = rid;
	}
}
