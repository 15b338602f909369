package ru.welverix;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import ru.welverix.util.Util;

// Dialog that picks a group of Main's groups tab; follows Main's orientation while shown
public abstract class KanjiGroupSelectDlg extends Dialog implements Main.TabWithOrientation
{
	private final Main m_Main;

	public KanjiGroupSelectDlg(Main main, int theme)
	{
		super(main, theme);
		m_Main = main;
	}

	public Main Main() { return m_Main; }

	public App App() { return m_Main.App(); }

	public SharedPreferences GetPrefs() { return PreferenceManager.getDefaultSharedPreferences(m_Main); }

	public void Feature(Feat feat) { m_Main.Feature(feat); }

	public Button BuById(int id) { return (Button)findViewById(id); }

	// Horizontal when bHorz, else vertical
	public void LLOriHV(int id, boolean bHorz)
	{
		((LinearLayout)findViewById(id)).setOrientation(bHorz ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	}

	// Vertical when bHorz, else horizontal
	public void LLOriVH(int id, boolean bHorz)
	{
		((LinearLayout)findViewById(id)).setOrientation(bHorz ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
	}

	public void SetupOrientation()
	{
		SetupOrientation(Util.IsLandscape(getContext()));
	}

	// The list of groups; a tap gives the group number as the position
	public void DisplayGroupList(AdapterView.OnItemClickListener onClick)
	{
		ListView lv = new ListView(getContext());
		lv.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, m_Main.GetGroupNames(false)));
		lv.setOnItemClickListener(onClick);
		setContentView(lv);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		m_Main.AddOriListener(this);
	}

	@Override
	protected void onStop()
	{
		m_Main.RemoveOriListener(this);
		super.onStop();
	}
}
