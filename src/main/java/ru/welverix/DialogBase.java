package ru.welverix;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// Base of dialogs over Main
public class DialogBase extends Dialog
{
	private final Main m_Main;

	public DialogBase(Main main)
	{
		super(main);
		m_Main = main;
	}

	public Main Main() { return m_Main; }

	public App App() { return m_Main.App(); }

	public SharedPreferences GetPrefs() { return PreferenceManager.getDefaultSharedPreferences(m_Main); }
}
