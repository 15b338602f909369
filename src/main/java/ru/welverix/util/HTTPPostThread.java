package ru.welverix.util;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import ru.welverix.App;

// Posts a form on its own thread. On HTTP 200 OnDone gets the content type (no parameters) and
// the body as UTF-8, on that thread (OnDone may be null); on failure nothing is called.
public class HTTPPostThread extends SafeThread
{
	private String m_URL;
	private HTTPFormBuilder m_Form;
	private Callback2<String, String> m_OnDone;

	private HTTPPostThread(App app, String name, String url, HTTPFormBuilder form, Callback2<String, String> OnDone)
	{
		super(app);
		setName(name);
		m_URL = url;
		m_Form = form;
		m_OnDone = OnDone;
	}

	public static void PostForm(App app, String name, String url, HTTPFormBuilder form, Callback2<String, String> OnDone)
	{
		new HTTPPostThread(app, name, url, form, OnDone).start();
	}

	@Override public void run()
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection)(new URL(m_URL)).openConnection();
			HTTPUtil.PostData(conn, "application/x-www-form-urlencoded", m_Form.ToData(Util.s_UTF8));
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK && m_OnDone != null)
			{
				String type = conn.getContentType();
				String data = new String(Util.ReadAll(conn.getInputStream()), Util.s_UTF8);
				m_OnDone.Call(type == null ? "" : type.split(";")[0].trim(), data);
			}
			conn.disconnect();
		}
		catch(Exception e)
		{
			Log.d("Welverix", getName() + ": " + e.toString());
		}
	}
}
