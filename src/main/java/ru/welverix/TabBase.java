/*
 * Gives each tab a Context over Main and forwards inflaters, preferences and feature counting to
 * it. View lookups go to the tab's own view m_vw, which a subclass must set before it calls
 * findViewById or LLById. There are also helpers for text fields, the soft keyboard, the clipboard
 * and alert dialogs, plus Main.TabController answers that report nothing handled.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.welverix.util.Util;

// Base of the main screen's tabs: a Context over Main, with defaults for what a tab doesn't handle
public abstract class TabBase extends ContextWrapper
{
	private final Main m_Main;
	protected View m_vw = null; // The tab's view

	public TabBase(Main main)
	{
		super(main);
		m_Main = main;
	}

	public Main Main() { return m_Main; }

	public App App() { return m_Main.App(); }

	/**
	 * m_vw has to be set first; while it is null, this call throws.
	 */
	public View findViewById(int id) { return m_vw.findViewById(id); }

	public LinearLayout LLById(int id) { return (LinearLayout)findViewById(id); }

	public LayoutInflater getLayoutInflater() { return m_Main.getLayoutInflater(); }

	public MenuInflater getMenuInflater() { return m_Main.getMenuInflater(); }

	public SharedPreferences GetPrefs() { return Util.Prefs(this); }

	public SharedPreferences.Editor GetPrefsEdit() { return GetPrefs().edit(); }

	public void Feature(Feat feat) { m_Main.Feature(feat); }

	// Null when the field is empty
	public static String GetText(EditText e)
	{
		String s = e.getText().toString();
		// An empty field and a missing value become the same case, null, for callers.
		return s.length() > 0 ? s : null;
	}

	// The text in CP1251, as the engine takes meanings; null when empty
	public static byte[] GetText1251(EditText e)
	{
		String s = GetText(e);
		// Null stays null; other text is encoded as CP1251 bytes.
		return s != null ? s.getBytes(Util.s_CP1251) : null;
	}

	// A clear icon at the field's right end; a tap on it empties the field
	public void EnableEditClear(final EditText e)
	{
		e.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
		e.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent ev)
			{
				// Only a finger lifted over the right padding, where the icon sits, counts. With
				// width 400 and right padding 48, x of 352 or more clears the field. Other touches
				// return false, so the field handles them normally.
				if(ev.getAction() != MotionEvent.ACTION_UP || ev.getX() < e.getWidth() - e.getTotalPaddingRight())
					return false;
				e.setText("");
				return true;
			}
		});
	}

	// Hide the soft keyboard
	public void SIPOff()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from whichever view in Main has focus; with no focused view,
		// nothing is hidden.
		View v = m_Main.getCurrentFocus();
		if(imm != null && v != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public ClipboardManager GetClipboard()
	{
		return (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
	}

	public void Alert(int msg) { Alert(m_Main, msg); }

	public void Alert(String msg) { Alert(m_Main, msg); }

	/**
	 * The resource id is resolved to text through main before the dialog is built.
	 */
	public static void Alert(Main main, int msg) { Alert(main, main.getText(msg)); }

	public static void Alert(Main main, CharSequence msg)
	{
		// The null listener means OK only closes the dialog.
		new AlertDialog.Builder(main).setMessage(msg).setCancelable(true)
			.setIcon(android.R.drawable.ic_dialog_alert).setNeutralButton("OK", null).create().show();
	}

	// Main.TabController defaults
	public boolean OnTryDismiss() { return false; }
	/**
	 * The answers below mean "not handled": no dialog, no shake, nothing to do on activation. Only
	 * NeedMenu defaults to true.
	 */
	public void OnActivate() { }
	public Dialog OnCreateDialog(int id) { return null; }
	public void OnPrepareDialog(int id, Dialog dialog) { }
	public boolean SupportsShake() { return false; }
	public void OnShake() { }
	public void OnPrefsUpdate(SharedPreferences prefs) { }
	public boolean NeedMenu() { return true; }
}
