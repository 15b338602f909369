package ru.welverix;

import java.io.Closeable;
import java.io.IOException;

import ru.welverix.license.Proto;
import ru.welverix.util.HTTPFormBuilder;
import ru.welverix.util.HTTPPostThread;

// Counts feature uses for the usage statistics; sends them every BATCH uses, the rest on close
public class StatsClient implements Closeable
{
	private static final int BATCH = 10;

	private Main m_Main;
	private String m_GUID = App.GetGUID();
	private int[] m_Counts = new int[Feat.values().length];
	private int m_n = 0; // Uses not sent yet

	public StatsClient(Main m)
	{
		m_Main = m;
	}

	public synchronized void UseFeature(Feat f)
	{
		m_Counts[f.ordinal()]++;
		if(++m_n >= BATCH)
			Send();
	}

	@Override
	public synchronized void close() throws IOException
	{
		if(m_n > 0)
			Send();
	}

	// Posts "guid", "ver" and the count of every feature used since the last batch
	private void Send()
	{
		App app = m_Main.App();
		HTTPFormBuilder fm = new HTTPFormBuilder().Add("guid", m_GUID).Add("ver", Integer.toString(app.VersionCode()));
		for(Feat f: Feat.values())
			if(m_Counts[f.ordinal()] > 0)
				fm.Add(f.name(), Integer.toString(m_Counts[f.ordinal()]));
		HTTPPostThread.PostForm(app, "Stats", Proto.URLBase() + "stats.php", fm, null);
		m_Counts = new int[m_Counts.length];
		m_n = 0;
	}
}
