package ru.welverix;

// Stroke-order diagrams: where a kanji's diagram is (offline copy in SODMode 2, else the server)
public class SODBase
{
	public static void Init(Main m)
	{
		// pending #11
	}

	// Fix-up for installs upgraded from below version 24001
	public static void StartupFix(Main m)
	{
		// pending #11
	}
}
