package ru.welverix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import ru.welverix.license.Proto;
import ru.welverix.util.Util;

// Stroke-order diagrams: where a kanji's diagram is (offline copy in SODMode 2, else the server).
// SODMode: 0 online, 1 download pending or running, 2 offline copy complete.
public class SODBase
{
	private static File s_Dir = null;
	private static SharedPreferences s_Prefs = null;

	public static void Init(Main m)
	{
		s_Dir = new File(m.getDir("Data", Context.MODE_PRIVATE), "sod");
		s_Prefs = Util.Prefs(m);
	}

	// The offline copy's folder: one <nomer>.svg per kanji
	public static File Dir()
	{
		return s_Dir;
	}

	// Address of the kanji's diagram (an SVG) for the entry page
	public static String URL(int nomer)
	{
		String name = nomer + ".svg";
		if(s_Prefs != null && s_Prefs.getInt("SODMode", 0) == 2)
			return "file://" + new File(s_Dir, name).getAbsolutePath();
		return Proto.URLBase() + "sod/" + name;
	}

	// Fix-up for installs upgraded from below version 24001: their offline copy is of an older
	// format, so it is fetched again (mode 2 -> 1; the download resumes at start)
	public static void StartupFix(Main m)
	{
		if(s_Prefs.getInt("SODMode", 0) == 2)
			s_Prefs.edit().putInt("SODMode", 1).apply();
	}
}
