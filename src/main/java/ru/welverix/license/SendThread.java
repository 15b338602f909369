package ru.welverix.license;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import ru.welverix.App;
import ru.welverix.util.CallbackN;
import ru.welverix.util.HTTPUtil;
import ru.welverix.util.Util;

/**
 * Posts a LicenseRequest. The answer is a code line (as Main.OnLicense reads it), followed by
 * the licence file for codes that carry one. A licence is saved only when its signature checks.
 * The callback gets the code on the UI thread; -1 for no answer or a licence that does not check.
 */
public class SendThread extends Thread
{
	private App m_App;
	private LicenseRequest m_Req;
	private CallbackN m_OnDone;

	public SendThread(App app, LicenseRequest req, CallbackN OnDone)
	{
		super("SendThread");
		m_App = app;
		m_Req = req;
		m_OnDone = OnDone;
	}

	static boolean CarriesLicense(int rc)
	{
		return rc == 0 || rc == 1 || rc == 2 || rc == 10;
	}

	@Override public void run()
	{
		int rc = -1;
		try
		{
			HttpURLConnection conn = (HttpURLConnection)(new URL(Proto.URLBase() + "license.php")).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			HTTPUtil.PostData(conn, "application/x-www-form-urlencoded", m_Req.m_Form.ToData(Util.s_UTF8));
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while((n = in.read(buf)) > 0 && bs.size() < 8192)
					bs.write(buf, 0, n);
				in.close();

				byte[] ans = bs.toByteArray();
				int nl = 0;
				while(nl < ans.length && ans[nl] != '\n')
					nl++;
				rc = Integer.parseInt(new String(ans, 0, nl, "UTF-8").trim());
				if(CarriesLicense(rc))
				{
					byte[] lic = Arrays.copyOfRange(ans, Math.min(nl + 1, ans.length), ans.length);
					if(LicenseCheck.Parse(lic) != null)
					{
						FileOutputStream out = new FileOutputStream(LicenseCheck.GetLicensePath(m_App));
						out.write(lic);
						out.close();
					}
					else
						rc = -1;
				}
			}
		}
		catch(Exception e)
		{
			rc = -1; // No server, no network, or a garbled answer
		}

		final int res = rc;
		new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { m_OnDone.Call(res); }});
	}
}
