/*
 * Robolectric tests of licensing in Main and App, each run against a maker server started before
 * the test and stopped after it. They cover the trial request at first start, pickup by key and by
 * file, buying on the web or in-app, the licence-app check with its reminders, in-app bookkeeping
 * at resume and the review request. Most tests call Start, which builds Main, lets the network
 * threads finish and takes the trial form. Later steps read request forms from LicenseEndpoints'
 * queue through Got, started activities and services from the application's shadow, and state from
 * the default preferences.
 */
package ru.welverix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.welverix.TestUtil.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.welverix.license.LicenseCheck;
import ru.welverix.license.LicenseUI;
import ru.welverix.stubs.LicenseApp;
import ru.welverix.stubs.LicenseEndpoints;
import ru.welverix.stubs.MakerServer;
import ru.welverix.stubs.ReportEndpoints;
import ru.welverix.util.Util;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest
{
	/**
	 * Millisecond units for the time values written to the preferences; DAY is 24 × 3,600,000 =
	 * 86,400,000.
	 */
	static final long HOUR = 3600000L, DAY = 24 * HOUR;
	/**
	 * The component the licence-app check binds to; LicApp registers a service for it so the bind
	 * is answered.
	 */
	static final ComponentName LICAPP = new ComponentName("ru.welverix.license", "ru.welverix.license.LicenseService");

	MakerServer m_Server;
	/**
	 * Set when JUnit creates the instance for each test, so they belong to that test's
	 * application.
	 */
	App m_App = (App)RuntimeEnvironment.getApplication();
	SharedPreferences m_Prefs = Util.Prefs(m_App);
	ActivityController<Main> m_ac;
	Main m_Main;
	/**
	 * The trial form Start received; BuyLicence checks that its Cookie is the one put into the
	 * purchase link.
	 */
	Map<String, String> m_Trial;

	@Before
	public void StartServer() throws Exception
	{
		// A new server for each test, which StopServer stops after the test even when the test
		// fails.
		m_Server = Server();
	}

	@After
	public void StopServer()
	{
		m_Server.Stop();
	}

	void Start() throws Exception
	{
		// The controller is kept so tests can pause, resume or destroy Main later.
		m_Main = (m_ac = StartMain()).get();
		Settle();
		// Taking the trial form here keeps it out of later Got calls, which then see only requests
		// made after start.
		m_Trial = Got("license.php");
	}

	// Lets the network threads finish, then runs what they posted
	static void Settle() throws Exception
	{
		// Joins every thread with one of the three names, waiting at most 5 s for each, so that
		// what they post to the main thread exists before Idle runs it. A thread still alive after
		// 5 s is left running.
		for(Thread t: Thread.getAllStackTraces().keySet())
			if(t.getName().matches("SendThread|HTTPMail|PostAIntent"))
				t.join(5000);
		Idle();
	}

	// The next form the licence endpoints got at path
	static Map<String, String> Got(String path) throws Exception
	{
		// Waits up to 5 s for each form and drops those sent to other paths. It returns null once
		// the queue stays empty for 5 s, so a missing request fails the caller's assertion instead
		// of hanging.
		for(Map<String, String> f; (f = LicenseEndpoints.s_Got.poll(5, TimeUnit.SECONDS)) != null; )
			if(f.get("path").equals(path))
				return f;
		return null;
	}

	Intent NextActivity()
	{
		Idle();
		// Idles first, so an activity started from a posted runnable is recorded before it is
		// read.
		return shadowOf(m_App).getNextStartedActivity();
	}

	boolean Concise()
	{
		// The concise mode is recognised by the buy link in what Compounds.LoadOne(0) returns.
		return Compounds.LoadOne(0).contains("l://buy");
	}

	@Test
	public void FirstStartAsksForTrialAndStaysConcise() throws Exception
	{
		Start();
		// The trial form carries the request kind, version 26005 and a 16-character cookie. No
		// licence state and no alert follow from it.
		assertEquals("Trial", m_Trial.get("Req"));
		assertEquals("26005", m_Trial.get("Ver"));
		assertEquals(16, m_Trial.get("Cookie").length());
		assertNull(m_App.LicState());
		assertTrue(Concise());
		assertNull(Alert());
	}

	LicenseUI PickupDialog()
	{
		// The License menu item opens the pickup dialog, and the latest dialog is cast to
		// LicenseUI.
		Sh(m_Main).clickMenuItem(R.id.License);
		return (LicenseUI)ShadowDialog.getLatestDialog();
	}

	@Test
	public void PickupByKeyIsRefusedAndTheDialogComesBack() throws Exception
	{
		Start();
		LicenseUI dlg = PickupDialog();
		// The dialog's controls are reached by position: child 1 is the key field, child 2 the key
		// button and child 3 the file button.
		ViewGroup ll = (ViewGroup)((ViewGroup)dlg.findViewById(android.R.id.content)).getChildAt(0);
		((EditText)ll.getChildAt(1)).setText(" MADE-UP-KEY-0001 ");
		ll.getChildAt(2).performClick();
		assertFalse(dlg.isShowing());
		Intent i = shadowOf(m_App).getNextStartedService();
		// The key reaches PickupService without its surrounding spaces, and the dialog is closed
		// while the pickup runs.
		assertEquals("MADE-UP-KEY-0001", i.getStringExtra("Key"));

		// The service is run by hand with the intent that was started. It sends a Key request and
		// stops itself. The server refuses the key, so the licence state stays null and the dialog
		// is shown again.
		ServiceController<PickupService> sc = Robolectric.buildService(PickupService.class, i).create().startCommand(0, 1);
		Settle();
		Map<String, String> f = Got("license.php");
		assertEquals("Key", f.get("Req"));
		assertEquals("MADE-UP-KEY-0001", f.get("Key"));
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
		assertNull(m_App.LicState());
		assertTrue(dlg.isShowing());
	}

	@Test
	public void PickupFromFileWithWrongSignatureChangesNothing() throws Exception
	{
		// Reports external storage as mounted before Main starts, for the file pickup below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Start();
		LicenseUI dlg = PickupDialog();
		ViewGroup ll = (ViewGroup)((ViewGroup)dlg.findViewById(android.R.id.content)).getChildAt(0);
		ll.getChildAt(3).performClick();
		File f = File.createTempFile("License", ".dat");
		Write(f, "WLIC1\nIssued=1700000000\nExpires=0\nSig=c2lnbmF0dXJl\n");
		// Answers the activity that was started for a result with the file's URI, as a file picker
		// would.
		Sh(m_Main).receiveResult(Sh(m_Main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// The file is copied to the licence path (the lengths match). Its signature does not
		// verify, so the licence state stays null and the concise mode remains.
		assertEquals(f.length(), LicenseCheck.GetLicensePath(m_App).length());
		assertNull(m_App.LicState());
		assertTrue(Concise());
	}

	@Test
	public void BadLicenceFilesReadAsNone() throws Exception
	{
		File f = LicenseCheck.GetLicensePath(m_App);
		assertNull(m_App.ReadLicense());
		// The cases are: no file, a wrong header, a WLIC2 header, a missing Sig, a non-numeric
		// Issued, a missing Issued, a Sig that is not base64, and a licence with an expiry whose
		// signature does not verify. Each must read as no licence, needing pickup and not
		// extension.
		for(String s: new String[]{"garbage", "WLIC2\nIssued=1\nExpires=0\nSig=AAAA\n", "WLIC1\nIssued=1\nExpires=0\n",
			"WLIC1\nIssued=x\nExpires=0\nSig=AAAA\n", "WLIC1\nExpires=0\nSig=AAAA\n", "WLIC1\nIssued=1\nExpires=0\nSig=***\n",
			"WLIC1\nIssued=1\nExpires=2000000000\nSig=c2lnbmF0dXJl\n"})
		{
			Write(f, s);
			assertNull(s, m_App.ReadLicense());
			assertTrue(m_App.NeedPickup());
			assertFalse(m_App.NeedLicenseExtension());
		}
	}

	@Test
	public void BuyLicence() throws Exception
	{
		Start();
		Sh(m_Main).clickMenuItem(R.id.BuyLicense);
		// The positive button opens the web purchase. Its link carries Ver and the trial's Cookie,
		// and no InApp parameter.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Uri u = NextActivity().getData();
		assertEquals("https://shop.example/android/license.php", u.buildUpon().clearQuery().toString());
		assertEquals("26005", u.getQueryParameter("Ver"));
		assertEquals(m_Trial.get("Cookie"), u.getQueryParameter("Cookie"));
		assertNull(u.getQueryParameter("InApp"));

		Sh(m_Main).clickMenuItem(R.id.BuyLicense);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The neutral button starts InAppNeedEmail, built here from the started intent.
		InAppNeedEmail act = Robolectric.buildActivity(InAppNeedEmail.class, NextActivity()).setup().get();
		// An empty address and one with nothing after the @ get the invalid-email alert. The
		// third, padded with spaces, passes without an alert and is stored trimmed as
		// IAPAltPayload.
		for(String e: new String[]{"", "user@", " user@mail.example "})
		{
			// Clears earlier alerts so each round sees only the one its own click caused.
			ShadowAlertDialog.reset();
			((TextView)act.findViewById(R.id.Email)).setText(e);
			act.findViewById(R.id.Go).performClick();
			Idle();
			assertEquals(e, e.startsWith(" ") ? null : act.getString(R.string.IDS_NEEDVALIDEMAIL), Alert());
		}
		assertEquals("user@mail.example", m_Prefs.getString("IAPAltPayload", null));
		// Giving the address starts no service and sets neither InAppTime nor IAPCallHome, and no
		// licence exists yet.
		assertNull(shadowOf(m_App).getNextStartedService());
		assertFalse(m_Prefs.contains("InAppTime") || m_Prefs.contains("IAPCallHome"));
		assertNull(m_App.ReadLicense());
	}

	@Test
	public void LicenceReportOpensSupportPage() throws Exception
	{
		Start();
		Sh(m_Main).clickMenuItem(R.id.LicenseReport);
		assertEquals("http://www.shop.example/contacts.html", NextActivity().getDataString());
	}

	// Installs the licence app's stand-in answering install time t
	LicenseApp LicApp(ComponentName cn, long t)
	{
		LicenseApp la = new LicenseApp(t);
		// Binds to cn are answered by la, whose Codes list the tests read afterwards.
		shadowOf(m_App).setComponentNameAndServiceForBindService(cn, la);
		return la;
	}

	// A resume with the last licence-app check made `ago` ms before
	void Resume(long ago) throws Exception
	{
		// Backdates the last check and then runs a pause and resume, so the resume-time checks see
		// a check `ago` ms old.
		m_Prefs.edit().putLong("LastLicAppCheckTime", Util.Now() - ago).commit();
		m_ac.pause().resume();
		Settle();
	}

	@Test
	public void LicenceAppCheckedOnceADay() throws Exception
	{
		LicenseApp la = LicApp(LICAPP, 0);
		long t = Util.Now();
		Start();
		// The first start already checks the licence app and stores the time.
		assertTrue(m_Prefs.getLong("LastLicAppCheckTime", 0) >= t);
		// One minute short of a day gives no call. A full day gives one call with code 1 and a new
		// check time. Once Bought is set, even two days later nothing more is called.
		Resume(DAY - 60000);
		assertEquals(Collections.emptyList(), la.Codes);
		t = Util.Now();
		Resume(DAY);
		assertEquals(Collections.singletonList(1), la.Codes);
		assertTrue(m_Prefs.getLong("LastLicAppCheckTime", 0) >= t);
		m_Prefs.edit().putBoolean("Bought", true).commit();
		Resume(2 * DAY);
		assertEquals(1, la.Codes.size());
	}

	@Test
	public void LicenceAppRemindersAfterTheirPeriods() throws Exception
	{
		LicenseApp la = LicApp(LICAPP, 0);
		Start();
		long t = Util.Now();
		Resume(DAY);
		// The first check that finds the licence app records LicAppDiscoverTime.
		assertTrue(m_Prefs.getLong("LicAppDiscoverTime", 0) >= t);
		// Three days minus a minute since discovery shows no alert; exactly three days shows the
		// email reminder. After it is dismissed, a further resume shows none.
		m_Prefs.edit().putLong("LicAppDiscoverTime", Util.Now() - 3 * DAY + 60000).commit();
		Resume(DAY);
		assertNull(Alert());
		m_Prefs.edit().putLong("LicAppDiscoverTime", Util.Now() - 3 * DAY).commit();
		Resume(DAY);
		assertEquals(m_Main.getString(R.string.IDS_EMAILREMINDER), Alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Resume(DAY);
		assertNull(Alert());

		// The licence app's install time works the same way with seven days. One minute short is
		// silent; seven days shows the still-no-licence alert, whose positive button opens the
		// support page.
		LicApp(LICAPP, Util.Now() - 7 * DAY + 60000);
		Resume(DAY);
		assertNull(Alert());
		LicApp(LICAPP, Util.Now() - 7 * DAY);
		Resume(DAY);
		assertEquals(m_Main.getString(R.string.IDS_STILLNOLICENSE), Alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("http://www.shop.example/contacts.html", NextActivity().getDataString());

		// After an in-app purchase the app is not asked; one reminder after two days
		la = LicApp(LICAPP, 0);
		// With InAppTime set, two days minus a minute is silent and two days brings the in-app
		// reminder. The newly registered licence app is never called meanwhile, so its Codes stay
		// empty.
		m_Prefs.edit().putLong("InAppTime", Util.Now() - 2 * DAY + 60000).commit();
		Resume(DAY);
		assertNull(Alert());
		m_Prefs.edit().putLong("InAppTime", Util.Now() - 2 * DAY).commit();
		Resume(DAY);
		assertEquals(m_Main.getString(R.string.IDS_INAPPSTILLNOLICENSE), Alert());
		assertEquals(Collections.emptyList(), la.Codes);
	}

	@Test
	public void LicAppCheckServicePostsTheRegistration() throws Exception
	{
		ComponentName cn = new ComponentName("org.example.lic", "org.example.lic.LicenseService");
		LicenseApp la = LicApp(cn, 0);
		// Run directly with the package of a licence app. It posts the app's registration intent
		// and a 16-character cookie to devicereg.php, then calls the app with code 2 and stops
		// itself.
		ServiceController<LicAppCheckService> sc = Robolectric.buildService(LicAppCheckService.class, new Intent().putExtra("Package", cn.getPackageName())).create().startCommand(0, 1);
		Settle();
		Map<String, String> f = Got("devicereg.php");
		assertEquals(LicenseApp.REG, f.get("AIntent"));
		assertEquals(16, f.get("Cookie").length());
		// The call with code 2 is checked only after a second Settle.
		Settle();
		assertEquals(Collections.singletonList(2), la.Codes);
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
		assertEquals(cn, shadowOf(m_App).getNextStartedService().getComponent()); // the binding; no pickup after it
		assertNull(shadowOf(m_App).getNextStartedService());
	}

	@Test
	public void InAppBookkeepingOnResume() throws Exception
	{
		// In-app state left from before start: a purchase token to acknowledge, a call-home flag
		// with its e-mail payload, a pending flag and a stored pickup key.
		m_Prefs.edit().putStringSet("IAPToAck", Collections.singleton("tok")).putBoolean("IAPCallHome", true)
			.putString("IAPAltPayload", "user@mail.example").putBoolean("IAPPending", true).putString("LicensePickupKey", "MADE-UP-KEY-0002").commit();
		Start();
		// Start consumes all of it: the token set is emptied, the flags and key are removed, the
		// payload is mailed and the key goes to the pickup service.
		assertEquals(Collections.emptySet(), m_Prefs.getStringSet("IAPToAck", null));
		assertFalse(m_Prefs.contains("IAPPending") || m_Prefs.contains("IAPCallHome") || m_Prefs.contains("LicensePickupKey"));
		assertEquals("user@mail.example", ReportEndpoints.s_Mail.get(0).get("body"));
		assertEquals("MADE-UP-KEY-0002", shadowOf(m_App).getNextStartedService().getStringExtra("Key"));
	}

	@Test
	public void GooPlayAndTheReviewRequest() throws Exception
	{
		// Uptime just over three hours, with GooPlay not yet set.
		m_Prefs.edit().putLong("Uptime", 3 * HOUR + 1).commit();
		Start();
		// Start clears GooPlay and asks for no review.
		assertFalse(m_Prefs.getBoolean("GooPlay", true));
		assertNull(Alert());
		m_Prefs.edit().putBoolean("GooPlay", true).commit();
		// With GooPlay set, the 10 ms slept is added to Uptime at pause: 3 h + 1 ms + 10 ms gives
		// at least 3 h + 11 ms.
		Thread.sleep(10);
		m_ac.pause();
		long up = m_Prefs.getLong("Uptime", 0);
		assertTrue(up >= 3 * HOUR + 11);
		m_ac.resume();
		// Resume then asks for a review and sets ReviewNag. After that, pausing no longer adds to
		// Uptime.
		assertEquals(m_Main.getString(R.string.IDS_REVIEWNAG), Alert());
		assertTrue(m_Prefs.getBoolean("ReviewNag", false));
		Thread.sleep(10);
		m_ac.pause();
		assertEquals(up, m_Prefs.getLong("Uptime", 0));
	}

	@Test
	public void PickupServiceSendsTheLog() throws Exception
	{
		LogFile.LogInfo("logged line");
		// Started with SendLog, the service mails the log under the [android][log] subject and
		// stops itself.
		ServiceController<PickupService> sc = Robolectric.buildService(PickupService.class, new Intent().putExtra("SendLog", true)).create().startCommand(0, 1);
		Settle();
		assertEquals("[android][log]", ReportEndpoints.s_Mail.get(0).get("subj"));
		assertTrue(ReportEndpoints.s_Mail.get(0).get("body").contains("logged line"));
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
	}
}
