/*
 * Passes every finished edit of a text field on to the host, tagged with the id given at
 * construction, so one host can serve several fields.
 */
package ru.welverix.util;

import android.text.Editable;
import android.text.TextWatcher;

// Tells the host which field (reading or meaning) changed
public class ReadMeanWatcher implements TextWatcher
{
	public interface ReadMeanHost
	{
		void OnReadMeanChange(int id);
	}

	private int m_ID;
	private ReadMeanHost m_Host;

	public ReadMeanWatcher(int id, ReadMeanHost host)
	{
		m_ID = id;
		m_Host = host;
	}

	/**
	 * Also fires for changes made by setText.
	 */
	@Override public void afterTextChanged(Editable s)
	{
		m_Host.OnReadMeanChange(m_ID);
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	@Override public void onTextChanged(CharSequence s, int start, int before, int count){}
}
