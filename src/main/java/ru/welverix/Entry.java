package ru.welverix;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.welverix.util.BogusIDException;
import ru.welverix.util.HistoryBase;
import ru.welverix.util.Util;

// Kanji entry shown in the results tab: the engine's page of a kanji nomer or of a results-table
// compound (0x80000000 | k), with a history of the k:// links followed
public class Entry
{
	private final Main m_Main;
	private final WebView m_View;
	private HistoryBase m_Hist = new HistoryBase();
	private int[] m_Codes = new int[HistoryBase.SIZE];

	public Entry(Main main)
	{
		m_Main = main;
		m_View = new WebView(main);
		m_View.setTag("Entry");
		m_View.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Uri u = Uri.parse(url);
				if("k".equals(u.getScheme()))
				{
					int code = Integer.parseInt(u.getHost());
					Load(code);
					m_Codes[m_Hist.Add()] = code;
					m_Main.RefreshMenu();
				}
				else if("l".equals(u.getScheme()))
					m_Main.BuyLicense();
				else if("t".equals(u.getScheme()))
					m_Main.TangoDisplay(Long.parseUnsignedLong(u.getHost()));
				return true;
			}
		});
		OnPrefsUpdate(Util.Prefs(main));
	}

	public View GetView() { return m_View; }

	// Starts a new history with this code
	public void EntryDisplay(int code) throws BogusIDException
	{
		Load(code);
		m_Hist = new HistoryBase();
		m_Codes[m_Hist.Add()] = code;
	}

	// 0 before the first page
	private int Code()
	{
		return m_Hist.NotEmpty() ? m_Codes[m_Hist.Current()] : 0;
	}

	private void Load(int code)
	{
		String s;
		try
		{
			s = Render(code, code >= 0 ? SODBase.URL(code) : null);
		}
		catch(IllegalArgumentException e)
		{
			throw new BogusIDException(e);
		}
		m_View.loadDataWithBaseURL("file:///android_asset/web/", s, "text/html", "UTF-8", null);
	}

	// The current page again, e.g. after a licence change turned concise mode on or off
	public void Rerender()
	{
		try
		{
			if(m_Hist.NotEmpty())
				Load(Code());
		}
		catch(BogusIDException e)
		{
			// a compound of a results table since replaced: the page stays
		}
	}

	// The commands are for a kanji (a compound's code is negative)
	public void RefreshMenu(Menu menu)
	{
		boolean kanji = Code() > 0;
		menu.findItem(R.id.KanjiInfo).setVisible(kanji);
		menu.findItem(R.id.ToCompounds).setVisible(kanji);
		menu.findItem(R.id.AddToGroup).setVisible(kanji);
	}

	public boolean OnMenu(MenuItem item, Results results)
	{
		return Command(item.getItemId());
	}

	// The menu items' names: KanjiInfo, ToCompounds, AddToGroup
	public void ProcessCommand(String cmd, Results results)
	{
		Command(m_Main.getResources().getIdentifier(cmd, "id", m_Main.getPackageName()));
	}

	private boolean Command(int id)
	{
		int nomer = Code();
		if(nomer <= 0)
			return false;
		if(id == R.id.KanjiInfo)
			new InfoDlg(m_Main, nomer).show();
		else if(id == R.id.ToCompounds)
			m_Main.AddKanjiToCompounds(nomer);
		else if(id == R.id.AddToGroup)
			m_Main.AddToGroup((short)nomer, GroupFile.Fave.Origin.AddedFromResults);
		else
			return false;
		return true;
	}

	public void OnPrefsUpdate(SharedPreferences prefs)
	{
		m_View.getSettings().setBuiltInZoomControls(prefs.getBoolean("ZoomControls", true));
	}

	// Back: the previous page of the history
	public boolean OnTryDismiss()
	{
		if(!m_Hist.CanGoBack())
			return false;
		m_Hist.Back();
		Rerender();
		m_Main.RefreshMenu();
		return true;
	}

	public void SaveState(Bundle state)
	{
		m_Hist.Save(state);
		state.putIntArray("Codes", m_Codes);
	}

	public void RestoreState(Bundle state)
	{
		int[] codes = state.getIntArray("Codes");
		if(codes == null)
			return;
		m_Codes = codes;
		m_Hist.Restore(state);
		Rerender();
	}

	private static native String Render(int code, String sod);
}
