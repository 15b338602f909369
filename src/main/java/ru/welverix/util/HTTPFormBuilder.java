/*
 * Collects name/value pairs in the order they are added and turns them into one encoded request
 * body. Add calls chain, and ToData can be called more than once.
 */
package ru.welverix.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

// An application/x-www-form-urlencoded form; booleans go as 1 and 0
public class HTTPFormBuilder
{
	/**
	 * Names and values alternate, so pair k has its name at 2k and its value at 2k+1.
	 */
	private ArrayList<String> m_Fields = new ArrayList<String>();

	public HTTPFormBuilder Add(String name, String value)
	{
		m_Fields.add(name);
		// A null value is sent as an empty one, e.g. Add("a", null) yields "a=".
		m_Fields.add(value == null ? "" : value);
		return this;
	}

	public HTTPFormBuilder Add(String name, boolean value)
	{
		return Add(name, value ? "1" : "0");
	}

	public byte[] ToData(Charset cs) throws UnsupportedEncodingException
	{
		StringBuilder s = new StringBuilder();
		for(int i = 0; i < m_Fields.size(); i += 2)
			s.append(i > 0 ? "&" : "").append(Encode(m_Fields.get(i), cs)).append('=').append(Encode(m_Fields.get(i + 1), cs));
		return s.toString().getBytes(cs);
	}

	private static String Encode(String s, Charset cs) throws UnsupportedEncodingException
	{
		// From API 33 this goes through Util33; older levels use URLEncoder with the charset's
		// name.
		return Util.SDKLevel() >= 33 ? Util33.URLEncode(s, cs) : URLEncoder.encode(s, cs.name());
	}
}
