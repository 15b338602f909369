/*
 * Static helpers for screen metrics, Japanese text, arrays, files and streams, strings and
 * hashing, and system services. InitWithContext caches the density and the screen size class in
 * static fields that later calls read without a context, so it must run first; until it does,
 * Density() is 1 and the size is normal. Several helpers branch on the API level and hand the work
 * to Util23, Util31 or Util33.
 */
package ru.welverix.util;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import ru.welverix.App;
import ru.welverix.DB;
import ru.welverix.Main;

public class Util
{
	public static final Charset s_UTF8 = StandardCharsets.UTF_8;
	/**
	 * Looked up by name when the class loads; Charset.forName throws if the platform lacks this
	 * charset.
	 */
	public static final Charset s_CP1251 = Charset.forName("windows-1251");

	// Taken from the context given to InitWithContext
	private static float s_Density = 1;
	private static int s_Size = Configuration.SCREENLAYOUT_SIZE_NORMAL;

	public static void InitWithContext(Main m)
	{
		s_Density = m.getResources().getDisplayMetrics().density;
		s_Size = ConfiguredScreenSize(m);
	}

	public static int SDKLevel()
	{
		return Build.VERSION.SDK_INT;
	}

	public static long Now()
	{
		return System.currentTimeMillis();
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Screen

	public static float Density()
	{
		return s_Density;
	}

	public static float ScaledDensity(Context ctx)
	{
		return ctx.getResources().getDisplayMetrics().scaledDensity;
	}

	public static int ScreenWidthDP(Context ctx)
	{
		return ctx.getResources().getConfiguration().screenWidthDp;
	}

	// Configuration.SCREENLAYOUT_SIZE_*
	public static int ConfiguredScreenSize(Context ctx)
	{
		// Masking drops the other screenLayout bits, so the result compares directly with the
		// SCREENLAYOUT_SIZE_* constants.
		return ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	// The size class of the screen at start
	public static int GetDeclaredSize()
	{
		// Returns the value cached by InitWithContext, so later configuration changes are not seen
		// until it runs again.
		return s_Size;
	}

	// The "UISize" pref (2 phone, 3 or 4 pad) overrides the screen's size class
	public static int GetEffectiveSize(Main m, SharedPreferences prefs)
	{
		// Integer.parseInt throws on a non-numeric pref. The default "-1", or any value of zero or
		// below, falls back to the screen's own size class.
		int ui = Integer.parseInt(prefs.getString("UISize", "-1"));
		return ui > 0 ? ui : ConfiguredScreenSize(m);
	}

	public static boolean IsLandscape(Context ctx)
	{
		return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	// Orientation of a panel laid along the screen: side by side in landscape
	public static int HV(boolean bLand)
	{
		return bLand ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
	}

	// Position along the tab bar's axis: x in portrait, y in landscape
	public static int GetOffset(View v)
	{
		return IsLandscape(v.getContext()) ? v.getTop() : v.getLeft();
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Japanese text

	// Japanese glyph forms for the unified Han characters
	public static void SetJFont(TextView tv)
	{
		// A null view is ignored, so the id-based overloads below tolerate a view that
		// findViewById did not find.
		if(tv != null)
			tv.setTextLocale(Locale.JAPAN);
	}

	public static void SetJFont(View v, int id)
	{
		SetJFont((TextView)v.findViewById(id));
	}

	public static void SetJFont(Dialog d, int id)
	{
		SetJFont((TextView)d.findViewById(id));
	}

	public static void SetupTextViewForRadical(TextView tv, int uni)
	{
		SetJFont(tv);
	}

	public static boolean ValidReadMean(String s)
	{
		// Text made only of whitespace counts as empty: "  " fails and " a " passes.
		return s != null && s.trim().length() > 0;
	}

	public static int UniAt(String s, int i)
	{
		// i is a UTF-16 index; at a high surrogate the whole supplementary code point is returned.
		return s.codePointAt(i);
	}

	// Nomers of the kanji in the text, null when there are none
	public static int[] ExtractKanji(CharSequence cs)
	{
		String s = cs.toString();
		ArrayList<Integer> a = new ArrayList<Integer>();
		// Steps by code point so that a surrogate pair is looked up as one character, not as two
		// halves.
		for(int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i)))
		{
			int n = DB.NomerFromUniEx(s.codePointAt(i));
			// Results of zero or below are skipped; repeated kanji are kept, in text order.
			if(n > 0)
				a.add(n);
		}
		if(a.isEmpty())
			return null;
		int[] r = new int[a.size()];
		for(int i = 0; i < r.length; i++)
			r[i] = a.get(i);
		return r;
	}

	// The group data a copy puts in the clip's URI, "<scheme>://group/<data>"
	public static String GetExtGroupData(ClipboardManager cm)
	{
		// Only the android.content subclass of the manager exposes clips; any other manager gives
		// null.
		if(!(cm instanceof android.content.ClipboardManager))
			return null;
		ClipData cd = ((android.content.ClipboardManager)cm).getPrimaryClip();
		if(cd == null || cd.getItemCount() == 0)
			return null;
		Uri u = cd.getItemAt(0).getUri();
		// Both the scheme, chosen through App.LANG, and the host "group" must match.
		if(u == null || !App.LANG("welverix", "jishop").equals(u.getScheme()) || !"group".equals(u.getHost()))
			return null;
		String p = u.getPath();
		// The leading slash is dropped, e.g. path "/abc" gives "abc"; a bare "/" gives null.
		return p == null || p.length() < 2 ? null : p.substring(1);
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Arrays

	public static int[] WidenArray(short[] a)
	{
		if(a == null)
			return null;
		int[] r = new int[a.length];
		for(int i = 0; i < a.length; i++)
			r[i] = a[i];
		return r;
	}

	public static short[] NarrowArray(int[] a)
	{
		if(a == null)
			return null;
		short[] r = new short[a.length];
		// The cast keeps the low 16 bits, so values outside -32768..32767 wrap, e.g. 40000 becomes
		// -25536.
		for(int i = 0; i < a.length; i++)
			r[i] = (short)a[i];
		return r;
	}

	public static ArrayList<Integer> Box(int[] a)
	{
		// Unlike the array helpers above, a null array throws here instead of giving null.
		ArrayList<Integer> r = new ArrayList<Integer>(a.length);
		for(int x : a)
			r.add(x);
		return r;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Files and streams

	public static boolean HaveExternalStorage()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * From API 23 storage access is a runtime permission and Util23 handles the request; below
	 * that OnSuccess runs at once on the caller's thread.
	 */
	public static void RequestStorageRead(Main m, Runnable OnSuccess)
	{
		if(SDKLevel() >= 23)
			Util23.RequestStorageRead_(m, OnSuccess);
		else
			OnSuccess.run();
	}

	public static void RequestStorageWrite(Main m, Runnable OnSuccess)
	{
		if(SDKLevel() >= 23)
			Util23.RequestStorageWrite_(m, OnSuccess);
		else
			OnSuccess.run();
	}

	public static byte[] ReadAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		CopyStream(in, bs);
		return bs.toByteArray();
	}

	public static void CopyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[8192];
		// Stops when read returns -1 at end of stream; neither stream is closed here.
		for(int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
	}

	// Null on any error
	public static byte[] ReadBinaryFile(File f)
	{
		// Starts as null so that the finally block can call SafeClose even when the open itself
		// failed.
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(f);
			return ReadAll(in);
		}
		catch(IOException e)
		{
			return null;
		}
		finally
		{
			SafeClose(in);
		}
	}

	public static String ReadFile(File f)
	{
		byte[] b = ReadBinaryFile(f);
		// The bytes are decoded as UTF-8; a null from a failed read passes through.
		return b == null ? null : new String(b, s_UTF8);
	}

	/**
	 * Takes ownership of in, which is closed whether or not the copy succeeds.
	 */
	private static boolean Copy(InputStream in, File dst)
	{
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(dst);
			CopyStream(in, out);
			// Closing inside the try lets a failed close, for example a final flush on a full
			// disk, return false. out is then set to null so that finally does not close it again.
			out.close();
			out = null;
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
		finally
		{
			SafeClose(in);
			SafeClose(out);
		}
	}

	public static boolean Copy(File src, File dst)
	{
		try
		{
			// If the FileInputStream constructor throws, nothing has been opened, so there is
			// nothing to close.
			return Copy(new FileInputStream(src), dst);
		}
		catch(IOException e)
		{
			return false;
		}
	}

	public static boolean Copy(ContentResolver cr, Uri src, File dst)
	{
		try
		{
			InputStream in = cr.openInputStream(src);
			// openInputStream may return null; that counts as failure, and dst is not created.
			return in != null && Copy(in, dst);
		}
		catch(IOException e)
		{
			return false;
		}
	}

	public static void SafeClose(Closeable c)
	{
		try
		{
			if(c != null)
				c.close();
		}
		catch(IOException e)
		{
		}
	}

	public static boolean IsOutOfSpaceError(IOException e)
	{
		String m = e.getMessage();
		// The match is on the message text: ENOSPC is the errno name, and "No space left" is the
		// usual system message.
		return m != null && (m.contains("ENOSPC") || m.contains("No space left"));
	}

	public static PrintStream NewPrintStreamUTF8(OutputStream os) throws UnsupportedEncodingException
	{
		// Autoflush is off, so the output reaches os only on flush or close.
		return SDKLevel() >= 33 ? Util33.NewPrintStreamUTF8(os) : new PrintStream(os, false, "UTF-8");
	}

	// The stream is flushed, not closed
	public static void SaveTextToStream(OutputStream os, Charset cs, CallbackX<PrintWriter, IOException> Writer) throws IOException
	{
		// PrintWriter swallows IOExceptions, so errors are found only through checkError after the
		// flush and then rethrown as an IOException.
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, cs));
		Writer.Call(pw);
		pw.flush();
		if(pw.checkError())
			throw new IOException("Write error");
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Strings

	public static String ToHex(byte[] b)
	{
		StringBuilder s = new StringBuilder(b.length*2);
		// Each byte gives two lower-case digits, high nibble first. The mask with 15 undoes sign
		// extension, so the byte -1 gives "ff".
		for(byte x : b)
			s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
		return s.toString();
	}

	// Lower case hex of the SHA-1 of the UTF-8 text
	public static String SHA1(String s) throws NoSuchAlgorithmException
	{
		// The 20-byte digest gives 40 hex characters.
		return ToHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(s_UTF8)));
	}

	public static String SafeSHA1(String s)
	{
		try
		{
			return SHA1(s);
		}
		catch(NoSuchAlgorithmException e)
		{
			// An empty string means SHA-1 was unavailable; a real digest is never empty.
			return "";
		}
	}

	/**
	 * A shared SecureRandom; unlike java.util.Random, its output cannot be predicted from earlier
	 * values.
	 */
	private static final SecureRandom s_Rnd = new SecureRandom();

	// Letters and digits
	public static String MakeRandomString(int n)
	{
		final String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder s = new StringBuilder(n);
		// Each of the 62 symbols is equally likely; n = 0 gives an empty string.
		for(int i = 0; i < n; i++)
			s.append(abc.charAt(s_Rnd.nextInt(abc.length())));
		return s.toString();
	}

	public static boolean ValidateEmail(String s)
	{
		// The whole string must match Android's email pattern; a null s throws.
		return Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	public static String IfNull(String s)
	{
		// For log text: null becomes "(null)", and any other string passes through unchanged.
		return s == null ? "(null)" : s;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// System

	public static SharedPreferences Prefs(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static SharedPreferences Prefs(Dialog d)
	{
		return Prefs(d.getContext());
	}

	public static void SafeUnbind(Context ctx, ServiceConnection conn)
	{
		try
		{
			// unbindService throws IllegalArgumentException for a connection that is not bound, so
			// a second unbind does no harm.
			ctx.unbindService(conn);
		}
		catch(IllegalArgumentException e)
		{
			// Not bound
		}
	}

	// False when the system refuses a background start
	public static boolean StartService(Context ctx, Intent i)
	{
		// Below API 31, true is returned whatever startService does.
		if(SDKLevel() >= 31)
			return Util31.StartService(ctx, i);
		ctx.startService(i);
		return true;
	}

	public static Notification MakeNotification(Context ctx, String text, int tickerid, int icon, PendingIntent pi, boolean ongoing)
	{
		String ticker = ctx.getString(tickerid);
		Notification.Builder b;
		// From API 26 a notification must name a channel. Creating the "welverix" channel again
		// with the same id is allowed, and the ticker text becomes its user-visible name.
		if(SDKLevel() >= 26)
		{
			((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel("welverix", ticker, NotificationManager.IMPORTANCE_DEFAULT));
			b = new Notification.Builder(ctx, "welverix");
		}
		else
			b = new Notification.Builder(ctx);
		// An ongoing notification stays until code removes it; others cancel themselves when
		// tapped.
		return b.setSmallIcon(icon).setTicker(ticker).setContentTitle(ticker).setContentText(text)
			.setContentIntent(pi).setOngoing(ongoing).setAutoCancel(!ongoing).build();
	}
}
