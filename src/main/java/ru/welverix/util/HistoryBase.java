package ru.welverix.util;

import android.os.Bundle;

// Back/forward positions over SIZE slots; the oldest slot is reused once all are taken.
// Positions count up without end, a position's slot is pos % SIZE.
public class HistoryBase
{
	public static final int SIZE = 20;

	private int m_First = 0, m_Pos = -1, m_Last = -1;

	// Drops the forward part; returns the slot of the new entry
	public int Add()
	{
		m_Last = ++m_Pos;
		if(m_Last - m_First >= SIZE)
			m_First = m_Last - SIZE + 1;
		return Current();
	}

	public int Back()
	{
		m_Pos--;
		return Current();
	}

	public int Forward()
	{
		m_Pos++;
		return Current();
	}

	public int Current()
	{
		return m_Pos % SIZE;
	}

	public boolean CanGoBack()
	{
		return m_Pos > m_First;
	}

	public boolean CanGoForward()
	{
		return m_Pos < m_Last;
	}

	public boolean NotEmpty()
	{
		return m_Pos >= 0;
	}

	public void Save(Bundle bu)
	{
		bu.putIntArray("HistPos", new int[] { m_First, m_Pos, m_Last });
	}

	public void Restore(Bundle bu)
	{
		int[] a = bu.getIntArray("HistPos");
		if(a != null && a.length == 3)
		{
			m_First = a[0];
			m_Pos = a[1];
			m_Last = a[2];
		}
	}
}
