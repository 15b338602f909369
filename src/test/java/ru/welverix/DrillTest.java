/*
 * Drives the main screen's kana and kanji drills, flash cards and standard-list import through
 * their dialogs, then checks scores, marks and new groups. Start opens Main on a tab. Menu opens a
 * dialog and stores it in d, and V, T, Click and Pick all read from that dialog. Run answers a
 * whole drill: the first nWrong items get a wrong choice and the rest get the right one. Result
 * then checks the score text, its colour and how many rows the wrong-answer list has.
 */
package ru.welverix;

import static org.junit.Assert.*;
import static ru.welverix.TestUtil.*;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BiPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.welverix.GroupFile.Filter;

@RunWith(RobolectricTestRunner.class)
public class DrillTest
{
	/**
	 * Kept after Start so the kanji test can push a configuration change through the same
	 * controller.
	 */
	ActivityController<Main> ac;
	Main m;
	/**
	 * The dialog the helpers act on; it is only replaced by Menu or by an explicit reassignment,
	 * so a newly opened prompt must be fetched again.
	 */
	Dialog d;

	void Start(int tab)
	{
		m = (ac = StartMain()).get();
		Tab(tab);
	}

	void Tab(int tab)
	{
		m.getTabHost().setCurrentTab(tab);
		Idle();
	}

	void Menu(int id)
	{
		Sh(m).clickMenuItem(id);
		Idle();
		// Taken after Idle, so it is the dialog the menu item opened.
		d = ShadowDialog.getLatestDialog();
	}

	View V(int id)
	{
		return d.findViewById(id);
	}

	String T(int id)
	{
		return ((TextView)V(id)).getText().toString();
	}

	void Click(int id)
	{
		V(id).performClick();
		Idle();
	}

	// Picks the dialog's list item with that text
	void Pick(String s)
	{
		// The item list is the first child of the dialog's content view; the loop has no end
		// check, so the text must be in the adapter.
		ListView lv = (ListView)((ViewGroup)V(android.R.id.content)).getChildAt(0);
		int i = 0;
		while(!lv.getAdapter().getItem(i).equals(s))
			i++;
		lv.performItemClick(null, i, i);
		Idle();
	}

	// Imports a standard list and selects its group in the groups tab
	int Import(String name)
	{
		Menu(R.id.Import);
		Pick(name);
		// An imported list is appended as the last group, so its index is the name count minus
		// one.
		int g = m.GetGroupNames(false).length - 1;
		assertEquals(name, m.GetGroupNames(false)[g]);
		((Spinner)m.findViewById(R.id.Group)).setSelection(g);
		Idle();
		return g;
	}

	GroupFile.Fave[] Faves(int g, Filter f)
	{
		return m.GetGroupKanjiArray(g, f, GroupFile.ContentFilter.Nick);
	}

	/**
	 * Answers every item, the first nWrong by another text, the others by the hinted one, which ok
	 * accepts for the prompt; the choices are distinct when distinct.
	 */
	void Run(int nWrong, boolean distinct, BiPredicate<String, String> ok)
	{
		// The count reads as "1/10" at the start, so the part after the slash is the number of
		// items to answer.
		int n = Integer.parseInt(T(R.id.TheCount).split("/")[1]);
		for(int i = 0; i < n; i++)
		{
			// Pressing Hint gives the right choice the text colour 0xFFFFFF00, which is how a
			// learns the answer without knowing the drill's data.
			V(R.id.Hint).performClick();
			RadioGroup rg = (RadioGroup)V(R.id.Radios);
			HashSet<String> seen = new HashSet<String>();
			String a = null;
			for(int r = 0; r < 4; r++)
			{
				RadioButton rb = (RadioButton)rg.getChildAt(r);
				if(rb.getVisibility() == View.VISIBLE && rb.getCurrentTextColor() == 0xFFFFFF00)
					a = rb.getText().toString();
				// Each visible choice must add a new text to seen unless distinct is false; hidden
				// buttons are skipped.
				assertTrue(rb.getVisibility() != View.VISIBLE || seen.add(rb.getText().toString()) || !distinct);
			}
			// The prompt sits in Guess for a forward drill and in GuessRev for a reverse one; only
			// one of them is visible.
			String p = T(V(R.id.Guess).getVisibility() == View.VISIBLE ? R.id.Guess : R.id.GuessRev);
			assertTrue(p + " " + a, ok.test(p, a));
			// A right answer by another choice of the same text when there is one
			RadioButton pick = null;
			for(int r = 0; r < 4; r++)
			{
				RadioButton rb = (RadioButton)rg.getChildAt(r);
				// For the first nWrong items this matches visible buttons whose text differs from
				// a, and the last such button wins. After that it matches text equal to a, and a
				// later button of that text without the hint colour replaces the hinted one.
				if(rb.getVisibility() == View.VISIBLE && rb.getText().toString().equals(a) != i < nWrong && (pick == null || rb.getCurrentTextColor() != 0xFFFFFF00))
					pick = rb;
			}
			pick.performClick();
		}
	}

