/*
 * Ties the reading and meaning fields, the handwriting pad and the radical chips to Main's
 * searches. The pad's results arrive in ShowRecognized, which fills the candidates strip and the
 * radicals strip; chips narrow the candidates to kanji holding all their radicals. One onClick
 * serves the buttons and every created TextView, told apart by id or by parent strip. Field text,
 * pad strokes, last results and chips all go through the bundle and are rebuilt in RestoreState.
 */
package ru.welverix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;

// Search tab: kanji by reading and meaning, handwriting, radicals
public class Search extends TabBase implements Main.TabController, TabHost.TabContentFactory, RadicalInfoDlg.ContextMenuSink, View.OnClickListener
{
	private final EditText m_Reading, m_Meaning;
	private final LinearLayout m_Cand, m_Rads, m_Chips;
	final PadView m_Pad;
	/**
	 * Kept unfiltered, so removing a chip can filter the same result again.
	 */
	private int[] m_Kanji = null, m_ERad = null; // What the pad recognised last

	public Search(Main main, SharedPreferences prefs)
	{
		super(main);
		m_vw = getLayoutInflater().inflate(R.layout.search, null);
		m_Reading = (EditText)findViewById(R.id.KReading);
		m_Meaning = (EditText)findViewById(R.id.KMeaning);
		// The fields start from the text SavePrefs stored.
		m_Reading.setText(prefs.getString("KReading", ""));
		m_Meaning.setText(prefs.getString("KMeaning", ""));
		EnableEditClear(m_Reading);
		EnableEditClear(m_Meaning);
		m_Cand = LLById(R.id.Candidates);
		m_Rads = LLById(R.id.Radicals);
		m_Chips = LLById(R.id.Chips);
		for(int id: new int[] { R.id.SearchKanji, R.id.Undo, R.id.Clear })
			findViewById(id).setOnClickListener(this);
		m_Pad = (PadView)findViewById(R.id.Pad);
		m_Pad.Start(this);
	}

	@Override
	public View createTabContent(String tag)
	{
		return m_vw;
	}

	// Nomers of the kanji with these readings and meanings (CP1251), null when none
	public static native int[] SearchForKanji(String readings, byte[] meanings);

	// Nomers of the kanji that hold all these radicals, null when none
	static native int[] KanjiByRadicals(int[] rids);

