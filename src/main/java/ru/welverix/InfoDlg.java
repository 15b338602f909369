/*
 * Shows a kanji's details: stroke count, one or two radicals, and buttons for dictionary codes,
 * encodings and font samples. The constructor loads DB.MiscInfo once into m_Info. The inner
 * dialogs are non-static, so they read m_Info and m_Nomer from the instance that opened them. The
 * fonts button is only wired on API 29 and up.
 */
package ru.welverix;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.welverix.util.Util;

public class InfoDlg extends Dialog {
	/**
	 * Indexed by the 3-bit dictionary type in DictCodesDlg; type 7 has no name and is skipped
	 * there.
	 */
	private static final String[] DictNames = {
		"Nelson", "New Nelson", "S&H", "Halpern", "Gakken", "Heisig", "Henshall" };

	private int m_Nomer;
	private DB.MiscInfo m_Info;

	private boolean m_xhdpi = (Util.Density() >= ((float)DisplayMetrics.DENSITY_XHIGH / (float)DisplayMetrics.DENSITY_DEFAULT));

	/**
	 * The stroke label is the radical number, a dot, then the kanji's strokes minus the radical's:
	 * radical 9 with 2 strokes in a 7-stroke kanji gives "9.5".
	 */
	private void RenderRad(DB.BushuInfo BI, int idText, int idName, int idStroke) {
		((TextView)findViewById(idName)).setText(String.format("%d (\"%s\")", BI.n, BI.Name));
		((TextView)findViewById(idStroke)).setText(String.format("%d.%d", BI.n, m_Info.nStrokes-BI.nStrokes));
		((TextView)findViewById(idText)).setText(new String(Character.toChars(BI.Uni)));
		Util.SetupTextViewForRadical(((TextView)findViewById(idText)), BI.Uni);
	}

	abstract class CodesBase extends Dialog {
		protected ArrayAdapter<String> m_Adapter;

		public CodesBase(Context context) {
			super(context);
			setContentView(R.layout.infocodes);
		}

		protected void SetCodes(String[] Codes) {
			// ArrayAdapter keeps the array it is given, so an in-place change to Codes plus
			// notifyDataSetChanged updates the list.
			m_Adapter = new ArrayAdapter<String>(getContext(), R.layout.codeitem, R.id.TheText, Codes);
			((ListView)findViewById(R.id.TheList)).setAdapter(m_Adapter);
		}
	}

	class DictCodesDlg extends CodesBase {
		public DictCodesDlg(Context context) {
			super(context);
			setTitle(R.string.IDSC_DICTCODES);
			// Dictionary codes have a single base, so the hex/decimal selector is hidden.
			findViewById(R.id.CodeBase).setVisibility(View.GONE);
			int codesCount = m_Info.DictCodes.length;
			ArrayList<String> codes = new ArrayList<String>();
			for(int i = 0; i < codesCount; ++i) {
				short dictCode = m_Info.DictCodes[i];
				// The top 3 bits of each short are the dictionary type and the low 13 bits the
				// value; for example 0x2005 gives type 1 and "New Nelson:    5".
				int dictType = (dictCode>>13) & 0x7;
				if (dictType < 7) {
					String code;
					if (dictType == 2) {
						// Type 2 takes two shorts, so this read moves i past the extra one. Bits
						// 8-12 of the first short give a letter from 'a' and bits 0-7 a number.
						// The second short's bits 6-9 and 0-5 give the leading number and the one
						// after the dot, and bit 10 adds "-2".
						short reserveCode = m_Info.DictCodes[++i];
						String xm = "";
						if ((reserveCode & (1 << 10)) != 0) {
							xm = "-2";
						}
						code = String.format("%s:    %d%c%d.%d%s",
							DictNames[dictType], (reserveCode>>6)&0xf, (char)(((dictCode>>8)&0x1f)+'a'), dictCode&0xff, reserveCode&0x3f, xm);
					} else {
						code = String.format("%s:    %d", DictNames[dictType], dictCode&0x1fff);
					}
					codes.add(code);
				}
			}
			SetCodes(codes.toArray(new String[0]));
		}
	}

