/*
 * Robolectric tests of reports and settings around Main, each against a local server. They cover
 * crash files, exception and debug mails, feature statistics, update notes, the offline diagram
 * download, the settings screens, the log file, the About box and erase on shake. ReportEndpoints'
 * static fields both record what arrived (mails, statistics posts, update checks) and steer the
 * answers (mail status code, newest version, holding the diagram download). Start keeps the
 * controller, so a test can destroy Main and start it again in the same application to see what
 * state carries over.
 */
package ru.welverix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.welverix.TestUtil.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Map;

import ru.welverix.stubs.MakerServer;
import ru.welverix.stubs.ReportEndpoints;
import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest
{
	MakerServer m_Server;
	App m_App = (App)RuntimeEnvironment.getApplication();
	SharedPreferences m_Prefs = Util.Prefs(m_App);
	ActivityController<Main> m_ac;

	@Before
	public void StartServer() throws Exception
	{
		m_Server = Server();
	}

	@After
	public void StopServer()
	{
		m_Server.Stop();
	}

	Main Start()
	{
		return (m_ac = StartMain()).get();
	}

	static Map<String, String> Mail(String subj) throws Exception
	{
		// Waits until a mail with this subject has arrived, then returns the first one.
		Wait(() -> ReportEndpoints.s_Mail.stream().anyMatch(m -> m.get("subj").equals(subj)));
		return ReportEndpoints.s_Mail.stream().filter(m -> m.get("subj").equals(subj)).findFirst().get();
	}

	static int Dialogs(String text)
	{
		int n = 0;
		for(Dialog d: ShadowDialog.getShownDialogs())
			if(d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog)d).getMessage()).contains(text))
				n++;
		return n;
	}

	int Mode()
	{
		return m_Prefs.getInt("SODMode", 0);
	}

	static Prefs OpenPrefs(Main m)
	{
		// Builds the settings activity from the intent Main last started.
		return Robolectric.buildActivity(Prefs.class, Sh(m).getNextStartedActivity()).setup().get();
	}

	// A tap on the setting's row
	static void Click(Prefs p, String key)
	{
		ListView lv = p.getListView();
		// Clicks each row whose preference key matches, then idles so the click takes effect.
		for(int i = 0; i < lv.getAdapter().getCount(); i++)
			if(key.equals(((Preference)lv.getAdapter().getItem(i)).getKey()))
				lv.performItemClick(null, i, 0);
		Idle();
	}

	@Test
	public void CrashFileMailedAtNextStartDeletedAfter200() throws Exception
	{
		File crash = new File(m_App.getDir("Data", 0), "crash");
		// An uncaught exception on a plain thread is written to the crash file in the Data
		// directory.
		Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
		t.start();
		t.join();
		assertTrue(Util.ReadFile(crash).contains("boom"));

		// When the mail endpoint answers 500, the crash is posted but the file is kept. After a
		// restart with 200 it is mailed again and then deleted.
		ReportEndpoints.s_MailCode = 500;
		Start();
		Wait(() -> ReportEndpoints.s_MailPosts >= 1);
		Thread.sleep(200);
		assertTrue(crash.exists());
		m_ac.destroy();

		ReportEndpoints.s_MailCode = 200;
		Start();
		assertTrue(Mail("[android][crash]").get("body").contains("boom"));
		Wait(() -> !crash.exists());
	}

	@Test
	public void ExceptionAndDebugReportsArrive() throws Exception
	{
		Start();
		App.SetGlobalCrashState("Drilling");
		// The exception mail from a SafeThread carries the product version line, the GUID, the
		// global crash state and the exception text.
		new SafeThread(m_App, () -> { throw new IllegalStateException("bad state"); }, "T").start();
		String body = Mail("[android][exception]").get("body");
		assertTrue(body.contains(m_App.ProductVersionLine()) && body.contains("GUID " + App.GetGUID()) && body.contains("Drilling") && body.contains("bad state"));

		// The debug mail's subject carries the tag, and its body ends with the details on a line
		// of their own.
		m_App.SendDebugReport("Tag", "details");
		assertTrue(Mail("[android][debug][Tag]").get("body").endsWith("\ndetails"));
	}

	@Test
	public void StatisticsSentInBatchesAndOnClose() throws Exception
	{
		Main m = Start(); // START
		// With the start counted, nine features make ten uses and the first batch post. Three more
		// stay below a batch and go out only when Main is destroyed, for 13 in all.
		for(int i = 0; i < 9; i++)
			m.Feature(Feat.KANJIDRILL);
		Wait(() -> ReportEndpoints.s_StatPosts == 1);
		assertEquals(10, Uses());
		for(int i = 0; i < 3; i++)
			m.Feature(Feat.TSEARCHR);
		Thread.sleep(200);
		assertEquals(1, ReportEndpoints.s_StatPosts);
		m_ac.pause().stop().destroy();
		Wait(() -> ReportEndpoints.s_StatPosts == 2);
		assertEquals(13, Uses());
		assertEquals(3, (int)ReportEndpoints.s_Stats.get("TSEARCHR"));
	}

	static int Uses()
	{
		return ReportEndpoints.s_Stats.values().stream().mapToInt(Integer::intValue).sum();
	}

	@Test
	public void UpdateNoteOncePerNewerVersion() throws Exception
	{
		int v = m_App.VersionCode();
		// The newest-version answer is a version code followed by a name. The current code shows
		// no note.
		ReportEndpoints.s_Newest = v + " current";
		Start();
		Wait(() -> ReportEndpoints.s_UpdateChecks >= 1);
		Thread.sleep(200);
		Idle();
		assertEquals(0, Dialogs("current"));

		ReportEndpoints.s_Newest = (v + 1) + " 9.9.9";
		// A newer code shows its note at the next start. Each wait requires exactly one such
		// dialog, so a second start must not add another.
		for(int i = 2; i <= 3; i++)
		{
			m_ac.destroy();
			Start();
			Wait(() -> Dialogs("9.9.9") == 1);
		}
		// After three checks in all, the note still appears only once.
		Wait(() -> ReportEndpoints.s_UpdateChecks >= 3);
		Thread.sleep(200);
		Idle();
		assertEquals(1, Dialogs("9.9.9"));
	}

	// The menu's warning, Yes: the download runs (held by the stand-in) with its dialog
	SODDownloadDlg Download(Main m, int warning)
	{
		// Holding the download keeps the dialog at progress 0 until the hold is released.
		ReportEndpoints.s_HoldSOD = true;
		Sh(m).clickMenuItem(R.id.OfflineSODs);
		AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(warning), shadowOf(warn).getMessage());
		warn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Idle();
		// Mode 1 while the download runs, 2 once it is complete and 0 after a cancel.
		assertEquals(1, Mode());
		SODDownloadDlg dlg = (SODDownloadDlg)ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		return dlg;
	}

	@Test
	public void OfflineDiagramsDownloaded() throws Exception
	{
		Main m = Start();
		// Before the download, the diagram URL points at the server's sod path; afterwards it is a
		// file URL in SODBase.Dir().
		assertEquals(m_Server.URL() + "sod/100.svg", SODBase.URL(100));
		SODDownloadDlg dlg = Download(m, R.string.IDS_OFFLINEWARN);
		assertEquals(0, dlg.getProgress());
		ReportEndpoints.s_HoldSOD = false;
		Wait(() -> Mode() == 2);
		assertFalse(dlg.isShowing());
		assertEquals(100, dlg.getProgress());
		assertTrue(Util.ReadFile(new File(SODBase.Dir(), "100.svg")).contains("<polyline points=\"55,8 45,40 12,80\"/>"));
		assertEquals("file://" + new File(SODBase.Dir(), "100.svg"), SODBase.URL(100));
		assertTrue(Sh(m).getOptionsMenu().findItem(R.id.OfflineSODs).isChecked());

		// The entry page then refers to the local file.
		m.EntryDisplay(100);
		assertTrue(Page(EntryWeb(m)).contains(SODBase.URL(100)));
	}

	@Test
	public void DownloadResumedAtStartAndCancelled() throws Exception
	{
		// An older install's offline copy is fetched again: mode 2 -> 1, resumed at start
		m_Prefs.edit().putInt("SODMode", 2).putInt("Version", 24000).commit();
		ReportEndpoints.s_HoldSOD = true;
		Main m = Start();
		assertEquals(1, Mode());
		ReportEndpoints.s_HoldSOD = false;
		Wait(() -> Mode() == 2 && new File(SODBase.Dir(), "100.svg").exists());

		// A download from mode 2 shows the re-download warning. The negative button cancels it.
		Download(m, R.string.IDS_OFFLINEREWARN).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		Idle();
		ReportEndpoints.s_HoldSOD = false;
		// The hold is released after the cancel. After 500 ms the mode must still be 0, with the
		// server URL back and the menu item unchecked.
		Thread.sleep(500);
		Idle();
		assertEquals(0, Mode());
		assertEquals(m_Server.URL() + "sod/100.svg", SODBase.URL(100));
		assertFalse(Sh(m).getOptionsMenu().findItem(R.id.OfflineSODs).isChecked());
	}

	@Test
	public void SettingsReachTheTabs() throws Exception
	{
		Main m = Start();
		m.ActivateTab(2);
		Sh(m).clickMenuItem(R.id.Settings);
		Prefs p = OpenPrefs(m);
		assertNotNull(p.findPreference("KanaDrillSize"));
		// One click each turns the status bar off, the verbose log on and zoom controls off, as
		// the checks below show.
		for(String k: new String[] { "HideStatusBar", "VerboseLog", "ZoomControls" })
			Click(p, k);
		WebView compounds = m.getWindow().getDecorView().findViewWithTag("Compounds");
		assertFalse(compounds.getSettings().getBuiltInZoomControls());
		// The verbose log starts LogcatWatcher with this process's id, and verbose lines reach the
		// log file.
		Intent watch = shadowOf(m_App).getNextStartedService();
		assertEquals(LogcatWatcher.class.getName(), watch.getComponent().getClassName());
		assertEquals(Process.myPid(), watch.getIntExtra("PID", 0));
		LogFile.LogVerbose("verbose line");
		assertTrue(LogFile.ReadLog().contains("verbose line"));
		((android.preference.ListPreference)p.findPreference("UISize")).setValue("3");
		assertEquals(3, Util.GetEffectiveSize(m, m_Prefs));
		// Hiding the status bar takes effect at the next resume as the fullscreen flag.
		m_ac.pause().resume();
		assertEquals(android.view.View.SYSTEM_UI_FLAG_FULLSCREEN, m.getWindow().getDecorView().getSystemUiVisibility());

		// The groups tab's settings hold the group preferences and not the general ones.
		// Destroying Main stops the watcher.
		m.ActivateTab(3);
		Sh(m).clickMenuItem(R.id.GroupsSettings);
		p = OpenPrefs(m);
		assertNotNull(p.findPreference("KanjiDrillFilter"));
		assertNull(p.findPreference("HideStatusBar"));
		m_ac.destroy();
		assertEquals(LogcatWatcher.class.getName(), shadowOf(m_App).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void LogCopiedToCardAndCleared() throws Exception
	{
		// With write permission and mounted storage, CopyLog writes the log to WelverixLog.txt on
		// external storage, and ClearLog then empties it.
		shadowOf(m_App).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main m = Start();
		LogFile.LogInfo("to the card");
		Sh(m).clickMenuItem(R.id.Settings);
		Prefs p = OpenPrefs(m);
		Click(p, "CopyLog");
		assertTrue(Util.ReadFile(new File(Environment.getExternalStorageDirectory(), "WelverixLog.txt")).contains("to the card"));
		Click(p, "ClearLog");
		assertEquals("", LogFile.ReadLog());
	}

	@Test
	public void AboutShowsVersion()
	{
		Main m = Start();
		Sh(m).clickMenuItem(R.id.About);
		assertEquals("Version " + m_App.VersionName(), Alert());
	}

	@Test
	public void ShakeErasesOnceASecondWhereEnabled() throws Exception
	{
		Main m = Start();
		m.ActivateTab(2);
		EditText reading = m.findViewById(R.id.Reading);
		reading.setText("ka");
		// A shake on tab 2 clears the reading. A second shake within the same second does nothing.
		// Once EraseOnShake is toggled off, a shake leaves the text.
		Shake(m);
		assertEquals("", reading.getText().toString());
		reading.setText("ka");
		Shake(m);
		assertEquals("ka", reading.getText().toString());

		Thread.sleep(1100); // ShakeDetector's clock is the real one
		Sh(m).clickMenuItem(R.id.Settings);
		Click(OpenPrefs(m), "EraseOnShake");
		Shake(m);
		assertEquals("ka", reading.getText().toString());
	}
}