	static native String RadicalChar(int rid);

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Candidate, radical and chip views are created without ids, so the strip holding them
		// tells which they are.
		Object parent = v.getParent();
		if(id == R.id.SearchKanji)
		{
			SIPOff();
			// The meaning goes to the engine as CP1251 bytes; false from Main means no kanji
			// matched.
			if(!Main().SearchForKanji(GetText(m_Reading), GetText1251(m_Meaning)))
				Alert(R.string.IDS_KANJINOTFOUND);
		}
		else if(id == R.id.Undo)
			m_Pad.Undo();
		else if(id == R.id.Clear)
			m_Pad.Clear();
		else if(parent == m_Cand)
			Main().EntryDisplay((Integer)v.getTag());
		else if(parent == m_Rads)
			RadicalMenu(v, (Integer)v.getTag());
		else if(parent == m_Chips)
		{
			m_Chips.removeView(v);
			// Filters again from the last unfiltered pad result, now without this chip's radical.
			ShowRecognized(m_Kanji, m_ERad);
		}
	}

	private void RadicalMenu(View v, final int rid)
	{
		PopupMenu pum = new PopupMenu(Main(), v);
		pum.inflate(R.menu.rad);
		pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				// Any item other than select or collapse opens the radical's info dialog, with
				// this tab taking its menu choices.
				if(id == R.id.RadSelect)
					OnRadicalInfoMenuSelect(rid);
				else if(id == R.id.RadCollapse)
					OnRadicalInfoMenuCollapse(rid);
				else
					new RadicalInfoDlg(Main(), rid, Search.this).show();
				return true;
			}});
		pum.show();
	}

	@Override
	public void OnRadicalInfoMenuSelect(int radID)
	{
		int[] a = KanjiByRadicals(new int[] { radID });
		if(a == null)
			Alert(R.string.IDS_KANJINOTFOUND);
		else
			Main().ShowResults(a, null, "Radical " + radID);
	}

	@Override
	public void OnRadicalInfoMenuCollapse(int radID)
	{
		Main().Collapse(new CollapseSet(radID));
	}

	// The pad's candidates and radicals; with chips, only kanji that hold them (all of those on an
	// empty pad)
	void ShowRecognized(int[] kanji, int[] erad)
	{
		m_Kanji = kanji;
		m_ERad = erad;
		// The chips' radical ids, in strip order; an empty array means no filtering.
		int[] rids = Chips();
		if(rids.length > 0)
		{
			int[] hold = KanjiByRadicals(rids);
			// On an empty pad, or when no kanji holds all the chips, the candidates are exactly
			// hold, and null empties the strip.
			if(m_Pad.IsEmpty() || hold == null)
				kanji = hold;
			else if(kanji != null)
			{
				// Sorted for binarySearch while the pad's order is kept: kanji {7, 3, 9} with hold
				// {9, 7} gives {7, 9}.
				Arrays.sort(hold);
				int k = 0;
				int[] a = new int[kanji.length];
				for(int c: kanji)
					if(Arrays.binarySearch(hold, c) >= 0)
						a[k++] = c;
				kanji = Arrays.copyOf(a, k);
			}
		}
		Fill(m_Cand, kanji, false);
		// Radicals are shown as recognized, without chip filtering.
		Fill(m_Rads, erad, true);
	}

	private void Fill(LinearLayout ll, int[] codes, boolean rad)
	{
		ll.removeAllViews();
		// Null codes leave the strip empty.
		for(int i = 0; codes != null && i < codes.length; i++)
			Item(ll, codes[i], rad);
	}

	private void Item(LinearLayout ll, int code, boolean rad)
	{
		TextView tv = new TextView(Main());
		tv.setText(rad ? RadicalChar(code) : DB.StringByNomer(code));
		tv.setTextSize(rad ? 24 : 30);
		tv.setPadding(12, 0, 12, 0);
		// The tag carries the nomer or radical id read back by onClick, Chips and GetRadPosID.
		tv.setTag(code);
		tv.setOnClickListener(this);
		ll.addView(tv);
	}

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
		// Only the drill item is handled; false lets Main handle the rest.
		if(item.getItemId() != R.id.Drill)
			return false;
		new Drill(Main()).show();
		return true;
	}

	@Override
	public boolean SupportsShake() { return true; }

	@Override
	public void OnShake()
	{
		m_Pad.Clear();
	}

	@Override
	public void SaveState(Bundle state)
	{
		// Pad keys and this tab's keys share the one bundle without clashing.
		m_Pad.SaveState(state);
		state.putString("KReading", m_Reading.getText().toString());
		state.putString("KMeaning", m_Meaning.getText().toString());
		state.putIntArray("Kanji", m_Kanji);
		state.putIntArray("ERad", m_ERad);
		// Chips are saved as radical ids and rebuilt as views in RestoreState.
		state.putIntArray("Chips", Chips());
	}

	// The radicals of the chips
	private int[] Chips()
	{
		int[] rids = new int[m_Chips.getChildCount()];
		for(int i = 0; i < rids.length; i++)
			rids[i] = (Integer)m_Chips.getChildAt(i).getTag();
		return rids;
	}

	@Override
	public void RestoreState(Bundle state)
	{
		m_Pad.RestoreState(state);
		m_Reading.setText(state.getString("KReading"));
		m_Meaning.setText(state.getString("KMeaning"));
		// Chips are rebuilt before ShowRecognized because it filters by them, and the pad is
		// restored first so IsEmpty is right.
		Fill(m_Chips, state.getIntArray("Chips"), true);
		ShowRecognized(state.getIntArray("Kanji"), state.getIntArray("ERad"));
	}

	// The fields' text stays when the settings restart the program
	public void SavePrefs()
	{
		GetPrefsEdit().putString("KReading", m_Reading.getText().toString())
			.putString("KMeaning", m_Meaning.getText().toString()).apply();
	}

	// The tab's menu stays in the action bar
	public boolean ForceClassicMenu() { return false; }

	// A chip for the radical; the pad starts anew
	public void Collapse(CollapseSet cs)
	{
		// A radical that already has a chip adds nothing and leaves the pad as it is.
		for(int rid: Chips())
			if(rid == cs.Rid)
				return;
		Item(m_Chips, cs.Rid, true);
		// Clearing the pad calls ShowRecognized with nulls, which on the now empty pad lists every
		// kanji holding the chips.
		m_Pad.Clear();
	}

	public void OnResume() { } // Nothing to refresh: the pad and its thread live on while paused

	public void OnDestroy()
	{
		m_Pad.Quit();
	}

	// The radical's place in the radicals strip, -1 when it is not there
	public short GetRadPosID(int rid)
	{
		// The position in m_ERad matches the radicals strip, since Fill adds the views in array
		// order.
		for(short i = 0; m_ERad != null && i < m_ERad.length; i++)
			if(m_ERad[i] == rid)
				return i;
		return -1;
	}
}
