package ru.welverix;

import java.io.Closeable;
import java.io.IOException;

// Counts feature uses for the usage statistics
public class StatsClient implements Closeable
{
	private Main m_Main;
	private int[] m_Counts = new int[Feat.values().length];

	public StatsClient(Main m)
	{
		m_Main = m;
	}

	public synchronized void UseFeature(Feat f)
	{
		m_Counts[f.ordinal()]++;
		// pending #11: send in batches to Proto.URLBase() on a background thread
	}

	@Override
	public synchronized void close() throws IOException
	{
		// pending #11: send what is left
	}
}
