/*
 * Subclasses supply OnDone; both buttons dismiss the dialog, and only OK calls OnDone with the
 * field's text.
 */
package ru.welverix;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

// A message, a text field and OK/Cancel; OK hands the text to OnDone
public abstract class PromptDlg extends Dialog implements View.OnClickListener
{
	protected EditText m_Edit;

	public PromptDlg(Context ctx)
	{
		super(ctx);
		setContentView(R.layout.prompt);
		// Back or a touch outside closes it without calling OnDone.
		setCancelable(true);
		m_Edit = (EditText)findViewById(R.id.PromptEdit);
		findViewById(R.id.PromptOK).setOnClickListener(this);
		findViewById(R.id.PromptCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		dismiss();
		if(v.getId() == R.id.PromptOK)
			OnDone(m_Edit.getText().toString());
	}

	protected abstract void OnDone(String text);
}
