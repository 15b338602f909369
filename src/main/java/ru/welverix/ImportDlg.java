package ru.welverix;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import ru.welverix.util.Util;

/**
 * Offers the standard group lists of the asset stdgroups.txt (a line per list: its name, a TAB and
 * its content as Groups.AddGroup parses it); a chosen list becomes a group via Main.AddGroup.
 */
public class ImportDlg extends Dialog implements AdapterView.OnItemClickListener
{
	private Main m_Main;
	private ArrayList<String> m_Names = new ArrayList<String>();
	private ArrayList<String> m_Lists = new ArrayList<String>();

	// The second argument is unused (Groups passes null)
	public ImportDlg(Main m, String unused)
	{
		super(m);
		m_Main = m;
		setTitle(R.string.IDSM_IMPORT);
		try
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(m.getAssets().open("stdgroups.txt"), Util.s_UTF8));
			for(String s; (s = r.readLine()) != null; )
			{
				int t = s.indexOf('\t');
				if(t > 0)
				{
					m_Names.add(s.substring(0, t));
					m_Lists.add(s.substring(t + 1));
				}
			}
			r.close();
		}
		catch(IOException e)
		{
			// The asset ships with the app; without it the list is empty
		}
		ListView lv = new ListView(m);
		lv.setAdapter(new ArrayAdapter<String>(m, android.R.layout.simple_list_item_1, m_Names));
		lv.setOnItemClickListener(this);
		setContentView(lv);
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int pos, long id)
	{
		dismiss();
		m_Main.AddGroup(m_Names.get(pos), m_Lists.get(pos), GroupFile.Fave.Origin.Imported);
		Toast.makeText(m_Main, R.string.IDS_GROUPCREATED, Toast.LENGTH_SHORT).show();
	}
}
