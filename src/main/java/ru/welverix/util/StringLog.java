package ru.welverix.util;

// Collects lines of messages
public class StringLog
{
	private StringBuilder m_Text = new StringBuilder();

	public void Add(String s)
	{
		m_Text.append(s).append('\n');
	}

	@Override public String toString()
	{
		return m_Text.toString();
	}
}
