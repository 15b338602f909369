package ru.welverix;

// Radicals collapsed into chips on the search tab
public class CollapseSet
{
	// pending #5: the radicals it holds
}
