package ru.welverix;

import ru.welverix.util.Callback;

// Asks for a new nickname of a compound in a group; the callback gets it
public class FaveRename extends PromptDlg
{
	private Callback<String> m_OnDone;

	public FaveRename(Main m, String name, Callback<String> OnDone)
	{
		super(m);
		m_OnDone = OnDone;
		setTitle(R.string.IDSM_RENAME);
		m_Edit.setText(name);
	}

	@Override
	protected void OnDone(String arg)
	{
		m_OnDone.Call(arg);
	}
}
