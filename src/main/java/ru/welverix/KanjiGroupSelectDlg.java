package ru.welverix;

import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import ru.welverix.util.Util;

// Dialog that picks a group of Main's groups tab; follows Main's orientation while shown
public abstract class KanjiGroupSelectDlg extends DialogBase implements Main.TabWithOrientation
{
	public KanjiGroupSelectDlg(Main main, int theme)
	{
		super(main, theme);
	}

	public void Feature(Feat feat) { Main().Feature(feat); }

	public Button BuById(int id) { return (Button)findViewById(id); }

	// Horizontal when bHorz, else vertical
	public void LLOriHV(int id, boolean bHorz)
	{
		((LinearLayout)findViewById(id)).setOrientation(Util.HV(bHorz));
	}

	// Vertical when bHorz, else horizontal
	public void LLOriVH(int id, boolean bHorz)
	{
		LLOriHV(id, !bHorz);
	}

	public void SetupOrientation()
	{
		SetupOrientation(Util.IsLandscape(getContext()));
	}

	// The list of groups; a tap gives the group number as the position
	public void DisplayGroupList(AdapterView.OnItemClickListener onClick)
	{
		ListView lv = new ListView(getContext());
		lv.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, Main().GetGroupNames(false)));
		lv.setOnItemClickListener(onClick);
		setContentView(lv);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Main().AddOriListener(this);
	}

	@Override
	protected void onStop()
	{
		Main().RemoveOriListener(this);
		super.onStop();
	}
}