	void Result(String pc, int color, int wrongs)
	{
		assertEquals(pc, T(R.id.Result));
		assertEquals(color, ((TextView)V(R.id.Result)).getCurrentTextColor());
		ListAdapter la = ((ListView)V(R.id.TheList)).getAdapter();
		// With no wrong answers the list may have no adapter, which counts as zero rows.
		assertEquals(wrongs, la == null ? 0 : la.getCount());
	}

	// A kana drill with these settings; the count shown first
	void Kana(String size, boolean comp, boolean rev, int type, String n)
	{
		// The size and compound settings are read when the drill opens, so they are committed
		// before the Drill menu.
		PreferenceManager.getDefaultSharedPreferences(m).edit().putString("KanaDrillSize", size).putBoolean("CompoundKana", comp).commit();
		Menu(R.id.Drill);
		((CheckBox)V(R.id.Reverse)).setChecked(rev);
		Click(type);
		assertEquals(n, T(R.id.TheCount));
	}

	static boolean Kana(String[] t, String kana, String rd)
	{
		int k = Arrays.asList(t).indexOf(kana);
		// The drill shows readings in upper case, so the table's reading is upper-cased before the
		// compare; a kana missing from the table fails.
		return k >= 0 && Kana.Reading[k].toUpperCase().equals(rd);
	}

	// A kanji's drilled text (0 nick, 1 kun, 2 on)
	static String K(String k, int what)
	{
		// Only the first code point of k is looked up, so k must start with the kanji itself.
		return DB.GetKanjiForDrill(DB.NomerFromUniEx(k.codePointAt(0)), what);
	}

	@Test
	public void KanaDrills()
	{
		Start(0);
		// Ten items with three wrong give 7/10, shown as "70%" in 0xFFFFFF00; the kana result
		// keeps its Buttons panel gone.
		Kana("10", false, false, R.id.Hiragana, "1/10");
		Run(3, true, (p, a) -> Kana(Kana.Hiragana, p, a));
		Result("70%", 0xFFFFFF00, 3);
		assertEquals(View.GONE, V(R.id.Buttons).getVisibility());

		// With compound kana the 200 size gives 102 items; reverse swaps prompt and answer in the
		// check.
		Kana("200", true, true, R.id.Katakana, "1/102");
		Run(0, true, (p, a) -> Kana(Kana.Katakana, a, p));
		Result("100%", 0xFF00FF00, 0);
		assertEquals(View.INVISIBLE, V(R.id.TheList).getVisibility());

		Kana("200", false, true, R.id.Hiragana, "1/69");
		// 55 right of 69 is 79.7%, shown as "79%", so the percentage is cut down, not rounded, and
		// still takes the 0xFFFFFF00 colour.
		Run(14, true, (p, a) -> Kana(Kana.Hiragana, a, p));
		Result("79%", 0xFFFFFF00, 14);

		Kana("10", true, false, R.id.Katakana, "1/10");
		Run(7, true, (p, a) -> Kana(Kana.Katakana, p, a));
		Result("30%", 0xFFFF0000, 7);
	}

