package ru.welverix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import ru.welverix.license.Proto;
import ru.welverix.stubs.MakerServer;
import ru.welverix.util.Util;

// Helpers the tests share
class TestUtil
{
	static void Idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static ActivityController<Main> StartMain() { return Robolectric.buildActivity(Main.class).setup(); }

	static ShadowActivity Sh(Activity a) { return shadowOf(a); }

	// The message of the alert on screen, null when none shows
	static String Alert()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
	}

	static String Page(WebView w) { return shadowOf(w).getLastLoadDataWithBaseURL().data; }

	// A tap on a link of the page
	static void Link(WebView w, String url)
	{
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
		Idle();
	}

	static WebView EntryWeb(Main m) { return m.getWindow().getDecorView().findViewWithTag("Entry"); }

	// Idles until c holds, at most 30 s
	static void Wait(BooleanSupplier c) throws InterruptedException
	{
		for(int i = 0; !c.getAsBoolean(); i++)
		{
			assertTrue(i < 1500);
			Thread.sleep(20);
			Idle();
		}
	}

	// A shake past ShakeDetector's threshold
	static void Shake(Context c)
	{
		shadowOf((SensorManager)c.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 40, 0, 0 }).build());
		Idle();
	}

	// The maker server's stand-in, the app pointed at it (before Main is built)
	static MakerServer Server() throws Exception
	{
		MakerServer s = new MakerServer();
		SharedPreferences sp = Util.Prefs(RuntimeEnvironment.getApplication());
		sp.edit().putString("ServerURL", s.URL()).commit();
		Proto.SetPrefs(sp); // as App.onCreate reads it, for what runs without Main
		return s;
	}

	// A compound's hash: FNV-1a of text TAB reading
	static long Hash(String s)
	{
		long h = 0xcbf29ce484222325L;
		for(byte b : s.getBytes(StandardCharsets.UTF_8))
			h = (h ^ (b & 0xFF)) * 0x100000001b3L;
		return h;
	}

	static void Write(File f, String s) throws Exception { Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8)); }
}
