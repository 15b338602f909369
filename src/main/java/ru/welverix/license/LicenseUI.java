/*
 * A pick-up dialog built in code. The key button starts PickupService with the trimmed key and
 * closes the dialog. The file button closes the dialog, then calls Main.PickupLicenseFromCard.
 * s_Live tracks the dialog on screen, so GoAway can close it from elsewhere.
 */
package ru.welverix.license;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.welverix.Main;
import ru.welverix.PickupService;
import ru.welverix.R;

// The pick-up dialog: a licence by key (PickupService) or from a file.
public class LicenseUI extends Dialog
{
	private static LicenseUI s_Live = null; // Shown now

	public LicenseUI(final Main main, int id)
	{
		super(main);
		setTitle(R.string.IDSL_PICKUPTITLE);

		// The padding is 12 density units in pixels; at density 2 that is 24.
		int pad = (int)(12 * main.getResources().getDisplayMetrics().density);
		LinearLayout ll = new LinearLayout(main);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(pad, pad, pad, pad);

		TextView msg = new TextView(main);
		msg.setText(R.string.IDSL_PICKUPMSG);
		ll.addView(msg);

		final EditText key = new EditText(main);
		key.setHint(R.string.IDSL_KEYHINT);
		key.setSingleLine();
		ll.addView(key);

		Button byKey = new Button(main);
		byKey.setText(R.string.IDSL_PICKUPBYKEY);
		byKey.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				String k = key.getText().toString().trim();
				// An empty or all-blank key is ignored, and the dialog stays open.
				if(k.length() == 0)
					return;
				main.startService(new Intent(main, PickupService.class).putExtra("Key", k));
				dismiss();
			}
		});
		ll.addView(byKey);

		Button byFile = new Button(main);
		byFile.setText(R.string.IDSL_PICKUPFILE);
		byFile.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				dismiss();
				main.PickupLicenseFromCard();
			}
		});
		ll.addView(byFile);

		setContentView(ll);
	}

	@Override protected void onStart()
	{
		super.onStart();
		s_Live = this;
	}

	@Override protected void onStop()
	{
		// The field is cleared only if it still points to this dialog, so an older dialog stopping
		// late does not forget a newer one.
		if(s_Live == this)
			s_Live = null;
		super.onStop();
	}

	public static void GoAway()
	{
		if(s_Live != null)
			s_Live.dismiss();
	}
}
