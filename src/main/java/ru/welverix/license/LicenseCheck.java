package ru.welverix.license;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.Date;

import ru.welverix.App;
import ru.welverix.Main;
import ru.welverix.util.Util;

/**
 * The licence file, text lines:
 *   WLIC1
 *   Issued=<seconds since 1970>
 *   Expires=<seconds since 1970, 0 = permanent>
 *   Sig=<Base64 SHA256withRSA of every byte before this line, by the maker's key>
 */
public class LicenseCheck
{
	// The maker's public key (X.509, Base64) is not part of the source.
	private static final String PUBLIC_KEY = "LICENSE_PUBLIC_KEY_PLACEHOLDER";
	private static final long LONG_TERM = 90 * 24 * 3600L; // Seconds; trials are shorter.

	public static class LicenseState
	{
		public boolean Expired;
		public long SecLeft; // -1 when permanent
		private long m_Issued, m_Expires;

		LicenseState(long Issued, long Expires)
		{
			m_Issued = Issued;
			m_Expires = Expires;
			long now = System.currentTimeMillis() / 1000;
			Expired = Expires != 0 && now >= Expires;
			SecLeft = Expires == 0 ? -1 : Math.max(0, Expires - now);
		}

		public boolean Permanent() { return m_Expires == 0; }
		public boolean IsLongTerm() { return Permanent() || m_Expires - m_Issued >= LONG_TERM; }
		public String ExpDate() { return DateFormat.getDateInstance().format(new Date(m_Expires * 1000)); }
	}

	public static File GetLicensePath(Context ctx)
	{
		return new File(ctx.getDir("Data", 0), "License.dat");
	}

	// Null for no file, a bad file or a bad signature.
	public static LicenseState Read(App app)
	{
		File f = GetLicensePath(app);
		byte[] data = f.length() > 4096 ? null : Util.ReadBinaryFile(f);
		return data == null ? null : Parse(data);
	}

	static LicenseState Parse(byte[] data)
	{
		try
		{
			String s = new String(data, "UTF-8");
			int sig = s.lastIndexOf("\nSig=");
			if(!s.startsWith("WLIC1\n") || sig < 0)
				return null;
			long Issued = -1, Expires = -1;
			for(String l : s.substring(0, sig).split("\n"))
			{
				l = l.trim();
				if(l.startsWith("Issued="))
					Issued = Long.parseLong(l.substring(7));
				else if(l.startsWith("Expires="))
					Expires = Long.parseLong(l.substring(8));
			}
			if(Issued < 0 || Expires < 0)
				return null;

			PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
			Signature v = Signature.getInstance("SHA256withRSA");
			v.initVerify(pk);
			v.update(s.substring(0, sig + 1).getBytes("UTF-8"));
			if(!v.verify(Base64.decode(s.substring(sig + 5).trim(), Base64.DEFAULT)))
				return null;
			return new LicenseState(Issued, Expires);
		}
		catch(Exception e)
		{
			return null; // Malformed numbers, Base64 or key
		}
	}

	// A key pickup is worth it while there is no permanent licence.
	public static boolean NeedPickup(App app)
	{
		LicenseState s = Read(app);
		return s == null || !s.Permanent();
	}

	public static boolean NeedLicenseExtension(App app)
	{
		LicenseState s = Read(app);
		return s != null && !s.Permanent();
	}

	// Pickup by key finished with code rc (see Main.OnLicense); on the UI thread.
	public static void OnGotLicenseByKey(App app, int rc)
	{
		Main m = app.GetMain();
		if(m != null && !m.isFinishing())
			m.OnLicense(rc, Main.IDD_PICKUPLICENSE, false, false);
	}

	public static boolean Welverix(App app)
	{
		return App.GetLanguage() == 0;
	}
}
