/*
 * Drives the compound-word search tab: a reading/meaning text panel and a four-slot kanji panel
 * feed native search and render methods, whose HTML is shown in a WebView. Each new result page is
 * recorded as a native tango set in a history ring, so Back/Forward re-render it without searching
 * again. Kanji slots can be cycled by tapping, filled from outside with AddKanji, or reordered by
 * dragging. Links and script calls from the page come back through WebClient and
 * CompoundsJSHelper, for example to speak a word or to animate a word flying to the group tab.
 * State is saved to and restored from a Bundle.
 */
package ru.welverix;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import ru.welverix.util.AniUtil;
import ru.welverix.util.BiparabolicAnimation;
import ru.welverix.util.HistoryBase;
import ru.welverix.util.ParabolicAnimation;
import ru.welverix.util.ReadMeanWatcher;
import ru.welverix.util.SearchResults;
import ru.welverix.util.SlideToTabAnimation;
import ru.welverix.util.TwoPhaseAnimationHost;
import ru.welverix.util.Util;

public class Compounds extends TabBase implements Main.TabController, TabHost.TabContentFactory, KanjiButton.DragListener, Main.TabWithOrientation, TextWatcher, TextView.OnEditorActionListener, View.OnClickListener, TwoPhaseAnimationHost, ReadMeanWatcher.ReadMeanHost, PreviewBar.PreviewBarHost, CompoundButton.OnCheckedChangeListener
{
	
	/**
	 * Indexed by a bit mask minus one, where 1 is reading only, 2 meaning only and 3 both; see
	 * TangoSearchStats.
	 */
	private static final Feat FEAT_MAP[] = { Feat.TSEARCHR, Feat.TSEARCHM, Feat.TSEARCHRM };