	class CodesDlg extends CodesBase {
		private void UpdateCodes(String[] Codes, boolean hex) {
			// Nomer 6355 and below get six rows (JIS, kuten, Shift-JIS, EUC, Unicode, UTF-8);
			// higher ones only get Unicode and UTF-8, matching the array size chosen in the
			// constructor.
			if(m_Nomer <= 6355) {
				// For example JIS_c1=3, JIS_c2=0, JIS_n=1 gives hex "3021", decimal "48-33" and
				// kuten "1601".
				Codes[0] = hex ?
					String.format("JIS:    %X%X%X%X", m_Info.JIS_c1, m_Info.JIS_c2, 2+m_Info.JIS_n/16, m_Info.JIS_n%16) :
					String.format("JIS:    %d-%d", m_Info.JIS_c1*16+m_Info.JIS_c2, 32+m_Info.JIS_n);
				Codes[1] = String.format("JIS (Kuten):    %02d%02d", m_Info.JIS_c1*16+m_Info.JIS_c2-32, m_Info.JIS_n);
				Codes[2] = hex ? String.format("Shift-JIS:    %02X%02X", m_Info.SJIS_c1, m_Info.SJIS_c2) :
					String.format("Shift-JIS:    %d-%d", m_Info.SJIS_c1, m_Info.SJIS_c2);
				Codes[3] = String.format(hex ? "EUC:    %02X%02X" : "EUC:    %d-%d", m_Info.EUC_c1, m_Info.EUC_c2);

				Codes[4] = String.format(hex ? "Unicode:    %X" : "Unicode:    %d", DB.UniFromNomerEx(m_Nomer));
				byte[] UBytes = DB.StringByNomer(m_Nomer).getBytes(Util.s_UTF8);
				// This branch formats exactly the first three UTF-8 bytes; the other branch prints
				// however many bytes there are.
				Codes[5] = String.format("UTF-8:    %02X %02X %02X", UBytes[0]&0xff, UBytes[1]&0xff, UBytes[2]&0xff);
			} else {
				Codes[0] = String.format(hex ? "Unicode:    %X" : "Unicode:    %d", DB.UniFromNomerEx(m_Nomer));
				byte[] UBytes = DB.StringByNomer(m_Nomer).getBytes(Util.s_UTF8);
				String sUTF8 = "";
				for(int i = 0; i < UBytes.length; ++i)
					sUTF8 += (i > 0 ? " " : "") + String.format("%02X", UBytes[i]&0xff);
				Codes[1] = String.format("UTF-8:    %s", sUTF8);
			}
		}

		private String[] m_Codes;

		public CodesDlg(Context context) {
			super(context);
			setTitle(R.string.IDSC_CODES);

			m_Codes = new String[m_Nomer <= 6355 ? 6 : 2];
			// The list starts in hex; the radio group then rewrites the same array for the chosen
			// base.
			UpdateCodes(m_Codes, true);
			SetCodes(m_Codes);

			((RadioGroup)findViewById(R.id.CodeBase)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
					UpdateCodes(m_Codes, (checkedId == R.id.Hex));
					m_Adapter.notifyDataSetChanged();
				}
			});
		}
	}

	public InfoDlg(Context context, int Nomer) {
		super(context);
		m_Nomer = Nomer;
		m_Info = new DB.MiscInfo();
		DB.GetMiscKanjiInfo(m_Nomer, m_Info);

		setTitle(R.string.IDS_INFOTITLE);
		setContentView(R.layout.kanjiinfo);
		((TextView)findViewById(R.id.TheKanji)).setText(DB.StringByNomer(m_Nomer));
		Util.SetJFont(this, R.id.TheKanji);

		int nStr = m_Info.nStrokes;
		String SStr;
		if (App.GetLanguage() == 1) {
			// English plural: 1, 21, 31 take "stroke", but 11 takes "strokes".
			boolean IsAnyOne = (nStr%10 == 1) && (nStr != 11);
			SStr = String.format("%d stroke%s", nStr, IsAnyOne ? "" : "s");
		} else {
			// The other language has three forms: 12 uses the plural string because 10-20 always
			// do; 3 and 22 use IDS_STRGEN because they end in 2-4; the rest use the plural.
			boolean isPlural = (nStr >= 10) && (nStr <= 20);
			int sm = nStr%10;
			boolean sing = (sm >= 2) && (sm <= 4);
			SStr = String.format("%d %s", nStr,
				context.getString(!isPlural && sing ? R.string.IDS_STRGEN : R.string.IDS_STRPL));
		}
		((TextView)findViewById(R.id.Strokes)).setText(SStr);

		RenderRad(m_Info.Bushu1, R.id.RadText1, R.id.RadName1, R.id.RadStroke1);
		// A second radical is optional; its panel is only made visible when one exists.
		if(m_Info.Bushu2 != null) {
			findViewById(R.id.RadPanel2).setVisibility(View.VISIBLE);
			RenderRad(m_Info.Bushu2, R.id.RadText2, R.id.RadName2, R.id.RadStroke2);
		}

		if (m_Info.DictCodes != null) {
			findViewById(R.id.DictCodes).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					new DictCodesDlg(getContext()).show();
				}
			});
		} else {
			// Without dictionary codes the button is disabled, not hidden.
			findViewById(R.id.DictCodes).setEnabled(false);
		}

		findViewById(R.id.Codes).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new CodesDlg(getContext()).show();
			}});

		View InFonts = findViewById(R.id.InFonts);
		//The fonts dialog needs API 29+
		if (Util.SDKLevel() >= 29) {
			InFonts.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					new InFontsDlg(getContext(), m_Nomer).show();
				}});
		} else {
			InFonts.setVisibility(View.GONE);
		}
	}
}
