package ru.welverix;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import ru.welverix.util.Util;

// Flash cards through the faves of a group, marking them easy or hard
public class FlashCardsDlg extends Dialog implements View.OnClickListener
{
	private Main m_Main;
	private int m_Group;
	private GroupFile.Fave[] m_Faves;
	private int m_Pos = 0;
	private TextView m_Card;
	private TextView m_Back;

	public FlashCardsDlg(Main m, int group)
	{
		super(m, R.style.Theme_LargeDialog);
		m_Main = m;
		m_Group = group;
		setTitle(R.string.IDSM_FLASHCARDS);
		setContentView(R.layout.flashcards);
		m_Card = (TextView)findViewById(R.id.Card);
		m_Back = (TextView)findViewById(R.id.CardBack);
		Util.SetJFont(m_Card);
		Util.SetJFont(m_Back);
		m_Faves = m.GetGroupKanjiArray(group, GroupFile.Filter.All, GroupFile.ContentFilter.Nick);
		if(m_Faves.length == 0)
		{
			m_Card.setText(R.string.IDS_EMPTYGROUP);
			findViewById(R.id.Buttons).setVisibility(View.GONE);
			return;
		}
		for(int id : new int[]{ R.id.Card, R.id.Prev, R.id.Next, R.id.MarkEasy, R.id.MarkHard })
			findViewById(id).setOnClickListener(this);
		Show();
	}

	// The front of the current card; its back stays hidden until a tap
	private void Show()
	{
		GroupFile.Fave f = m_Faves[m_Pos];
		String[] c = f.Tango() ? RenderCard(f.Hash) :
			new String[]{ DB.StringByNomer(f.Nomer), DB.GetNick(f.Nomer), DB.GetKanjiForDrill(f.Nomer, 1) + "\n" + DB.GetKanjiForDrill(f.Nomer, 2) };
		String nick = f.Tango() ? m_Main.UserDB().GetNick(f.Hash) : null;
		m_Card.setText(c[0]);
		m_Back.setText((nick != null ? nick : c[1]) + "\n" + c[2]);
		m_Back.setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.TheCount)).setText(String.format("%d/%d", m_Pos + 1, m_Faves.length));
		findViewById(R.id.Prev).setEnabled(m_Pos > 0);
		findViewById(R.id.Next).setEnabled(m_Pos < m_Faves.length - 1);
		findViewById(R.id.MarkEasy).setEnabled(f.Flag != GroupFile.Fave.Flags.Easy);
		findViewById(R.id.MarkHard).setEnabled(f.Flag != GroupFile.Fave.Flags.Hard);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if(id == R.id.Card)
		{
			m_Back.setVisibility(View.VISIBLE);
			return;
		}
		if(id == R.id.MarkEasy || id == R.id.MarkHard)
		{
			// As Drill marks: the fave itself, then the groups tab hears of it; on to the next card
			m_Faves[m_Pos].Flag = id == R.id.MarkEasy ? GroupFile.Fave.Flags.Easy : GroupFile.Fave.Flags.Hard;
			m_Main.OnMarksChanged(m_Group);
		}
		if(id == R.id.Prev)
			m_Pos--;
		else if(m_Pos < m_Faves.length - 1)
			m_Pos++;
		Show();
	}

	// {text, nick, reading} of a compound
	private static native String[] RenderCard(long hash);
}
