/*
 * Lists the given names in a cancelable alert over Main. Tapping one builds a File of that name
 * inside the folder and passes it to the callback; cancelling calls nothing.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;

import ru.welverix.util.Callback;

// Lets the user pick one of several files in a folder
public class ChooseDlg
{
	private Main m_Main;
	private File m_Dir;
	private String[] m_Names;
	private Callback<File> m_OnChosen;

	public ChooseDlg(Main m, File dir, String[] names, Callback<File> OnChosen)
	{
		m_Main = m;
		m_Dir = dir;
		m_Names = names;
		m_OnChosen = OnChosen;
	}

	public void show()
	{
		new AlertDialog.Builder(m_Main)
			.setTitle(R.string.IDS_CHOOSEFILE)
			.setCancelable(true)
			.setItems(m_Names, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface d, int i)
				{
					// Row i matches m_Names[i]; only a path is built, and whether the file exists
					// is not checked.
					m_OnChosen.Call(new File(m_Dir, m_Names[i]));
				}
			})
			.create().show();
	}
}
