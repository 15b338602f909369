/*
 * Handles two link schemes: r calls OnInternalNav with the host as a number, k calls OnExternalNav
 * and then opens that entry in Main. Returning true keeps the WebView from loading those links;
 * any other scheme returns false and loads normally.
 */
package ru.welverix;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Links of radical pages: r://<rid> stays inside, k://<nomer> leaves for the kanji entry
public abstract class RadicalInfoClient extends WebViewClient
{
	private final Main m_Owner;

	public RadicalInfoClient(Main main)
	{
		m_Owner = main;
	}

	abstract void OnInternalNav(int rid);
	abstract void OnExternalNav();

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Uri u = Uri.parse(url);
		String scheme = u.getScheme();
		if("r".equals(scheme))
			OnInternalNav(Integer.parseInt(u.getHost()));
		else if("k".equals(scheme))
		{
			OnExternalNav();
			m_Owner.EntryDisplay(Integer.parseInt(u.getHost()));
		}
		else
			return false;
		return true;
	}
}
