package ru.welverix;

import android.app.Dialog;

// Flash cards through the faves of a group, marking them easy or hard
public class FlashCardsDlg extends Dialog
{
	private Main m_Main;
	private int m_Group;

	public FlashCardsDlg(Main m, int group)
	{
		super(m);
		m_Main = m;
		m_Group = group;
		// pending #9
	}
}