	@Test
	public void KanjiDrillsMarksAndNewGroup()
	{
		Start(3);
		int g = Import("Numbers");
		Menu(R.id.FlashCards);
		Click(R.id.Card);
		// The card back lists the nick, the kun readings and the on readings on separate lines.
		assertEquals("one\nひと, ひと.つ\nイチ, イツ", T(R.id.CardBack));
		Menu(R.id.Drill);
		Click(R.id.Nick);
		// Turning the screen turns the drill's panels
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout)V(R.id.TopLL)).getOrientation());
		// Only the qualifier change plus configurationChange rebuilds the layout; the open drill
		// dialog is re-read through the same d.
		RuntimeEnvironment.setQualifiers("+land");
		ac.configurationChange(m.getResources().getConfiguration());
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout)V(R.id.TopLL)).getOrientation());
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout)V(R.id.Buttons)).getOrientation());
		// Two wrong of twelve gives 10/12, 83.3%, shown as "83%" in 0xFF00FF00, unlike 79% above.
		Run(2, true, (p, a) -> K(p, 0).equals(a));
		Result("83%", 0xFF00FF00, 2);
		// MarkHard on the result marks exactly the two missed items hard.
		Click(R.id.MarkHard);
		assertEquals(2, Faves(g, Filter.HardOnly).length);
		Click(R.id.NewGroup);
		// NewGroup opens a name prompt, so d must be fetched again before typing in it.
		d = ShadowDialog.getLatestDialog();
		((EditText)V(R.id.PromptEdit)).setText("W");
		Click(R.id.PromptOK);
		assertEquals("W", m.GetGroupNames(false)[g + 1]);
		// The new group holds only the missed items, and they keep their hard mark.
		assertEquals(2, Faves(g + 1, Filter.HardOnly).length);
		assertEquals(2, Faves(g + 1, Filter.All).length);

		((Spinner)m.findViewById(R.id.Group)).setSelection(g);
		Idle();
		Menu(R.id.Drill);
		((CheckBox)V(R.id.Reverse)).setChecked(true);
		Click(R.id.Kun);
		// Reverse shows the kun text as the prompt and the kanji as the choices, so the check runs
		// K on the answer.
		Run(0, true, (p, a) -> K(a, 1).equals(p));
		Result("100%", 0xFF00FF00, 0);

		// From the chooser's group list: the empty group, then on readings forward and reverse
		Tab(0);
		Menu(R.id.Drill);
		Click(R.id.Groups);
		Click(R.id.Nick);
		Pick(m.GetGroupNames(false)[0]);
		assertEquals(m.getString(R.string.IDS_NOFOURKANJIINGROUP), Alert());
		for(int rev = 0; rev < 2; rev++)
		{
			Menu(R.id.Drill);
			((CheckBox)V(R.id.Reverse)).setChecked(rev == 1);
			Click(R.id.Groups);
			Click(R.id.On);
			Pick("Numbers");
			// All twelve answered wrong gives "0%" in 0xFFFF0000, in both directions.
			Run(12, true, rev == 1 ? (p, a) -> K(a, 2).equals(p) : (p, a) -> K(p, 2).equals(a));
			Result("0%", 0xFFFF0000, 12);
		}
	}

	@Test
	public void FlashCardsMarksAndFewItems()
	{
		Start(3);
		Menu(R.id.FlashCards);
		// Group 0 starts empty, so the card shows the empty-group text.
		assertEquals(m.getString(R.string.IDS_EMPTYGROUP), T(R.id.Card));
		int g = Import("Counting days");
		Menu(R.id.FlashCards);
		assertEquals("1/11", T(R.id.TheCount));
		assertEquals("一日", T(R.id.Card));
		assertEquals(View.INVISIBLE, V(R.id.CardBack).getVisibility());
		Click(R.id.Card);
		assertEquals(View.VISIBLE, V(R.id.CardBack).getVisibility());
		assertEquals("one day\nいちにち", T(R.id.CardBack));
		assertFalse(V(R.id.Prev).isEnabled());
		// Each MarkHard moves to the next card, so three marks cover cards 1 to 3 and leave the
		// fourth shown; Prev then returns to 3.
		for(int i = 0; i < 3; i++)
			Click(R.id.MarkHard);
		Click(R.id.Prev);
		assertEquals("3/11", T(R.id.TheCount));
		// Card 3 is already hard, so marking it hard again is disabled.
		assertFalse(V(R.id.MarkHard).isEnabled());
		Click(R.id.Next);
		// MarkEasy also advances, from card 4 to card 5; 11 items minus one easy leaves 10 not
		// easy.
		Click(R.id.MarkEasy);
		assertEquals("5/11", T(R.id.TheCount));
		assertEquals(3, Faves(g, Filter.HardOnly).length);
		assertEquals(10, Faves(g, Filter.NotEasy).length);

		// A hard-only drill of three hard items
		PreferenceManager.getDefaultSharedPreferences(m).edit().putString("KanjiDrillFilter", "1").commit();
		Menu(R.id.Drill);
		Click(R.id.Kun);
		assertEquals(m.getString(R.string.IDS_NOFOURKANJIINGROUP), Alert());

		// Four: both 一日 are choices of each other's reading, and either is right
		Menu(R.id.FlashCards);
		// Three Nexts from card 1 reach card 4, the easy one, which now becomes the fourth hard
		// item.
		Click(R.id.Next);
		Click(R.id.Next);
		Click(R.id.Next);
		Click(R.id.MarkHard);
		Menu(R.id.Drill);
		((CheckBox)V(R.id.Reverse)).setChecked(true);
		Click(R.id.Kun);
		assertEquals("1/4", T(R.id.TheCount));
		Run(0, false, (p, a) -> a.endsWith("日"));
		Result("100%", 0xFF00FF00, 0);
	}

	@Test
	public void ImportStandardLists()
	{
		Start(3);
		String[] names = { "Grade 1 kanji", "Numbers", "Days of the week", "Counting days", "Months", "People" };
		int[] n = { 50, 12, 7, 11, 12, 9 };
		for(int i = 0; i < 6; i++)
			assertEquals(n[i], Faves(Import(names[i]), Filter.All).length);
		// The first-start group plus the six imports.
		assertEquals(7, m.GetGroupNames(false).length);
	}
}
