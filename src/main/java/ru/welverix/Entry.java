package ru.welverix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

// Kanji entry shown in the results tab
public class Entry
{
	private final WebView m_View;
	private int m_Nomer = 0;

	public Entry(Main main)
	{
		m_View = new WebView(main);
		m_View.setTag("Entry");
	}

	public View GetView() { return m_View; }

	public void EntryDisplay(int nomer)
	{
		// pending #6: the engine's page, compounds of the results table, links, history, strokes
		m_Nomer = nomer;
		String s = (nomer & 0x80000000) == 0 ? DB.StringByNomer(nomer) + " " + DB.GetNick(nomer) : "";
		m_View.loadDataWithBaseURL("file:///android_asset/web/", "<html><body>" + s + "</body></html>", "text/html", "UTF-8", null);
	}

	public void Rerender()
	{
		if(m_Nomer != 0)
			EntryDisplay(m_Nomer);
	}

	public void RefreshMenu(Menu menu) { } // pending #6

	public boolean OnMenu(MenuItem item, Results results) { return false; } // pending #6

	public void ProcessCommand(String cmd, Results results) { } // pending #6

	public void OnPrefsUpdate(SharedPreferences prefs) { } // pending #6

	public boolean OnTryDismiss() { return false; } // pending #6: history

	public void SaveState(Bundle state)
	{
		state.putInt("Nomer", m_Nomer);
	}

	public void RestoreState(Bundle state)
	{
		int n = state.getInt("Nomer", 0);
		if(n != 0)
			EntryDisplay(n);
	}
}
