/*
 * Settings screen that forwards every preference change made while it is in the foreground to the
 * running Main through OnPrefsUpdate. The listener is registered in onResume and removed in
 * onPause. Two preferences act as buttons that copy or clear the log.
 */
package ru.welverix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

// Settings screen; extra "Groups" shows the drill settings only
public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.IDSMS_SETTINGS);
		// The search tab forces the classic menu: no action bar here either
		if(getIntent().getBooleanExtra("ForceClassicMenu", false) && getActionBar() != null)
			getActionBar().hide();
		// With "Groups" set only prefs_drill is loaded, so the two log preferences are looked up
		// only when prefs is loaded and findPreference can find them.
		if(!getIntent().getBooleanExtra("Groups", false))
		{
			addPreferencesFromResource(R.xml.prefs);
			findPreference("CopyLog").setOnPreferenceClickListener(this);
			findPreference("ClearLog").setOnPreferenceClickListener(this);
		}
		addPreferencesFromResource(R.xml.prefs_drill);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	// The running Main, or null
	private static Main GetMain()
	{
		// Without a running Main, changes are saved but not forwarded and the log is not copied.
		return App.s_TheApp != null ? App.s_TheApp.GetMain() : null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		Main m = GetMain();
		if(m != null)
			m.OnPrefsUpdate(prefs);
	}

	@Override
	public boolean onPreferenceClick(Preference p)
	{
		if(p.getKey().equals("ClearLog"))
			LogFile.Clear();
		else
		{
			Main m = GetMain();
			if(m != null)
				LogFile.CopyToCard(m);
		}
		return true;
	}
}
