package ru.welverix;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.welverix.license.Proto;
import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;

// Downloads the stroke-order archive (sod.zip, one <nomer>.svg per kanji) for offline use and
// unpacks it into SODBase.Dir(); SODMode 1 -> 2 when done. A failed run leaves mode 1, so the
// download resumes at the next start.
public class OfflineSODThread extends SafeThread
{
	private static OfflineSODThread s_Thread = null;
	private static SODDownloadDlg s_Dlg = null; // Shows the progress, when open

	private final Main m_Main;
	private volatile boolean m_Stop = false;
	private int m_Percent = 0;

	private OfflineSODThread(Main m)
	{
		super(m.App());
		setName("OfflineSOD");
		m_Main = m;
	}

	// Starts the download unless it runs already
	public static void Start(Main m)
	{
		if(s_Thread == null)
		{
			s_Thread = new OfflineSODThread(m);
			s_Thread.start();
		}
	}

	public static void Stop()
	{
		if(s_Thread != null)
		{
			s_Thread.m_Stop = true;
			s_Thread = null;
		}
	}

	static void SetDialog(SODDownloadDlg dlg)
	{
		s_Dlg = dlg;
		if(dlg != null && s_Thread != null)
			dlg.setProgress(s_Thread.m_Percent);
	}

	@Override
	public void run()
	{
		boolean ok = false;
		File zip = new File(m_Main.getDir("Data", Context.MODE_PRIVATE), "sod.zip");
		try
		{
			HttpURLConnection conn = (HttpURLConnection)new URL(Proto.URLBase() + "sod.zip").openConnection();
			long len = conn.getContentLength(), got = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(zip);
			byte[] buf = new byte[8192];
			for(int n; !m_Stop && (n = in.read(buf)) > 0; )
			{
				out.write(buf, 0, n);
				got += n;
				if(len > 0)
					Progress((int)(got * 100 / len));
			}
			out.close();
			in.close();

			File dir = SODBase.Dir();
			dir.mkdirs();
			ZipInputStream zs = new ZipInputStream(new FileInputStream(zip));
			for(ZipEntry e; !m_Stop && (e = zs.getNextEntry()) != null; )
			{
				out = new FileOutputStream(new File(dir, new File(e.getName()).getName()));
				Util.CopyStream(zs, out);
				out.close();
			}
			zs.close();
			ok = !m_Stop;
		}
		catch(Exception e)
		{
			LogFile.LogInfo("Offline SOD: " + e.toString());
		}
		zip.delete();
		Done(ok);
	}

	private void Progress(final int percent)
	{
		if(percent == m_Percent)
			return;
		m_Percent = percent;
		m_Main.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(s_Dlg != null)
					s_Dlg.setProgress(percent);
			}
		});
	}

	// On the UI thread, unless stopped meanwhile: mode 2 on success, the dialog closed
	private void Done(final boolean ok)
	{
		m_Main.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(m_Stop)
					return;
				s_Thread = null;
				if(ok)
				{
					Util.Prefs(m_Main).edit().putInt("SODMode", 2).apply();
					m_Main.RefreshMenu();
				}
				if(s_Dlg != null)
					s_Dlg.dismiss();
			}
		});
	}
}
