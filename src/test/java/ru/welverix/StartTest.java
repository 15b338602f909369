/*
 * Robolectric tests of Main's startup: the tab layout in portrait and landscape, and the stop when
 * the dictionary asset cannot be read. The second test swaps in NoDictApp as the application
 * through @Config, so Main sees an empty AssetManager.
 */
package ru.welverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	// An app whose assets hold no dictionary
	public static class NoDictApp extends App
	{
		@Override
		public AssetManager getAssets()
		{
			// A new AssetManager with no asset paths added, so the dictionary cannot be opened
			// from it.
			return new AssetManager();
		}
	}

	@Test
	public void MainStartsWithItsTabs()
	{
		ActivityController<Main> ac = Robolectric.buildActivity(Main.class).setup();
		Main main = ac.get();
		TabWidget tabs = main.findViewById(android.R.id.tabs);
		// Four tabs sit in a horizontal bar in portrait.
		assertEquals(4, tabs.getChildCount());
		assertEquals(View.GONE, tabs.getChildAt(1).getVisibility()); // results hidden until there are results
		assertEquals(View.VISIBLE, tabs.getChildAt(2).getVisibility());
		assertEquals(LinearLayout.HORIZONTAL, tabs.getOrientation());

		// Landscape puts the tab bar at the side
		RuntimeEnvironment.setQualifiers("+land");
		// The test keeps reading the main and tabs found before the change, so Main must lay out
		// the same views again rather than be recreated.
		ac.configurationChange(main.getResources().getConfiguration());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.getResources().getConfiguration().orientation);
		assertEquals(LinearLayout.VERTICAL, tabs.getOrientation());
		// The TabHost's outer layout turns horizontal, which places the vertical tab bar beside
		// the content.
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout)main.findViewById(R.id.TabHost)).getOrientation());
	}

	@Test
	@Config(application = NoDictApp.class)
	public void MissingDictionaryStopsTheStart()
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Idling lets the posted error alert appear.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.IDS_DBERROR), shadowOf(dlg).getMessage());
		// No tab host is inflated when the dictionary fails.
		assertEquals(null, main.findViewById(R.id.TabHost));
		// Back reaches the activity with no tabs built
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The alert's neutral button finishes the activity.
		dlg.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
