package ru.welverix;

import android.app.Dialog;

// Offers the standard group lists (an asset); a chosen list becomes a group via Main.AddGroup
public class ImportDlg extends Dialog
{
	private Main m_Main;

	public ImportDlg(Main m, String list)
	{
		super(m);
		m_Main = m;
		// pending #9
	}
}