	public Compounds(Main main)
	{
		super(main);
		m_vw = (AbsoluteLayout)getLayoutInflater().inflate(R.layout.compounds, null, false);
		m_ByKanjiPanel = (LinearLayout)m_vw.findViewById(R.id.ByKanjiPanel);
		m_ByTextPanel = (LinearLayout)m_vw.findViewById(R.id.ByTextPanel);
		m_Reading = (EditText)m_vw.findViewById(R.id.Reading);
		m_Meaning = (EditText)m_vw.findViewById(R.id.Meaning);
		// The clear button is only enabled on API level 21 and up.
		if(Util.SDKLevel() >= 21)
		{
			EnableEditClear(m_Reading);
			EnableEditClear(m_Meaning);
		}
		// Each field gets two watchers: a ReadMeanWatcher that reports its own view id for the
		// preview bar, and this tab, which updates the text search button's enabled state.
		m_Reading.addTextChangedListener(new ReadMeanWatcher(R.id.Reading, this));
		m_Meaning.addTextChangedListener(new ReadMeanWatcher(R.id.Meaning, this));
		Util.SetJFont(m_Reading);
		Util.SetJFont(m_Meaning);
		m_Reading.addTextChangedListener(this);
		m_Meaning.addTextChangedListener(this);
	
		m_Reading.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		m_Reading.setOnEditorActionListener(this);
		
		m_SearchByKanji = (Button)m_vw.findViewById(R.id.SearchByKanji);
		m_SearchByKanji.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ OnSearchByKanji(); }});
		m_SearchByText = (Button)m_vw.findViewById(R.id.SearchByText);
		m_SearchByText.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ OnSearchByText(); }});
		// Both search buttons start disabled; they are enabled once a slot holds a kanji or a
		// field holds valid text.
		m_SearchByKanji.setEnabled(false);
		m_SearchByText.setEnabled(false);
		
		// Preview bar...
		m_PreviewBar = new PreviewBar(LLById(R.id.KanjiPreviewBar), this, m_vw);
		m_PreviewBar.SetResultsCount(5);

		// Slot buttons are found by the string tags "0" to "3"; the loop below replaces each tag
		// with an Integer index, which onClick casts back.
		for(int i=0; i<NUM_KANJI; i++)
			m_Kanji[i] = new SelKanji(m_vw.findViewWithTag(Integer.toString(i)));
		
		m_Pos = (CheckBox)m_vw.findViewById(R.id.Pos);
		m_Pos.setOnCheckedChangeListener(this);
		
		m_DragMarker = (TextView)m_vw.findViewById(R.id.DragMarker);
		m_DropMarker = m_vw.findViewById(R.id.DropMarker);
		Util.SetJFont(m_DragMarker);
		
		for(int i=0; i<NUM_KANJI; i++)
		{
			m_Kanji[i].button.setTag(i);
			m_Kanji[i].button.setOnClickListener(this);
			m_Kanji[i].button.SetIndex(i);
			m_Kanji[i].button.SetListener(this);
		}

		SharedPreferences prefs = GetPrefs();
        // UISize 2 forces the phone layout and 3 or 4 force the pad layout; anything else,
        // including the default -1, picks pad when the screen is at least 550dp wide.
        int uisize = Integer.parseInt(prefs.getString("UISize", "-1"));
		if(uisize == 2)
			m_bPad = false;
        else if(uisize == 3 || uisize == 4)
			m_bPad = true;
		else
			// Automatic: by screen width
			m_bPad = Util.ScreenWidthDP(this) >= 550;
		// In pad layout the kanji panel is shown from the start, and RefreshMenu hides the
		// panel-switch items.
		if(m_bPad)
			m_ByKanjiPanel.setVisibility(View.VISIBLE);
        m_EnablePreview = prefs.getBoolean("EnablePreview", true);

		OnPrefsUpdate(prefs);
	}

	@Override
	public View createTabContent(String tag)
	{
		// The WebView is added at child index 0, so other views in the AbsoluteLayout frame are
		// drawn over it.
		CreateWeb(true);
		((AbsoluteLayout)findViewById(R.id.CompoundsFrame)).addView(m_TheData, 0);
		return m_vw;
	}
	
	/**
	 * Builds the WebView only once; later calls are no-ops. When bReset is true, a fresh view
	 * first shows an empty page with the shared stylesheet. Callers pass false before loading
	 * results, because the results page replaces that placeholder anyway.
	 */
	private void CreateWeb(boolean bReset)
	{
		if(m_TheData == null)
		{
			m_TheData = new WebView(this);
			m_TheData.setTag("Compounds");
	        m_TheData.setWebViewClient(new WebClient());
	        m_TheData.getSettings().setJavaScriptEnabled(true);
	        m_TheData.addJavascriptInterface(m_JSHelper = new CompoundsJSHelper(), "welverix");
	        m_TheData.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

	        m_TheData.getSettings().setBuiltInZoomControls(GetPrefs().getBoolean("ZoomControls", true));
			if(bReset)
		        m_TheData.loadDataWithBaseURL("file:///android_asset/web/", "<html><head><meta name=\"viewport\" content=\"width=320\"/><link rel=\"stylesheet\" type=\"text/css\" href=\"welverix.css\"/></head><body class=\"comp\">&nbsp;</body></html>", "text/html", "UTF-8", null);
		}
	}

	@Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// The text search button is enabled if either field holds valid text. The arguments are
		// ignored, so RestoreState calls this with nulls to recompute the button.
		m_SearchByText.setEnabled(Util.ValidReadMean(GetText(m_Reading)) || Util.ValidReadMean(GetText(m_Meaning)));
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	@Override
	public void afterTextChanged(Editable s){}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		OnSearchByText();
		// Returning false lets the editor's default action handling continue after the search
		// starts.
		return false;
	}
	
	@Override
	public void onClick(View v)
	{
		// The tag is the Integer slot index set in the constructor.
		m_Kanji[(Integer)v.getTag()].OnClick();
		EnableSearchByKanji();
		UpdatePreviewKanji();
	}
	
	private void EnableSearchByKanji()
	{
		m_SearchByKanji.setEnabled(m_Kanji[0].IsKanji() || m_Kanji[1].IsKanji() || m_Kanji[2].IsKanji() || m_Kanji[3].IsKanji());
	}

	/**
	 * Switches to the kanji panel if needed, then puts the kanji in the first slot that isn't
	 * already a kanji (ANY or NONE). When all four slots hold kanji, nothing changes.
	 */
	public void AddKanji(int nomer)
	{
		if(m_ByKanjiPanel.getVisibility() != View.VISIBLE)
			ToPanel(true);
		
		for(int i=0; i<NUM_KANJI; i++)
		{
			if(m_Kanji[i].Type == SelKanjiType.KANJI)
				continue;
			
			m_Kanji[i].Type = SelKanjiType.KANJI;
			m_Kanji[i].Nomer = nomer;
			m_Kanji[i].button.setText(DB.StringByNomer(nomer));
			m_SearchByKanji.setEnabled(true);
			break;
		}
		UpdatePreviewKanji();
	}
	
	/**
	 * Adds the word to a group right away, then asks the page for the word's on-screen bounds. The
	 * page answers through CompoundsJSHelper.OnTBounds, which calls the two-argument overload on
	 * the UI thread to run the fly-to-tab animation.
	 */
	private void AddToGroup(int tango)
	{
		Feature(Feat.GROUPADDT);
		Main().AddTangoToGroup(GetHash(tango), GroupFile.Fave.Origin.AddedFromCompounds);
		m_TheData.loadUrl("javascript:GetTangoJTextBounds(" + Integer.toString(tango) + ");");
	}
	
	/**
	 * True while the fly-to-tab animation runs; it is set in the overload below and cleared in
	 * OnSecondAnimationEnd, so a second add does not start an overlapping animation.
	 */
	private boolean m_Ani = false;
	private TextView m_TangoAni1, m_TangoAni2;
	
	/**
	 * Phase one moves the first label from the word's HTML bounds toward the group tab (tab button
	 * 3). Phase two, started in OnFirstAnimationEnd, slides the second label into the tab.
	 */
	private void AddToGroup(int tango, int bounds[])
	{
		if(m_Ani)
			return;
		
		m_Ani = true;
		if(m_TangoAni1 == null)
			Util.SetJFont(m_TangoAni1 = (TextView)Main().findViewById(R.id.tangoani1));
		if(m_TangoAni2 == null)
			Util.SetJFont(m_TangoAni2 = (TextView)Main().findViewById(R.id.tangoani2));
		
		String ttr = RenderCompoundForTTS(tango, 2);
		m_TangoAni1.setText(ttr);
		m_TangoAni2.setText(ttr);
			
		AbsoluteLayout.LayoutParams lp1 = AniUtil.RepositionToHTML(m_TangoAni1, bounds);
		
		boolean bLand = Util.IsLandscape(this);
		
		View w = Main().GetTabButton(3);
		// In landscape the tabs run along the side, so the vertical centre of the tab button and a
		// vertical distance are used; in portrait, horizontal ones.
		int dx = Util.GetOffset(w)+(bLand ? w.getHeight() : w.getWidth())/2;
		int sx = Util.GetOffset(findViewById(R.id.CompoundsFrame));
		
		int dist = dx-(bLand ? lp1.y+lp1.height/2+sx : lp1.x+lp1.width/2);
	

		AbsoluteLayout.LayoutParams lp2 = (AbsoluteLayout.LayoutParams)m_TangoAni2.getLayoutParams();
		int tb = Main().TabOffset();
		
		// The second label is placed where the first one ends up: displaced by dist along the tab
		// axis, at the tab bar offset on the other axis.
		lp2.x = bLand ? tb : lp1.x+dist;
		lp2.y = sx+(bLand ? lp1.y+dist : tb);
		lp2.width = lp1.width;
		lp2.height = lp1.height;
		m_TangoAni2.setLayoutParams(lp2);
		
		int scf = m_TheData.getHeight();
		// Apex for the two-arc flight: a quarter of the WebView extent along the flight axis, less
		// half the label size. Words already in the top third of a portrait page, and all words in
		// landscape, use the two-arc path.
		int top = (bLand ? m_TheData.getWidth()/4 : scf/4)-(bLand ? lp1.width : lp1.height)/2;
		
		if(bLand || lp1.y < scf/3)
			BiparabolicAnimation.Animate(m_TangoAni1, 500, dist, top, this);
		else
			ParabolicAnimation.Animate(m_TangoAni1, 500, dist, this);
	}
	
	@Override
	public void OnFirstAnimationEnd()
	{
		SlideToTabAnimation.Animate(m_TangoAni2, Main().GetTabButton(3), 250, this);
	}
	
	@Override
	public void OnSecondAnimationEnd()
	{
		m_Ani = false;
	}
	
	/**
	 * With "Pos" checked, all four slots are passed in order as -1 (ANY), 0 (NONE) or a kanji
	 * number, and numKanji is 4. Otherwise only the chosen kanji are packed to the front, and num
	 * counts the NONE slots. Example: slots [kanji 10, ANY, NONE, kanji 20] give {10,20,0,0}, pos
	 * 2, num 1 when unchecked, and {10,-1,0,20}, pos 4 when checked.
	 */
	private void OnSearchByKanji()
	{
		short kanji[] = new short[NUM_KANJI];
		boolean det = m_Pos.isChecked();
		Feature(det ? Feat.TSEARCHKP : Feat.TSEARCHKNP);
		m_PreviewBar.Hide();
		
		int pos = 0;
		int num = 0;
		if(det)
		{
			for(int i=0; i<NUM_KANJI; i++)
				kanji[i] = m_Kanji[i].ForSearch();
			pos = NUM_KANJI;
		}
		else
		{
			for(int i=0; i<NUM_KANJI; i++)
			{
				SelKanji k = m_Kanji[i];
				if(k.IsKanji())
					kanji[pos++] = (short)k.Nomer;
				if(k.Type == SelKanjiType.NONE)
					num++;
			}
		}
		
		if(SearchByKanji(kanji, pos, det, num, m_Res) != null)
		{
			CreateWeb(false);
			LoadHTMLWithHistory(m_Res.s, m_Res.n);
		}
		else
			Alert(R.string.IDS_TANGONOTFOUND);
	}

	/**
	 * Stores the native tango set for the page about to be shown in the next history slot.
	 * Back/Forward go through OpenTangoSet, which calls LoadHTML directly and so does not add
	 * history.
	 */
	private void LoadHTMLWithHistory(String html, int n)
	{
		m_History[m_HistPos.Add()] = GetTangoSet();
		LoadHTML(html, n);
	}
	
	/**
	 * Counts page loads; OnTTSDone compares against it so that speech ending after the page
	 * changed does not unhighlight the new page.
	 */
	private int m_RenderNo = 0;
	
	private void LoadHTML(String html, int n)
	{
		m_RenderNo++;
		// A single-result page counts as selected (index 0); otherwise nothing is selected until
		// the page reports a choice through OnSel, so Add to group stays disabled.
		m_Sel = n == 1 ? 0 : -1;
		m_TheData.loadDataWithBaseURL("file:///android_asset/web/", html, "text/html", "UTF-8", null);
		Main().RefreshMenu();
	}

	private void TangoSearchStats(boolean bRead, boolean bMean)
	{
		// Example: reading only gives f=1 and FEAT_MAP[0]; both give f=3 and FEAT_MAP[2]. When
		// neither is present, nothing is recorded.
		int f = (bRead ? 1 : 0)+(bMean ? 2 : 0);
		if(f > 0)
			Feature(FEAT_MAP[f-1]);
	}
	
	private void OnSearchByText()
	{
		String reading = GetText(m_Reading);
		byte[] mean = GetText1251(m_Meaning);

		TangoSearchStats(reading != null && reading.length() > 0, mean != null && mean.length > 0);
		
		m_PreviewBar.Hide();

		SearchResults res = SearchByText(reading, mean, m_Res);
		// Flag 0 shows the HTML, or "not found" when it is null. Flag 1 hands the array result to
		// the main screen, together with a label built from both fields. Flags 2 to 4 report input
		// errors and leave the keyboard up so the user can edit.
		switch(res.Flags)
		{
		case 0:
			SIPOff();
			if(res.s != null)
				LoadHTMLWithHistory(res.s, res.n);
			else
				Alert(R.string.IDS_TANGONOTFOUND);
			break;
			
		case 1:
			SIPOff();
			Main().ShowResults(res.a, null, String.format("R|%s| M|%s|", reading, GetText(m_Meaning)));
			break;
			
		case 2:
			Alert(R.string.IDS_UNKNOWNKANJI);
			break;
			
		case 3:
			Alert(R.string.IDS_INVALIDCHARSINREADING);
			break;
			
		case 4:
			Alert(R.string.IDS_BADTANGOREADING);
			break;
		}
		// m_Res is a shared buffer reused by every native search, so it is reset once the results
		// are used.
		res.Reset();
	}

	/**
	 * Entry point for other tabs. If this tab's WebView has not been created yet, the load is
	 * posted to run later instead of running at once.
	 */
	public SearchResults SearchByText(final String reading, final byte[] mean)
	{
		final SearchResults res = SearchByText(reading, mean, m_Res);
		if(res.Flags == 0 && res.s != null)
		{
			if(m_TheData == null)
				Main().Post(new Runnable(){ @Override public void run(){ LoadHTMLWithHistory(res.s, res.n); }});
			else
				LoadHTMLWithHistory(res.s, res.n);
		}
		return res;
	}

	@Override
	public boolean NeedMenu()
	{
		return true;
	}

	@Override
	public void BuildMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.compounds, menu);
	}

	@Override
	public void RefreshMenu(Menu menu)
	{
		boolean bKanji = m_ByKanjiPanel.getVisibility() == View.VISIBLE;
		// The switch items only appear in phone layout and offer the panel that is not showing.
		// Back/Forward follow the history position.
		menu.findItem(R.id.ByKanji).setVisible(!bKanji && !m_bPad);
		menu.findItem(R.id.ByText).setVisible(bKanji && !m_bPad);
		menu.findItem(R.id.AddToGroup).setVisible(Util.GetDeclaredSize() <= 2);
		menu.findItem(R.id.AddToGroup).setEnabled(m_Sel != -1);
		menu.findItem(R.id.Back).setEnabled(m_HistPos.CanGoBack());
		menu.findItem(R.id.Forward).setEnabled(m_HistPos.CanGoForward());
	}
	
	private void ToPanel(boolean bToKanji)
	{
		m_ByKanjiPanel.setVisibility(bToKanji ? View.VISIBLE : View.GONE);
		m_ByTextPanel.setVisibility(bToKanji ? View.GONE : View.VISIBLE);
		Main().RefreshMenu();
		m_PreviewBar.Hide();
	}
	
	@Override
	public boolean OnMenu(MenuItem item)
	{
		int id = item.getItemId();
		if(id == R.id.ByKanji)
		{
			ToPanel(true);
			Main().ShowNote(R.string.IDS_NOTE_SEARCHBYKANJI);
			return true;
		}
		if(id == R.id.ByText)
		{
			ToPanel(false);
			return true;
		}
		if(id == R.id.AddToGroup)
		{
			AddToGroup(m_Sel);
			return true;
		}
		if(id == R.id.Back)
		{
			OpenTangoSet(m_HistPos.Back());
			return true;
		}
		if(id == R.id.Forward)
		{
			OpenTangoSet(m_HistPos.Forward());
			return true;
		}
		return false;
	}

	/**
	 * One kanji slot: its button, a state (any kanji, no kanji, or a given kanji) and the last
	 * kanji number. Nomer is kept when the state leaves KANJI, so tapping can bring that kanji
	 * back.
	 */
	private static class SelKanji
	{
		KanjiButton button;
		SelKanjiType Type = SelKanjiType.ANY;
		int Nomer = 0;
		
		SelKanji(View w)
		{
			button = (KanjiButton)w;
			button.setText("?");
			Util.SetJFont(button);
		}
		
		boolean IsKanji(){ return Type == SelKanjiType.KANJI; }
		int ValidKanjiCount(){ return Type == SelKanjiType.KANJI ? 1 : 0; }
		
		/**
		 * Search encoding used by the native searches: -1 for ANY, 0 for NONE, otherwise the kanji
		 * number.
		 */
		short ForSearch()
		{
			switch(Type)
			{
			case ANY: return (short)-1;
			case NONE: return (short)0;
			default: return (short)Nomer;
			}
		}
		
		void Show()
		{
			switch(Type)
			{
			case ANY:
				button.setText("?");
				break;
				
			case NONE:
				button.setText("-");
				break;
				
			case KANJI:
				button.setText(DB.StringByNomer(Nomer));
				break;
			}
		}
		
		void CopyFrom(SelKanji k)
		{
			Type = k.Type;
			Nomer = k.Nomer;
			Show();
		}
		
		/**
		 * Tap cycle is ANY → NONE → KANJI (only if a kanji number was ever set, otherwise back to
		 * ANY) → ANY.
		 */
		void OnClick()
		{
			switch(Type)
			{
			case ANY: Type = SelKanjiType.NONE; break;
			case NONE: Type = Nomer != 0 ? SelKanjiType.KANJI : SelKanjiType.ANY; break;
			case KANJI: Type = SelKanjiType.ANY; break;
			}
			Show();
		}
		
		void Clear()
		{
			Type = SelKanjiType.ANY;
			button.setText("?");
		}
		
		/**
		 * Packs the state ordinal above the low 16 bits. Example: KANJI (ordinal 2) with Nomer 300
		 * gives 131072+300 = 131372. Restore splits it the same way, so the round trip holds while
		 * Nomer fits in 16 bits.
		 */
		int Save()
		{
			return (Type.ordinal()<<16)|Nomer;
		}
		
		void Restore(int data)
		{
			Nomer = data & 0xFFFF;
			Type = SelKanjiType.values()[data>>16];
			Show();
		}
	};
	
	void OpenTangoSet(int pos)
	{
		RenderTangoSet(m_History[pos], m_Res);
		LoadHTML(m_Res.s, m_Res.n);
	}
	
	private int m_DragFrom = -1;
	private int m_DragTo = -1;
	private TextView m_DragMarker = null;
	private View m_DropMarker = null;
	
	/**
	 * Only slots holding a kanji can be dragged; for other slots m_DragFrom stays -1 and the move
	 * and end handlers return early.
	 */
	@Override
	public void DragBegin(int index)
	{
		if(m_Kanji[index].Type == SelKanjiType.KANJI)
		{
			m_DragFrom = index;
			m_DragMarker.setVisibility(View.VISIBLE);
			m_DragMarker.setText(DB.StringByNomer(m_Kanji[index].Nomer));
		}
	}

	@Override
	public void DragEnd(boolean bAbort)
	{
		if(m_DragFrom < 0)
			return;
		m_DragMarker.setVisibility(View.GONE);
		m_DropMarker.setVisibility(View.GONE);
		
		// The source, target and kanji are copied into finals because the fields are reset at the
		// end of this method, before the posted runnable runs.
		if(!bAbort && m_DragTo != -1)
		{
			final int n = m_Kanji[m_DragFrom].Nomer;
			final int from = m_DragFrom, to = m_DragTo;
			
			Main().Post(new Runnable(){
				@Override
				public void run()
				{
					// Shift the kanji between the source and the target by one slot
					int i = from, dif = 1;
					// Slots between source and target shift one step toward the source, and the
					// dragged kanji lands on the target. Example: from 0 to 2, slot 0 copies slot
					// 1, slot 1 copies slot 2, then slot 2 gets the kanji.
					if(to > from)
						while(i < to)
						{
							m_Kanji[i].CopyFrom(m_Kanji[i+dif]);
							i += dif;
						}
					else
					{
						dif = -1;
						while(i > to)
						{
							m_Kanji[i].CopyFrom(m_Kanji[i+dif]);
							i += dif;
						}
					}
					
					m_Kanji[to].Nomer = n;
					m_Kanji[to].Type = SelKanjiType.KANJI;
					m_Kanji[to].Show();
					m_SearchByKanji.setEnabled(true);
					UpdatePreviewKanji();
				}
			});
		}
		m_DragTo = m_DragFrom = -1;
	}
	
	/**
	 * dx/dy are relative to the source button; adding its left/top turns them into the coordinates
	 * shared by the sibling buttons. Returns the slot under that point, or -1.
	 */
	private int FindDragTarget(KanjiButton src, int dx, int dy)
	{
		dx += src.getLeft();
		dy += src.getTop();

		for(int i=0; i<NUM_KANJI; i++)
		{
			View v = m_Kanji[i].button;
			int x = v.getLeft(), y = v.getTop();
			if(dx >= x && dy >= y &&
			   dx < x+v.getWidth() &&
			   dy < y+v.getHeight())
				return i;
		}
		return -1;
	}

	@Override
	public void DragMove(float x, float y)
	{
		if(m_DragFrom < 0)
			return;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)m_DragMarker.getLayoutParams();
		KanjiButton src = m_Kanji[m_DragFrom].button;
		// Centres the floating marker on the finger, in the parent's coordinates.
		lp.setMargins((int)x-m_DragMarker.getWidth()/2+src.getLeft(), (int)y-m_DragMarker.getHeight()/2+src.getTop(), 0, 0);
		m_DragMarker.setLayoutParams(lp);
	
		int idx = FindDragTarget(src, (int)x, (int)y);
		
		// Hovering over the source slot counts as no target.
		if(idx == m_DragFrom)
			idx = -1;
		
		if(idx != m_DragTo)
		{
			if(idx != -1)
			{
				lp = (RelativeLayout.LayoutParams)m_DropMarker.getLayoutParams();
				View target = m_Kanji[idx].button;
				// The drop frame is offset by 2 pixels so it surrounds the target button.
				lp.setMargins(target.getLeft()-2, target.getTop()-2, 0, 0);
				m_DropMarker.setLayoutParams(lp);
				m_DropMarker.setVisibility(View.VISIBLE);
			}
			else
				m_DropMarker.setVisibility(View.GONE);
			m_DragTo = idx;
		}
	}
	
	/**
	 * Re-renders the current results from the shared buffer, for example after display settings
	 * change. Nothing is loaded if the native call returns null or the WebView does not exist yet.
	 */
	public void RerenderCompounds()
	{
		SearchResults res = Rerender(m_Res);
		if(res != null && m_TheData != null)
			LoadHTML(res.s, res.n);
	}
	
	public boolean DisplayOne(long tid)
	{
		String s = RenderOne(tid, true);
		if(s != null)
		{
			CreateWeb(false);
			LoadHTMLWithHistory(s, 1);
			return true;
		}
		return false;
	}
	
	public boolean DisplayHashes(long[] res)
	{
		String s = RenderHashes(res);
		if(s != null)
		{
			CreateWeb(false);
			LoadHTMLWithHistory(s, res.length);
			return true;
		}
		return false;
	}

	@Override
	public void RestoreState(Bundle bu)
	{
		m_HistPos.Restore(bu);
		// Each history slot is restored by its index key, matching SaveState. Slots never saved
		// come back null.
		for(int i=0; i<m_History.length; i++)
			m_History[i] = bu.getIntArray("History_" + Integer.toString(i));
		boolean bNewState = bu.getBoolean("Panel", false);
		if(bNewState && m_ByKanjiPanel.getVisibility() != View.VISIBLE)
			ToPanel(true);
		if(m_HistPos.NotEmpty())
		{
			CreateWeb(false);
			OpenTangoSet(m_HistPos.Current());
		}

		m_Reading.setText(bu.getString("Reading"));
		m_Meaning.setText(bu.getString("Meaning"));
		// Recomputes the text search button from the restored fields.
		onTextChanged(null, 0, 0, 0);
		int[] kanji = bu.getIntArray("Kanji");
		// Iterates the saved array length, which SaveState makes equal to the slot count.
		for(int i=0; i<kanji.length; i++)
			m_Kanji[i].Restore(kanji[i]);
		EnableSearchByKanji();
		m_Pos.setChecked(bu.getBoolean("Pos", false));
		m_PreviewBar.Hide();
	}

	@Override
	public void SaveState(Bundle bu)
	{
		bu.putString("Reading", m_Reading.getText().toString());
		bu.putString("Meaning", m_Meaning.getText().toString());
		bu.putBoolean("Panel", m_ByKanjiPanel.getVisibility() == View.VISIBLE);
		m_HistPos.Save(bu);
		for(int i=0; i<m_History.length; i++)
			bu.putIntArray("History_" + Integer.toString(i), m_History[i]);
		int[] kanji = new int[m_Kanji.length];
		for(int i=0; i<kanji.length; i++)
			kanji[i] = m_Kanji[i].Save();
		bu.putIntArray("Kanji", kanji);
		bu.putBoolean("Pos", m_Pos.isChecked());
	}
	
	@Override
	public void SetupOrientation(boolean bLand)
	{
		int o = Util.HV(bLand);
		((LinearLayout)findViewById(R.id.ReadMeanContainer)).setOrientation(o);
		((LinearLayout)findViewById(R.id.SearchAndPos)).setOrientation(o);

		// Both panels get the same height, 60 or 95 scaled pixels, depending on orientation.
		float ms = Util.ScaledDensity(this);
		((LinearLayout.LayoutParams)m_ByKanjiPanel.getLayoutParams()).height = (int)((bLand ? 60 : 95)*ms);
		((LinearLayout.LayoutParams)m_ByTextPanel.getLayoutParams()).height = (int)((bLand ? 60 : 95)*ms);
	}

	@Override
	public void OnPrefsUpdate(SharedPreferences prefs)
	{
		if(m_TheData != null)
	        m_TheData.getSettings().setBuiltInZoomControls(GetPrefs().getBoolean("ZoomControls", true));
        
        boolean bEnablePreview = prefs.getBoolean("EnablePreview", true);
        // The preview bar is hidden only when preview goes from on to off while the bar is
        // showing.
        if(!bEnablePreview && m_EnablePreview && m_PreviewBar.IsVisible())
        	m_PreviewBar.Hide();
        m_EnablePreview = bEnablePreview;
	}
	
	@Override
	public boolean SupportsShake()
	{
		return true;
	}
	
	@Override
	public void OnShake()
	{
		// Only the panels currently visible are cleared. Clear resets the state to ANY but keeps
		// Nomer.
		if(m_ByKanjiPanel.getVisibility() == View.VISIBLE)
		{
			for(int i=0; i<NUM_KANJI; i++)
				m_Kanji[i].Clear();
			m_SearchByKanji.setEnabled(false);
		}
		
		if(m_ByTextPanel.getVisibility() == View.VISIBLE)
		{
			m_Meaning.setText("");
			m_Reading.setText("");
			m_SearchByText.setEnabled(false);
		}
	}
	
	@Override
	public boolean OnTryDismiss()
	{
		// Returns true when something was dismissed: the preview bar first, then the page's popup;
		// false lets the caller handle the dismiss itself.
		if(m_PreviewBar.IsVisible())
		{
			m_PreviewBar.Hide();
			return true;
		}

		if(m_JSHelper != null && m_JSHelper.TPopupIsOn())
		{
			m_JSHelper.OnTPOff();
			m_TheData.loadUrl("javascript:tpaway()");
			return true;
		}
		return false;
	}
	
	public void UpdatePreviewKanji()
	{
		if(m_EnablePreview == false)
			return;
		
		// The kanji preview needs at least two slots holding kanji, and the native count it gets
		// fills the preview bar's result array.
		int n = m_Kanji[0].ValidKanjiCount() + m_Kanji[1].ValidKanjiCount() + m_Kanji[2].ValidKanjiCount() + m_Kanji[3].ValidKanjiCount();
		if(n >= 2)
		{
			int count = KanjiPreview(m_Pos.isChecked(), m_Kanji[0].ForSearch(), m_Kanji[1].ForSearch(), m_Kanji[2].ForSearch(), m_Kanji[3].ForSearch(), m_PreviewBar.Results());
			if(count > 0)
				m_PreviewBar.UpdatePreviewBar(R.id.K1, count);
			else
				m_PreviewBar.Hide();
		}
		else
			m_PreviewBar.Hide();
	}
	
	public void UpdatePreviewText(int notify)
	{
		if(m_EnablePreview == false)
			return;
		
		String s1 = GetText(m_Reading);
		String s2 = GetText(m_Meaning);
		byte b2[] = GetText1251(m_Meaning);
		
		if(Util.ValidReadMean(s1) || Util.ValidReadMean(s2))
		{
			// Previews when either field is valid. notify is the view id passed by the
			// ReadMeanWatcher, which the bar uses as its anchor.
			int count = TextPreview(s1, b2, m_PreviewBar.Results());
			if(count > 0)
			{
				m_PreviewBar.UpdatePreviewBar(notify, count);
				return;
			}
		}
		m_PreviewBar.Hide();
	}

	@Override
	public void OnReadMeanChange(int id)
	{
		UpdatePreviewText(id);
	}

	@Override
	public void OnPreviewBarItemClick(int id)
	{
		Feature(Feat.PREVIEWCLICK);
		SIPOff();
		// The high bit selects the kind of item: clear means an entry id shown by the main screen;
		// set means a word offset rendered here. Example: 0x80000005 renders offset 5.
		if((id & 0x80000000) == 0)
			Main().EntryDisplay(id);
		else
		{
			String s = RenderTOffset(id & 0x7FFFFFFF, true);
			if(s != null)
			{
				CreateWeb(false);
				LoadHTMLWithHistory(s, 1);
			}
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
		UpdatePreviewKanji();
	}

	private static native int KanjiPreview(boolean bAll, short Kanji1, short Kanji2, short Kanji3, short Kanji4, int res[]);
	private static native int TextPreview(String reading, byte meaning[], int res[]);
	public static native String LoadOne(int nomer);
	private static native String RenderOne(long tid, boolean bBoost);
	private static native String RenderHashes(long hashes[]);
	private static native String RenderCompoundForTTS(int nomer, int format);
	private static native SearchResults SearchByKanji(short Kanji[], int numKanji, boolean bAll, int numAny, SearchResults sres);
	private static native String RenderTOffset(int nomer, boolean bBoost);
	private static native SearchResults SearchByText(String Reading, byte Meaning[], SearchResults sres);
	private static native SearchResults Rerender(SearchResults sres);
	private static native int[] GetTangoSet();
	private static native SearchResults RenderTangoSet(int tangoSet[], SearchResults sres);
	private static native long GetHash(int nTango);

	private class WebClient extends WebViewClient
	{
		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Non-file navigation is sent through the same scheme dispatch as link clicks.
			if(!url.startsWith("file://"))
				shouldOverrideUrlLoading(view, url);
		}

		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			
			Uri u = Uri.parse(url);
			String scheme = u.getScheme();
			String host = u.getHost();
			// Schemes: k shows an entry (the host is its number), l opens licensing, tts speaks a
			// word (the path holds its number, and a "k" query picks format 1), tadd adds a word
			// to a group. javascript URLs are allowed to load; all others are consumed.
			if(scheme.equals("k"))
				Main().EntryDisplay(Integer.parseInt(host));
			else if(scheme.equalsIgnoreCase("l"))
				Main().BuyLicense();
			else if(scheme.equalsIgnoreCase("javascript"))
				return false;
			else if(scheme.equalsIgnoreCase("tts"))
			{
				int nomer = Integer.parseInt(u.getPathSegments().get(0));
				int format = u.getQueryParameter("k") != null ? 1 : 0;
				OnTTSDone done = new OnTTSDone(nomer);
				Speech.Speak(Main(), RenderCompoundForTTS(nomer, format), done, view);
			}
			else if(scheme.equalsIgnoreCase("tadd"))
			{
				int nomer = Integer.parseInt(u.getHost());
				AddToGroup(nomer);
			}
			
			return true;
		}
	}
	
	private class OnTTSDone extends Speech.OnTTSDoneBase
	{
		public OnTTSDone(int id)
		{
			super(m_TheData, "tango", id);
		}
		
		/**
		 * The field initializer runs when the object is built, so it records the page number
		 * current when speech started.
		 */
		private int m_SavedRenderNo = m_RenderNo;
		
		@Override public void run()
		{
			if(m_SavedRenderNo == m_RenderNo)
				Unhighlight();
		}
	}
	
	/**
	 * Methods called from page script. They run off the UI thread, so UI work is posted with
	 * runOnUiThread.
	 */
	private class CompoundsJSHelper extends JSHelper
	{
		@JavascriptInterface
		public void OnSel(int id)
		{
			m_Sel = id;
			Main().runOnUiThread(new Runnable(){ @Override public void run(){ Main().RefreshMenu(); }});
		}
	
		@JavascriptInterface
		public void OnTBounds(final int TNo, final int Bounds[])
		{
			Main().runOnUiThread(new Runnable(){ @Override public void run(){ AddToGroup(TNo, Bounds); }});
		}
	}
	
	private final static int NUM_KANJI = 4;
	private HistoryBase m_HistPos = new HistoryBase();
	/**
	 * History ring of native tango sets, indexed by positions from m_HistPos; it is saved and
	 * restored slot by slot.
	 */
	private int m_History[][] = new int[HistoryBase.SIZE][];
	/**
	 * Index of the selected word on the page, or -1 when none is selected; AddToGroup from the
	 * menu uses it.
	 */
	private int m_Sel = -1;
	private boolean m_bPad = false;

	private enum SelKanjiType { ANY, NONE, KANJI };

	private WebView m_TheData = null;
	private CompoundsJSHelper m_JSHelper = null;
	private SelKanji m_Kanji[] = new SelKanji[NUM_KANJI];
	private CheckBox m_Pos;
	private SearchResults m_Res = new SearchResults();
	private Button m_SearchByKanji, m_SearchByText;
	private EditText m_Reading, m_Meaning;
	private LinearLayout m_ByKanjiPanel, m_ByTextPanel;
	private final PreviewBar m_PreviewBar;
	private boolean m_EnablePreview;
}
