/*
 * Keeps an app-private text log in "Data/log.txt" and mirrors each entry to logcat under the
 * "Welverix" tag. Init must set s_File before anything can be written; until then each write fails
 * inside its own empty catch. Each write opens the file in append mode, prints UTF-8 text and
 * closes it, so no handle stays open between calls. The log can be read back, copied to external
 * storage or truncated.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import ru.welverix.util.Util;

public class LogFile {
	private static File s_File;
	private static boolean s_Verbose = false;

	public static void Init(Context ctx) {
		s_File = new File(ctx.getDir("Data", Context.MODE_PRIVATE), "log.txt");
	}

	public static void SetVerbose(boolean fVerbose) {
		s_Verbose = fVerbose;
	}

	public static void LogException(String Msg, Exception e) {
		try {
			Log.d("Welverix", "Exception");
			Log.d("Welverix", Msg);
			Log.d("Welverix", e.toString());
			FileOutputStream fs = new FileOutputStream(s_File, true);
			PrintStream p = Util.NewPrintStreamUTF8(fs);
			// The message is printed with no line break, so the build line follows it on the same
			// line, then the stack trace.
			p.print(Msg);
			p.println("Build "+App.GetGUID().toString());
			e.printStackTrace(p);
			p.close();
			fs.close();
		} catch(Exception ee) {}
	}

	/**
	 * Verbose calls are dropped unless SetVerbose(true) was called; the format is not applied in
	 * that case.
	 */
	public static void LogVerbose(String Fmt, Object... params) {
		if(s_Verbose)
			LogInfo(Fmt, params);
	}
	
	public static void LogVerbose(String Msg) {
		if(s_Verbose)
			LogInfo(Msg);
	}
	
	public static void LogInfo(String Fmt, Object... params) {
		LogInfo(String.format(Fmt, params));
	}

	public static void LogInfo(String Msg) {
		try {
			Log.d("Welverix", Msg);
			FileOutputStream fs = new FileOutputStream(s_File, true);
			PrintStream p = Util.NewPrintStreamUTF8(fs);
			p.println(Msg);
			p.close();
			fs.close();
		} catch(Exception ee) {}
	}
	
	public static String ReadLog() {
		String strTxt = "";
		try {
			InputStreamReader rs = new InputStreamReader(new FileInputStream(s_File), Util.s_UTF8);
			char[] buff = new char[200];
			// Reads 200-char chunks until read reports no more; the loop stops early if read ever
			// returns 0.
			for(int nRead; (nRead=rs.read(buff))>0; )
				strTxt = strTxt + new String(buff, 0, nRead);
			rs.close();
		} catch(IOException e) {
			// A missing file counts as an IOException too, so a log that was never written reads
			// back as this message.
			strTxt = "No log, blank log or log reading error";
		}
		return strTxt;
	}
	
	public static boolean CopyToCard(final Main main) {
		// True only means a storage-write request was made; the copy runs later in the callback,
		// and a failure shows an "Error" alert.
		if(!Util.HaveExternalStorage())
			return false;
		
		Util.RequestStorageWrite(main, new Runnable() {
			@Override public void run() {
				File fOut = new File(Environment.getExternalStorageDirectory(), "WelverixLog.txt");
				try(FileInputStream rs = new FileInputStream(s_File); FileOutputStream ws = new FileOutputStream(fOut)) {
					byte[] buff = new byte[200];
					for(int nRead; (nRead=rs.read(buff))>0; ) {
						ws.write(buff, 0, nRead);
					}
				} catch(IOException e) {
					(new AlertDialog.Builder(main)).setMessage("Error").setCancelable(true).create().show();
				}
			}
		});
		return true;
	}
	
	public static void Clear() {
		try {
			// Opening without append cuts the file to zero length; it is created if absent.
			new FileOutputStream(s_File, false).close();
		} catch (IOException e) {}
	}
}
