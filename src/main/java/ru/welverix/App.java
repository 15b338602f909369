package ru.welverix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

import ru.welverix.license.LicenseCheck;
import ru.welverix.license.LicenseCheck.LicenseState;
import ru.welverix.license.Proto;
import ru.welverix.util.HTTPMail;
import ru.welverix.util.OnCrash;
import ru.welverix.util.Util;

// Application: opens the dictionary, keeps the licence state and forwards requests to Main
public class App extends Application
{
	static
	{
		System.loadLibrary("welverix");
	}

	public static App s_TheApp = null;
	private static String s_CrashState = "";

	private int m_Fail = 0;
	private Main m_Main = null;
	private UserDB m_UserDB = null;
	private LicenseState m_LicState = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		s_TheApp = this;
		LogFile.Init(this);
		OnCrash.Install(new File(getDir("Data", MODE_PRIVATE), "crash")); // Main.SendCrashes mails it
		Proto.SetPrefs(Util.Prefs(this)); // Before Main.SendCrashes mails

		// 0 ok, 1 unreadable data (IDS_DBERROR), 2 unknown data version (IDS_INCOMPATIBLE)
		try
		{
			InputStream is = getAssets().open("dictionary.txt");
			m_Fail = DB.Open(Util.ReadAll(is));
			is.close();
		}
		catch(IOException e)
		{
			m_Fail = 1;
		}

		m_UserDB = new UserDB(this);
	}

	public int FailReason() { return m_Fail; }

	public void SetMain(Main main) { m_Main = main; }

	public Main GetMain() { return m_Main; }

	public void SetPrefs(SharedPreferences prefs) { } // Nothing kept: the default prefs are read where used

	public UserDB UserDB() { return m_UserDB; }

	// ru when Lang.Language is 0, else en
	public static String LANG(String en, String ru)
	{
		return Lang.Language == 0 ? ru : en;
	}

	public static int GetLanguage() { return Lang.Language; }

	// Never null, so callers may read versionCode/versionName at once.
	public PackageInfo GetPackage()
	{
		try
		{
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return new PackageInfo();
		}
	}

	public int VersionCode() { return GetPackage().versionCode; }

	public String VersionName() { return GetPackage().versionName; }

	///////////////////////////////////////////////////////////////////////////////////////
	// Licence: read through LicenseCheck, the last state kept

	public LicenseState ReadLicense()
	{
		m_LicState = LicenseCheck.Read(this);
		return m_LicState;
	}

	public LicenseState LicState() { return m_LicState; }

	public boolean NeedPickup() { return LicenseCheck.NeedPickup(this); }

	public boolean NeedLicenseExtension() { return LicenseCheck.NeedLicenseExtension(this); }

	public boolean Welverix() { return LicenseCheck.Welverix(this); }

	public LicenseState OnGotLicenseByKey(int rc)
	{
		LicenseCheck.OnGotLicenseByKey(this, rc);
		return ReadLicense();
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Reports

	// Kept for exception reports: what the app was doing.
	public static void SetGlobalCrashState(String state) { s_CrashState = state; }

	public String ProductVersionLine()
	{
		return LANG("WELVERIX", "JISHOP") + "/Android v." + VersionName() + " (" + VersionCode() + ") Android " +
			Build.VERSION.RELEASE + " " + Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String CPUName()
	{
		return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.HARDWARE;
	}

	// Install id, made once and kept in the prefs.
	public static String GetGUID()
	{
		if(s_TheApp == null)
			return "-";
		SharedPreferences sp = Util.Prefs(s_TheApp);
		String id = sp.getString("GUID", null);
		if(id == null)
		{
			id = UUID.randomUUID().toString();
			sp.edit().putString("GUID", id).apply();
		}
		return id;
	}

	public void SendDebugReport(String tag, String text)
	{
		HTTPMail.Mail("[android][debug][" + tag + "]", ProductVersionLine() + "\nGUID " + GetGUID() + "\n" + text);
	}

	public void SendExceptionReport(Exception e)
	{
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		HTTPMail.Mail("[android][exception]", ProductVersionLine() + "\nGUID " + GetGUID() + "\n" + s_CrashState + "\n" + sw);
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Requests from other apps (Lookup): start Main or bring it forward with the extras it reads

	private static void StartMain(Activity from, Intent intent)
	{
		intent.setClass(from, Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
	}

	public void EntryDisplay(Activity from, short nomer)
	{
		StartMain(from, new Intent().putExtra("Nomer", (int)nomer));
	}

	public void EntriesDisplay(Activity from, short[] entries, String command)
	{
		StartMain(from, new Intent().putExtra("Entries", entries).putExtra("Command", command));
	}

	public void TangoByReadingDisplay(Activity from, String reading, byte[] meaning)
	{
		StartMain(from, new Intent().putExtra("ReadingForTangoSearch", reading).putExtra("MeaningForTangoSearch", meaning));
	}

	// Into the selected group: through Main's Groups tab when it runs, else into the saved group file
	public void AddKanjiToGroup(short nomer)
	{
		if(m_Main != null)
			m_Main.AddToGroup(nomer, GroupFile.Fave.Origin.Pasted);
		else
			AddToGroupFile(nomer, 0);
	}

	public void AddTangoToGroup(long hash)
	{
		if(m_Main != null)
			m_Main.AddTangoToGroup(hash, GroupFile.Fave.Origin.Pasted);
		else
			AddToGroupFile((short)0, hash);
	}

	// A file that exists but does not read is left alone
	private void AddToGroupFile(short nomer, long hash)
	{
		File f = Groups.GroupFilePath(this);
		GroupFile gf = new GroupFile();
		try
		{
			if(!f.exists())
				gf.CreateNew(this);
			else if(!gf.Load(f, false, GroupFile.Fave.Origin.Loaded) || gf.NumGroups() == 0)
				return;
			int g = Util.Prefs(this).getInt("GroupNo", 0);
			if(g < 0 || g >= gf.NumGroups())
				g = 0;
			if(nomer == 0)
				gf.AddTango(g, hash, GroupFile.Fave.Flags.Normal, GroupFile.Fave.Origin.Pasted);
			else
				gf.AddKanji(g, nomer, GroupFile.Fave.Flags.Normal, GroupFile.Fave.Origin.Pasted);
			gf.Save(f);
		}
		catch(IOException e)
		{
		}
	}
}
