/*
 * Runs a multiple-choice drill inside a dialog, over kana or over the entries of a kanji group,
 * where each question offers up to four answers. The constructors show either a drill-type picker
 * or a what-to-guess picker, and button handlers then build m_Guesses, an array of Guessable
 * questions with shuffled answers, before NextFrame displays the one at m_Pos. Picking a radio
 * button records the answer and advances, and once the last question is reached with every
 * question answered, OnDone shows the score and the missed items. For group drills it also offers
 * to re-flag faves or create a group from the misses. LoadDrillLayout must run before either setup
 * method, because both setups write through the view fields it fills.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;

import ru.welverix.util.Combi;
import ru.welverix.util.PredicateNN;
import ru.welverix.util.Util;

@SuppressWarnings("deprecation")
public class Drill extends KanjiGroupSelectDlg
{
	/**
	 * Pairs a group fave with two display texts: the one returned by JR(true) and the one returned
	 * by JR(false) and RText().
	 */
	private static class RenderedFave
	{
		public RenderedFave( GroupFile.Fave fave, String j, String r )
		{
			m_Fave = fave;
			m_JText = j;
			m_RText = r;
		}
		
		public String RText()
		{
			return m_RText;
		}
		
		public String JR( boolean _j )
		{
			return _j?m_JText:m_RText;
		}
		
		/**
		 * SetupKanjiDrill drops entries that fail this, so every question has text on both sides.
		 */
		public boolean GotText()
		{
			return m_RText!=null&&m_RText.length()>0&&m_JText!=null&&m_JText.length()>0;
		}
		
		public GroupFile.Fave Fave(){ return m_Fave; }
		
		private GroupFile.Fave m_Fave;
		private String m_JText;
		private String m_RText;
	}

	public enum Type
	{
		HIRAGANA,
		KATAKANA,
		GROUPS
	}
	
	/**
	 * One question: TheChar is the prompt, the first GuessCount slots of Guesses hold the choices,
	 * Correct indexes the right one, and Guess is the user's pick or -1 while unanswered.
	 */
	private static class Guessable
	{
		public String	 TheChar;
		public String[]  Guesses = new String[4];
		public int		 GuessCount;
		public int		 Guess = -1;
		public int		 Correct;
		public GroupFile.Fave TheFave = null;
		
		/**
		 * A choice whose trimmed text equals the correct text ignoring case also scores; for
		 * example, with choices " Mizu" and "mizu" where the latter is correct, picking either one
		 * counts.
		 */
		public boolean IsCorrect()
		{
			if( Guess==-1 )
				return false;
			else
				return Guess==Correct||Guesses[Guess].trim().compareToIgnoreCase(Guesses[Correct].trim())==0;
		}
		
		@Override
		public String toString()
		{
			return TheChar;
		}
		
		public String GetCorrectGuess()
		{
			return Guesses[Correct];
		}
	}
	
	private TextView	 m_Guess;
	private RadioButton[]m_R = new RadioButton[4];
	private RadioGroup	 m_Radios;
	private Button		 m_Prev;
	private Button		 m_Next;
	private TextView	 m_Count;
	private ProgressBar  m_Prog;
	private Guessable[]  m_Guesses;
	private int			 m_Pos;
	/**
	 * Set while NextFrame restores a saved selection, so that OnChecked ignores the change events
	 * this causes and doesn't advance.
	 */
	private boolean		 m_bChangingGuess = false;
	private static Random s_rg = new Random();
	private boolean		 m_bReverse = false;
	/**
	 * Index 0, 1 or 2 from the what-to-guess buttons; used as a ContentFilter ordinal and as the
	 * nWhat passed to DB.GetKanjiForDrill, and 0 also asks for tango nicks.
	 */
	private int			 m_GuessWhat = 0;
	/**
	 * Stays -1 for kana drills; a group number here makes OnDone offer the mark and new-group
	 * buttons, which need a non-null TheFave.
	 */
	private int			 m_GroupNo = -1;

	/**
	 * Starts at the type picker; each OnTypeButton reads the Reverse checkbox from this layout
	 * when clicked.
	 */
	public Drill( Main _main )
	{
		super( _main, R.style.Theme_LargeDialog );
		
		setTitle( R.string.IDS_DRILL );
		setContentView( R.layout.drilltype );
		setCanceledOnTouchOutside( false );
		
		BuById( R.id.Hiragana ).setOnClickListener( new OnTypeButton( Type.HIRAGANA ) );
		BuById( R.id.Katakana ).setOnClickListener( new OnTypeButton( Type.KATAKANA ) );
		BuById( R.id.Groups ).setOnClickListener( new OnTypeButton( Type.GROUPS ) );
	}
	
	/**
	 * Skips the type picker for a known group and goes straight to the what-to-guess screen.
	 */
	public Drill( Main _main, int nGroup )
	{
		super( _main, R.style.Theme_LargeDialog );
		setTitle( R.string.IDS_DRILL );
		Feature( Feat.KANJIDRILL );
		SetupWhatChoice( nGroup );
	}
	
	/**
	 * Inflates the drill screen and caches its views in fields without showing it. bReverse only
	 * picks the prompt view for group drills, while fonts and sizes follow the m_bReverse field:
	 * in reverse mode the answers are Japanese, so the radio buttons get the Japanese font at
	 * 35dip; otherwise the prompt gets it and the answers use 25dip.
	 */
	private View LoadDrillLayout( Type t, boolean bReverse )
	{
		View v = getLayoutInflater().inflate( R.layout.drill, null );	
		
		m_R[0] = (RadioButton)v.findViewById( R.id.R0 );
		m_R[1] = (RadioButton)v.findViewById( R.id.R1 );
		m_R[2] = (RadioButton)v.findViewById( R.id.R2 );
		m_R[3] = (RadioButton)v.findViewById( R.id.R3 );
		
		m_Radios = (RadioGroup)v.findViewById( R.id.Radios );
		m_Radios.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged( RadioGroup group, int checkedId )
			{ OnChecked( checkedId ); }
		});
		
		Button bu = (Button)v.findViewById( R.id.Hint );
		bu.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{ OnHint(); }
		});
		
		m_Next = (Button)v.findViewById( R.id.Next );
		m_Next.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{ OnNext(); }
		});
		
		m_Prev = (Button)v.findViewById( R.id.Prev );
		m_Prev.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{ OnMove(-1); }
		});
		
		m_Prog = (ProgressBar)v.findViewById( R.id.TheProgress );
		
		m_Guess = (TextView)v.findViewById( t==Type.GROUPS&&bReverse?R.id.GuessRev:R.id.Guess );
		m_Guess.setVisibility( View.VISIBLE );
		
		m_Count = (TextView)v.findViewById( R.id.TheCount );
		
		if( m_bReverse )
			for( int i = 0; i<4; i++ )
				Util.SetJFont( m_R[i] );
		else
			Util.SetJFont( m_Guess );

		int sz = m_bReverse?35:25;
		
		for( int i = 0; i<4; i++ )
			m_R[i].setTextSize( TypedValue.COMPLEX_UNIT_DIP, sz );
		
		return v;
	}
	
	/**
	 * The buttons map to what-indexes 0, 1 and 2. The Reverse checkbox is shown only for a preset
	 * group; the group-list path has already read m_bReverse on the type screen.
	 */
	private void SetupWhatChoice( int nGroup )
	{
		setContentView( R.layout.drillwhat );
		
		if( nGroup>=0 )
			findViewById( R.id.Reverse ).setVisibility( View.VISIBLE );
		
		Button bu;
		bu = (Button)findViewById( R.id.Nick );
		bu.setOnClickListener( new OnWhatClick( 0, nGroup ) );
		bu = (Button)findViewById( R.id.Kun );
		bu.setOnClickListener( new OnWhatClick( 1, nGroup ) );
		bu = (Button)findViewById( R.id.On );
		bu.setOnClickListener( new OnWhatClick( 2, nGroup ) );
	}
	
	/**
	 * Draws min(size preference, kana count) distinct kana indices. For each one it adds three
	 * weighted wrong indices, appends the correct index last, and shuffles, so the correct index
	 * lands at the position Inverse(ReGuess) gives for the last slot.
	 */
	private void SetupKanaDrill( Type t, SharedPreferences prefs )
	{
		String[] Text = t==Type.KATAKANA?Kana.Katakana:Kana.Hiragana;
		
		final int sz = Integer.parseInt( prefs.getString( "KanaDrillSize", "10" ) );
		int nKanaCount = Kana.BaseSize+(prefs.getBoolean( "CompoundKana", false )?Kana.ExtSize:0);
		
		int[] Permutation = Combi.Permute( sz>nKanaCount?nKanaCount:sz, nKanaCount );
		m_Guesses = new Guessable[sz>nKanaCount?nKanaCount:sz];
		
		for( int i = 0; i<m_Guesses.length; i++ )
		{
			Guessable g = new Guessable();
			int nID = Permutation[i];

			// In reverse mode the prompt is the uppercased reading and the answers are kana, and
			// otherwise the other way round.
			g.TheChar = m_bReverse ? Kana.Reading[nID].toUpperCase() : Text[nID];
			
			ArrayList<Integer> aGuesses = GenerateKanaWrongs( nID, t==Type.KATAKANA );
			
			aGuesses.add( nID );
			int[] ReGuess = Combi.Permute( aGuesses.size(), aGuesses.size() );
			g.Correct = Combi.Inverse( ReGuess )[aGuesses.size()-1];
			aGuesses = Combi.PermuteBy( aGuesses, ReGuess );
			
			for( int j = 0; j<aGuesses.size(); j++ )
			{
				int k = aGuesses.get( j );
				g.Guesses[j] = m_bReverse ? Text[k] : Kana.Reading[k].toUpperCase();
			}
			
			g.GuessCount = aGuesses.size();
			m_Guesses[i] = g;
		}
		
		// The maximum is length-1 because NextFrame sets the progress to m_Pos, which runs from 0
		// to length-1.
		m_Prog.setMax( m_Guesses.length-1 );
		m_Pos = 0;
		NextFrame();
	}
	
	/**
	 * Roulette selection of three wrong indices below wTotalWeight, which covers only the base
	 * kana when nID is a base kana and the full table otherwise. Each candidate weighs 1 unless
	 * Likeliness maps its text to a weight. Each round draws r below wTotalWrongs, skips nID and
	 * earlier picks, and takes the first candidate where the running sum exceeds r. Its weight is
	 * then removed from the total. Example: all weights 1, nID=0, r=2: sums reach 1, 2, 3 at j=1,
	 * 2, 3, so j=3 is picked.
	 */
	private ArrayList<Integer>GenerateKanaWrongs( int nID, boolean bKata )
	{
		ArrayList<Integer> ret;
		String[] Text = bKata?Kana.Katakana:Kana.Hiragana;
		ret = new ArrayList<Integer>(4);
		
		int wTotalWeight = nID<Kana.BaseSize?Kana.BaseSize:Kana.FullSize;
		int wTotalWrongs = wTotalWeight-1;

		Kana.RefInt wSuperTotal = new Kana.RefInt(); 
		TreeMap<String,Integer> Likeliness = Kana.GetLikelies( nID, bKata, wSuperTotal );
		
		if( Likeliness!=null )
			wTotalWrongs += wSuperTotal.n-Likeliness.size();
		
		int[] RandoBuf = new int[3];
		for( int i = 0; i<3; i++ )
		{
			RandoBuf[i] = s_rg.nextInt( wTotalWrongs );
			int sof = 0;
			for( int j = 0; j<wTotalWeight; j++ )
			{
				if( j==nID||i>0&&j==ret.get( 0 )||i>1&&j==ret.get( 1 ) )
					continue;
				
				String curKan = Text[j];
				
				int w = 1;
				if( Likeliness!=null&&Likeliness.containsKey( curKan ) )
					w = Likeliness.get( curKan );
				
				sof += w;
				if( sof>RandoBuf[i] )
				{
					ret.add( j );
					wTotalWrongs -= w;
					break;
				}
			}
			
			// The report carries the draws made so far in RandoBuf; the fallback index is drawn
			// over the whole range without the exclusion checks above.
			if( ret.size()<i+1 )
			{
				// Nothing was picked by weight; fall back to a random index and report it
				ret.add( s_rg.nextInt( wTotalWeight ) );
					
				String sMessage = String.format( "GKW Idx=%d Kata=%b KSize=%d i=%d rset=%s", nID, bKata, wTotalWeight, i, Arrays.toString( RandoBuf ) );
				Exception e = new Exception( sMessage );
					
				Main().App().SendExceptionReport( e );
			}
		}
		
		return ret;
	}
	
	/**
	 * Shows the current question and resets answer colors, which undoes a hint. Buttons beyond
	 * GuessCount are hidden. Next is enabled before the last question, and on the last one only
	 * when all questions are answered; there its label becomes Finish.
	 */
	private void NextFrame()
	{
		Guessable g = m_Guesses[m_Pos];
		
		m_Guess.setText( g.TheChar );
		for( int i = 0; i<4; i++ )
		{
			m_R[i].setText( g.Guesses[i] );
			m_R[i].setTextColor( getContext().getResources().getColor( android.R.color.primary_text_dark ) );
			m_R[i].setVisibility( i<g.GuessCount?View.VISIBLE:View.INVISIBLE );
		}
		
		m_Prog.setProgress( m_Pos );
		m_bChangingGuess = true;
		if( g.Guess!=-1 )
			m_R[g.Guess].setChecked( true );
		else
			m_Radios.clearCheck();
		m_bChangingGuess = false;
		
		m_Prev.setEnabled( m_Pos>0 );
		m_Next.setEnabled( m_Pos<m_Guesses.length-1||AnsweredAll() );
		m_Next.setText( m_Pos<m_Guesses.length-1?R.string.IDSC_NEXT:R.string.IDSC_FINISH );
		
		m_Count.setText( String.format( "%d/%d", m_Pos+1, m_Guesses.length ) );
	}
	
	/**
	 * The highlight lasts until NextFrame resets the colors.
	 */
	private void OnHint()
	{
		Guessable g = m_Guesses[m_Pos];
		int p = g.Correct;
		m_R[p].setTextColor( 0xFFFFFF00 );
	}
	
	private int CorrectGuesses()
	{
		int cnt = 0;
		
		for( int i = 0; i<m_Guesses.length; i++ )
			if( m_Guesses[i].IsCorrect() )
				cnt++;
		
		return cnt;
	}
	
	/**
	 * Wired to Prev with -1; Prev is disabled at position 0, so the position stays non-negative.
	 * Reaching length finishes the drill.
	 */
	private void OnMove( int n )
	{
		m_Pos+=n;

		if( m_Pos==m_Guesses.length )
			OnDone();
		else
			NextFrame();	
	}
	
	private boolean AnsweredAll()
	{
		for( int i = 0; i<m_Guesses.length; i++ )
			if( m_Guesses[i].Guess==-1 )
				return false;
		
		return true;
	}
	
	/**
	 * On the last question this finishes only when every question has an answer; otherwise nothing
	 * happens and the user must go back to fill the gaps.
	 */
	private void OnNext()
	{
		if( m_Pos<m_Guesses.length-1 )
		{
			m_Pos++;
			NextFrame();
		}
		else
		{
			if( AnsweredAll() )
				OnDone();
		}
	}
	
	private void OnPrev()
	{
		m_Pos--;
		NextFrame();
	}
	
	/**
	 * Shows an integer percentage, e.g. 7 of 10 gives 70%. Red at or below floor(30%), green at
	 * 80% or more, yellow otherwise; with 10 questions, 3 correct is red, 5 yellow and 8 green.
	 */
	private void OnDone()
	{
		setContentView( R.layout.drilldone );
		
		int nCorrect = CorrectGuesses();
		int nGuesses = m_Guesses.length;

		TextView tv = (TextView)findViewById( R.id.Result );
		String sPC = String.format( "%d%%", (nCorrect*100)/nGuesses );
		tv.setText( sPC );
		if( nCorrect<=(nGuesses*3)/10 )
			tv.setTextColor( 0xFFFF0000 );
		else
			if( nCorrect*5>=nGuesses*4 )
				tv.setTextColor( 0xFF00FF00 );
			else
				tv.setTextColor( 0xFFFFFF00 );
		
		// Collects the missed questions in drill order for the list.
		Guessable[] Wrongs = new Guessable[nGuesses-nCorrect];
		
		int p = 0;
		for( int i = 0; i<m_Guesses.length; i++ )
			if( !m_Guesses[i].IsCorrect() )
				Wrongs[p++] = m_Guesses[i];
		
		if( nGuesses!=nCorrect )
		{
			if( m_GroupNo!=-1 )
			{
				findViewById( R.id.Buttons ).setVisibility( View.VISIBLE );
				Button bu = (Button)findViewById( R.id.MarkHard );
				bu.setOnClickListener( new View.OnClickListener(){
					@Override
					public void onClick( View v ) { OnMarkResults(); }
				});
				bu = (Button)findViewById( R.id.NewGroup );
				bu.setOnClickListener( new View.OnClickListener(){
					@Override
					public void onClick( View v ) { OnNewGroupForResults(); }
				});
			}
			ListView lv = (ListView)findViewById( R.id.TheList );
			lv.setAdapter( new WrongsAdapter( getContext(), Wrongs ) );
		}
		else
		{
			findViewById( R.id.TheList ).setVisibility( View.INVISIBLE );
			findViewById( R.id.ErrHeader ).setVisibility( View.INVISIBLE );
		}
	}
	
	/**
	 * Flags every missed fave Hard and returns correctly answered Hard faves to Normal, leaving
	 * other flags alone, then tells Main which group changed.
	 */
	private void OnMarkResults()
	{
		for( Guessable g: m_Guesses )
		{
			if( g.IsCorrect() )
			{
				if( g.TheFave.Flag==GroupFile.Fave.Flags.Hard )
					g.TheFave.Flag = GroupFile.Fave.Flags.Normal;
			} else
				g.TheFave.Flag = GroupFile.Fave.Flags.Hard;
		}
		
		Main().OnMarksChanged( m_GroupNo );
		Toast.makeText( getContext(), R.string.IDS_MARKED, Toast.LENGTH_LONG ).show();
	}
	
	private void OnNewGroupForResults()
	{
		new NewGroupDlg( getContext() ).show();
	}
	
	/**
	 * clearCheck reports -1, which is ignored. A real pick is stored and advances at once, so
	 * answering the last question finishes the drill if all the others are answered.
	 */
	private void OnChecked( int id )
	{
		if( id==-1||m_bChangingGuess )
			return;
		
		for( int i = 0; i<4; i++ )
			if( m_R[i].getId()==id )
			{
				m_Guesses[m_Pos].Guess = i;
				OnNext();
				return;
			}
	}
	
	private static native String RenderTango( long hash, boolean bNick );
	private static native String RenderTangoJText( long hash );
	
	private static String RenderKanji( GroupFile.Fave f, int nWhat )
	{
		return DB.GetKanjiForDrill( f.Nomer, nWhat );
	}
	
	/**
	 * A nick stored in the user DB takes precedence over the native rendering when nicks are asked
	 * for.
	 */
	String RenderTangoEx( long hash, boolean nick )
	{
		if( nick )
		{
			String n = Main().UserDB().GetNick( hash );
			if( n!=null ) return n;
		}
		
		return RenderTango( hash, nick );
	}
	
	/**
	 * Loads the group's faves using the drill filter preference (a Filter ordinal) and
	 * m_GuessWhat, renders both texts, and keeps entries that have both. Returns false with fewer
	 * than four usable entries, before any screen change, so the caller can show an alert. A tango
	 * with no J text triggers a debug report holding the group file in hex, or a marker when it is
	 * missing or unreadable.
	 */
	private boolean SetupKanjiDrill( int nGroupNo, Type t, boolean bReverse, View v )
	{
		m_GroupNo = nGroupNo;
		
		SharedPreferences prefs = GetPrefs();
		
		GroupFile.Filter flt = GroupFile.Filter.values()[
		  Integer.parseInt( prefs.getString( "KanjiDrillFilter", "0" ) )];
	
		GroupFile.Fave[] aFaves = Main().GetGroupKanjiArray( nGroupNo, flt, GroupFile.ContentFilter.values()[m_GuessWhat] );

		ArrayList<RenderedFave> KanjiText = new ArrayList<RenderedFave>( aFaves.length );
		
		for( GroupFile.Fave f: aFaves )
		{
			RenderedFave rf;
			
			if( f.Tango() )
			{
				String sText = RenderTangoJText( f.Hash );
				rf = new RenderedFave( f, sText, RenderTangoEx( f.Hash, m_GuessWhat==0 ) );
				if( sText==null )
				{
					File gf = new File( Main().getDir( "Data", Context.MODE_PRIVATE ), "Groups.ksg" );
					String sFile = "(no file)";
					
					if( gf.exists() )
					{
						byte[] bf = Util.ReadBinaryFile( gf );
						sFile = bf==null?"(read error)":Util.ToHex( bf );
					}
					
					String sMessage = String.format( "GroupNo=%d\nHash=%d\nGroup file\n%s", nGroupNo, f.Hash, sFile );
					App().SendDebugReport( "BadTangoFaveInDrill", sMessage );
				}
			} else
				rf = new RenderedFave( f, DB.StringByNomer( f.Nomer ), RenderKanji( f, m_GuessWhat ) );
			
			if( rf.GotText() )
				KanjiText.add( rf );
		}
		
		if( KanjiText.size()<4 )
			return false;
		
		SetupKanjiDrill( KanjiText, m_GuessWhat, bReverse, v );
		
		return true;
	}
	
	/**
	 * Shuffles the entries; RightGuesses[k] is the answer text of shuffled entry k.
	 */
	private void SetupKanjiDrill( ArrayList<RenderedFave> KanjiList, int nWhat, boolean bReverse, View v )
	{
		int sz = KanjiList.size();
		int[] Permutation = Combi.Permute( sz, sz );
		
		final ArrayList<RenderedFave> Shuffled = Combi.PermuteBy( KanjiList, Permutation );
		
		final String[] RightGuesses = new String[sz];
		
		for( int i = 0; i<sz; i++ )
			RightGuesses[i] = Shuffled.get( i ).JR( bReverse ).trim();

		// Decides whether entry j may be a wrong choice for question i: its R text must differ
		// from i's ignoring case, and outside reverse mode its answer must not repeat an earlier
		// entry's answer other than i's. Example: answers "water", "water", "fire": for i=2, j=1
		// is rejected because p=0 matches, so "water" appears once.
		PredicateNN aGuessable =
		  new PredicateNN()
		  {
			@Override
			public boolean Call( int i, int j )
			{
				if( !m_bReverse ) for( int p = 0; p<j; p++ )
				{
					if( p==i )
						continue;
					if( RightGuesses[p].compareToIgnoreCase( RightGuesses[j] )==0 )
						return false;
				}
				
				return Shuffled.get( i ).RText().compareToIgnoreCase( Shuffled.get( j ).RText() )!=0;
			}
		};
		
		m_Guesses = new Guessable[sz];
		
		for( int i = 0; i<sz; i++ )
		{
			Guessable g = new Guessable();
			
			g.TheChar = Shuffled.get( i ).JR( !bReverse );
			g.TheFave = Shuffled.get( i ).Fave();
			
			// Questions with fewer than three candidates get fewer choices; GuessCount records
			// this and NextFrame hides the spare buttons.
			ArrayList<Integer> aGuesses = Combi.RangeExcept( sz, i, aGuessable );
			if( aGuesses.size()>3 ) aGuesses = Util.Box( Combi.Permute( aGuesses, 3 ) );
			
			aGuesses.add( i );
			g.GuessCount = aGuesses.size();
			
			int[] PermuteFour = Combi.Permute( g.GuessCount, g.GuessCount );
			int[] ReGuess = Combi.Inverse( PermuteFour );

			// The correct entry was appended last, so the inverse permutation gives its shuffled
			// slot.
			g.Correct = ReGuess[g.GuessCount-1];
			aGuesses = Combi.PermuteBy( aGuesses, PermuteFour );
			
			for( int n = 0; n<g.GuessCount; n++ )
				g.Guesses[n] = RightGuesses[aGuesses.get( n )];

			m_Guesses[i] = g;
		}
		
		// The drill screen appears only now, after the caller's four-entry check has passed.
		setContentView( v );
		SetupOrientation();
		
		m_Prog.setMax( sz-1 );
		m_Pos = 0;
		NextFrame();
	}
	
	/**
	 * Does nothing unless the current content has a Buttons view. Otherwise the two panels and the
	 * button row get opposite helper calls, and the prompt is centered along whichever axis suits
	 * the orientation.
	 */
	@Override
	public void SetupOrientation( boolean bHorz )
	{
		if( findViewById( R.id.Buttons )!=null )
		{
			LLOriHV( R.id.TopLL, bHorz );
			LLOriHV( R.id.MidPanel, bHorz );
			LLOriVH( R.id.Buttons, bHorz );
			View v = findViewById( R.id.Guess );
			if( v!=null )
				((LinearLayout.LayoutParams)v.getLayoutParams()).gravity = bHorz?Gravity.CENTER_VERTICAL:Gravity.CENTER_HORIZONTAL;
		}
	}
	
	/**
	 * Kana types go straight to the drill; GROUPS goes to the what-to-guess screen with -1, so a
	 * group list follows.
	 */
	private class OnTypeButton implements View.OnClickListener
	{
		public OnTypeButton( Type t )
		{
			m_t = t;
		}

		@Override
		public void onClick( View v )
		{
			m_bReverse = ((CheckBox)findViewById( R.id.Reverse )).isChecked();
			if( m_t==Type.HIRAGANA||m_t==Type.KATAKANA )
			{
				Feature( Feat.KANADRILL );
				setContentView( LoadDrillLayout( m_t, m_bReverse ) );
				SetupKanaDrill( m_t, GetPrefs() );
			}
			else
			{
				Feature( Feat.KANJIDRILL );
				SetupWhatChoice( -1 );
			}
		}
		
		private Type m_t;
	}
	
	/**
	 * With no group it inflates the drill screen up front and shows the group list, where the
	 * tapped position becomes the group. With a group it reads the Reverse checkbox, which is
	 * visible only then, and starts directly.
	 */
	private class OnWhatClick implements View.OnClickListener
	{
		public OnWhatClick( int what, int nGroup )
		{
			m_What = what;
			m_nGroup = nGroup;
		}
		
		@Override
		public void onClick( View v )
		{
			m_GuessWhat = m_What;
			
			if( m_nGroup==-1 )
			{
				Type t = Type.GROUPS;
				View v2 = LoadDrillLayout( t, m_bReverse );
				DisplayGroupList( new KanjiSetupOnClick( t, v2 ) );
			} else
			{
				m_bReverse = ((CheckBox)findViewById( R.id.Reverse )).isChecked();
				if( !SetupKanjiDrill( m_nGroup, Type.GROUPS, m_bReverse, LoadDrillLayout( Type.GROUPS, m_bReverse ) ) )
				{
					new AlertDialog.Builder( getContext() )
					  .setMessage( R.string.IDS_NOFOURKANJIINGROUP )
					  .setCancelable( true )
					  .setIcon( android.R.drawable.ic_dialog_alert )
					  .setNeutralButton( "OK", null )
					  .create().show();
				}
			}
		}
		
		private int m_What;
		private int m_nGroup;
	}
	
	/**
	 * Uses the list position as the group number and reuses the inflated view. On failure the
	 * alert appears and the list stays.
	 */
	private class KanjiSetupOnClick implements AdapterView.OnItemClickListener
	{
		public KanjiSetupOnClick( Type t, View v )
		{
			m_Type = t;
			m_ll = v;
		}
		
		@Override
		public void onItemClick( AdapterView<?> adapter, View view,
				int position, long id )
		{
			if( !SetupKanjiDrill( position, m_Type, m_bReverse, m_ll ) )
				new AlertDialog.Builder( getContext() )
				  .setMessage( R.string.IDS_NOFOURKANJIINGROUP )
				  .setCancelable( true )
				  .setIcon( android.R.drawable.ic_dialog_alert )
				  .setNeutralButton( "OK", null )
				  .create().show();
		}
		
		private Type m_Type;
		private View m_ll;
	}
	
	private class NewGroupDlg extends PromptDlg
	{
		public NewGroupDlg( Context ctx )
		{
			super( ctx );
			setTitle( R.string.IDS_GROUPNEW );
			TextView tv = (TextView)findViewById( R.id.TheMessage );
			tv.setText( R.string.IDSC_GROUPNEWNAME );
		}
		
		/**
		 * Counts the missed questions, then fills an exactly sized array with their faves for the
		 * new group.
		 */
		@Override
		protected void OnDone( String sName )
		{
			int c = 0;
			for( Guessable g: m_Guesses )
				if( !g.IsCorrect() )
					c++;
			
			GroupFile.Fave[] Marked = new GroupFile.Fave[c];
			
			c = 0;		
			for( Guessable g: m_Guesses )
				if( !g.IsCorrect() )
					Marked[c++] = g.TheFave;
			
			Main().CreateGroup( sName, Marked, GroupFile.Fave.Origin.Drill );
			Toast.makeText( getContext(), R.string.IDS_GROUPCREATED, Toast.LENGTH_LONG ).show();
		}
	}
	
	/**
	 * Each row shows the prompt and its correct answer; the Japanese font goes to whichever field
	 * holds Japanese text in the current mode.
	 */
	class WrongsAdapter extends ArrayAdapter<Guessable>
	{
		public WrongsAdapter( Context ctx, Guessable[] g )
		{
			super( ctx, R.layout.kanjiitem, R.id.TheKanji, g );
		}
		
		@Override
		public View getView( int pos, View cv, ViewGroup vg )
		{
			if( cv==null )
				cv = getLayoutInflater().inflate( R.layout.kanjiitem, vg, false );
			
			Guessable g = getItem( pos );
			TextView tv;
			
			tv = (TextView)cv.findViewById( R.id.TheKanji );
			tv.setText( g.TheChar );
			tv = (TextView)cv.findViewById( R.id.TheNick );
			tv.setText( g.GetCorrectGuess() );
			Util.SetJFont( cv, m_bReverse?R.id.TheNick:R.id.TheKanji );
			
			return cv;
		} 
	};
};
