/*
 * Sends a mail message by POSTing a URL-encoded form to the address from Proto.MailURL on a new
 * background thread. The overloads funnel into the callback form: the two-argument one passes a
 * null Runnable, and the Runnable one wraps it in a Callback that runs it only when there is no
 * error. Each form carries a random 32-character id plus a SHA-1 of that id joined with
 * MAIL_SECRET. The callback gets null on HTTP 200 and an exception otherwise.
 */
package ru.welverix.util;

import java.net.HttpURLConnection;
import java.net.URL;

import ru.welverix.license.Proto;

public class HTTPMail
{
	private static final String MAIL_SECRET = "MAIL_SECRET_PLACEHOLDER";

	public static void Mail(String subj, String data)
	{
		Mail(subj, data, (Runnable)null);
	}

	public static void Mail(String subj, String data, final Runnable OnSuccess)
	{
		Mail(subj, data, new Callback<Exception>(){
			@Override public void Call(Exception err)
			{
				// OnSuccess may be null, so the two-argument overload sends mail and ignores the
				// outcome.
				if(err == null && OnSuccess != null)
					OnSuccess.run();
			}});
	}

	public static void Mail(String subj, String data, final Callback<Exception> OnDone)
	{
		try
		{
			String sid = MakeMailID();

			final HTTPFormBuilder fm = new HTTPFormBuilder()
				.Add("to", "support@mail.example")
				.Add("from", "\"WELVERIX Android\"<support@mail.example>")
				.Add("subj", subj)
				.Add("body", data)
				.Add("id", sid)
				.Add("enc", "UTF-8")
				.Add("hash", Util.SHA1(sid+MAIL_SECRET));

			(new Thread(new Runnable(){
				@Override public void run()
				{
					try
					{
						HttpURLConnection conn = (HttpURLConnection)(new URL(Proto.MailURL())).openConnection();
						HTTPUtil.PostData(conn, "application/x-www-form-urlencoded", fm.ToData(Util.s_UTF8));
						int code = conn.getResponseCode();
						// Only 200 counts as success; any other status, including other 2xx codes,
						// becomes an exception naming the code.
						OnDone.Call(code == HttpURLConnection.HTTP_OK ? null : new Exception("HTTP code "+Integer.toString(code)));
					}
					catch(Exception e)
					{
						OnDone.Call(e);
					}
				}
			}, "HTTPMail")).start();
		}
		catch(Exception e)
		{
			// Failures while building the form are reported on the caller's thread, before any
			// worker thread starts.
			OnDone.Call(e);
		}
	}

	private static String MakeMailID()
	{
		return Util.MakeRandomString(32);
	}
}
