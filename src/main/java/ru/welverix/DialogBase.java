/*
 * Gives dialogs over Main one place to reach the activity, the App through Main.App, and the prefs
 * through Util.Prefs; theme 0 uses the default dialog theme.
 */
package ru.welverix;

import android.app.Dialog;
import android.content.SharedPreferences;

import ru.welverix.util.Util;

// Base of dialogs over Main
public class DialogBase extends Dialog
{
	private final Main m_Main;

	public DialogBase(Main main)
	{
		this(main, 0);
	}

	public DialogBase(Main main, int theme)
	{
		super(main, theme);
		m_Main = main;
	}

	public Main Main() { return m_Main; }

	public App App() { return m_Main.App(); }

	public SharedPreferences GetPrefs() { return Util.Prefs(m_Main); }
}
