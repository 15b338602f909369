package ru.welverix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

// Search tab: kanji by reading and meaning, handwriting, radicals
public class Search extends TabBase implements Main.TabController, TabHost.TabContentFactory
{
	public Search(Main main, SharedPreferences prefs)
	{
		super(main);
		// pending #5: reading and meaning fields, the handwriting pad, candidate and radical strips
		m_vw = new LinearLayout(main);
	}

	@Override
	public View createTabContent(String tag)
	{
		return m_vw;
	}

	// Nomers of the kanji with these readings and meanings (CP1251), null when none
	public static native int[] SearchForKanji(String readings, byte[] meanings);

	@Override
	public void BuildMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.search, menu);
	}

	@Override
	public void RefreshMenu(Menu menu) { }

	@Override
	public boolean OnMenu(MenuItem item)
	{
		if(item.getItemId() != R.id.Drill)
			return false;
		new Drill(Main()).show();
		return true;
	}

	@Override
	public void SaveState(Bundle state) { } // pending #5

	@Override
	public void RestoreState(Bundle state) { } // pending #5

	public void SavePrefs() { } // pending #5

	public boolean ForceClassicMenu() { return false; } // pending #5

	public void Collapse(CollapseSet cs) { } // pending #5

	public void OnResume() { } // pending #5

	public void OnDestroy() { } // pending #5: quit the pad thread

	// The radical's place in the radicals strip, -1 when it is not there
	public short GetRadPosID(int rid) { return -1; } // pending #5
}
