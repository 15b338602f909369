/*
 * Shows a cancelable alert over Main whose message is IDS_ABOUTVERSION formatted with
 * Main.GetVersion; the OK button only closes it.
 */
package ru.welverix;

import android.app.AlertDialog;

// About box: the program and its version
public class AboutDlg
{
	private Main m_Main;

	public AboutDlg(Main m)
	{
		m_Main = m;
	}

	public void show()
	{
		new AlertDialog.Builder(m_Main)
			.setTitle(R.string.IDS_APPNAME)
			.setMessage(m_Main.getString(R.string.IDS_ABOUTVERSION, m_Main.GetVersion()))
			.setCancelable(true)
			.setPositiveButton("OK", null)
			.create().show();
	}
}
