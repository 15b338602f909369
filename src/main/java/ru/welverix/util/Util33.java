package ru.welverix.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Charset-based encoding helpers that use the overloads taking a Charset, which declare no checked
 * encoding exception.
 */
public class Util33
{
	public static String URLEncode(String str, Charset enc)
	{
		return URLEncoder.encode(str, enc);
	}
	
	public static PrintStream NewPrintStreamUTF8(OutputStream os)
	{
		// Autoflush is off, so output reaches os only when the caller flushes or closes.
		return new PrintStream(os, false, Util.s_UTF8);
	}
}
