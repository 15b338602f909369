/*
 * Lists the installed system fonts that have a glyph for one kanji, each row showing the kanji in
 * that font with the font file's name. The font scan runs once, in the constructor, and fills
 * m_Fonts. The dialog is its own ListView adapter and serves rows from that fixed list. The names
 * of fonts that lack a common probe character are cached in preferences, so later scans skip those
 * fonts.
 */
package ru.welverix;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.SystemFonts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.welverix.util.Util;

/**
 * The adapter's data never changes after the constructor, so observer registration is a no-op.
 */
public class InFontsDlg extends Dialog
	implements ListAdapter
{
	private class FontItem {
		public Typeface TheFont;
		public String Name;
	}

	private String m_TheChar;
	private ArrayList<FontItem> m_Fonts = new ArrayList<FontItem>();

	public InFontsDlg(Context context, int Nomer) {
		super(context);

		ListView v = new ListView(getContext());
		v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(v);
		setTitle(R.string.IDSC_INFONTSTITLE);

		// This character is the one tested in every font and drawn in every row.
		m_TheChar = DB.StringByNomer(Nomer);

		//Fonts without a common kanji are cached in prefs and skipped
		SharedPreferences pref = Util.Prefs(this);
		Set<String> NoKanjiFonts = pref.getStringSet("NoKanjiFonts", null);
		// A missing pref marks a first run: every font is glyph-tested, and the no-kanji set is
		// built during this scan and saved afterwards.
		final boolean Cached = (NoKanjiFonts != null);
		if(!Cached)
			NoKanjiFonts = new HashSet<String>();

		Paint p = new Paint();
		for(Font f : SystemFonts.getAvailableFonts()) {
			String Name = f.getFile().getName();
			FontFamily ff = (new FontFamily.Builder(f)).build();
			Typeface TF = (new Typeface.CustomFallbackBuilder(ff)).build();
			// A builder result equal to the default typeface is skipped, since it would not show
			// this font.
			if(TF == Typeface.DEFAULT)
				continue;
			p.setTypeface(TF);
			// Fonts cached as lacking the probe character are skipped without a glyph test; on a
			// first run the set is still empty here, so nothing is skipped.
			if(!NoKanjiFonts.contains(Name))
				if(p.hasGlyph(m_TheChar)) {
					FontItem fi = new FontItem();
					fi.Name = Name;
					fi.TheFont = TF;
					m_Fonts.add(fi);
				}
			// Only the first run adds to the set, so the cache is never refreshed once written.
			if(!Cached && !p.hasGlyph(new String(Character.toChars(0x4eba))))
				NoKanjiFonts.add(Name);
		}

		if(!Cached)
			pref.edit().putStringSet("NoKanjiFonts", NoKanjiFonts).apply();

		v.setAdapter(this);
	}

	@Override public boolean areAllItemsEnabled() {
		return true;
	}

	@Override public int getCount() {
		return m_Fonts.size();
	}

	@Override public Object getItem(int position) {
		return m_Fonts.get(position);
	}

	@Override public long getItemId(int position) {
		// Positions double as ids; this is stable because m_Fonts is never changed after
		// construction.
		return position;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		FontItem fi = m_Fonts.get(position);
		if(convertView == null) {
			LayoutInflater Inflater = getLayoutInflater();
			// The kanji text is the same for every row, so it is set only on inflate; name and
			// typeface are reset every time because a recycled view still holds the previous row's
			// values.
			convertView = Inflater.inflate(R.layout.kanjiitem, parent, false);
			((TextView)convertView.findViewById(R.id.TheKanji)).setText(m_TheChar);
		}
		((TextView)convertView.findViewById(R.id.TheNick)).setText(fi.Name);
		((TextView)convertView.findViewById(R.id.TheKanji)).setTypeface(fi.TheFont);
		return convertView;
	}

	@Override public int getItemViewType(int position) {
		return 0;
	}

	@Override public int getViewTypeCount() {
		return 1;
	}

	@Override public boolean hasStableIds() {
		return true;
	}

	@Override public boolean isEmpty() {
		// Always reports non-empty, even when no font passed the glyph test.
		return false;
	}

	@Override public boolean isEnabled(int position) {
		return true;
	}

	@Override public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
