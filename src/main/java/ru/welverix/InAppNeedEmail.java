/*
 * Asks for the buyer's e-mail before starting an in-app purchase. Pressing the editor action or
 * the Go button runs the same check. A trimmed, valid address is handed to the native side. The
 * payload built next is saved in preferences, and only then is the purchase requested.
 */
package ru.welverix;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.welverix.license.InApp;
import ru.welverix.util.Util;

public class InAppNeedEmail extends Activity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.needemail);

		TextView EmailEdit = (TextView)findViewById(R.id.Email);
		EmailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		EmailEdit.requestFocus();
		EmailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
				// Returning false lets the keyboard's own action handling carry on after the
				// check.
				GoWithEmail();
				return false;
			}
		});

		Button GoBtn = (Button)findViewById(R.id.Go);
		GoBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				GoWithEmail();
			}
		});
	}

	private void GoWithEmail() {
		//In case people enter it with spaces around
		String Email = ((TextView)findViewById(R.id.Email)).getText().toString().trim();
		// An empty or invalid address shows a cancelable alert and stops here, so nothing is
		// stored and no purchase starts.
		if(Email.length() == 0 || !Util.ValidateEmail(Email)) {
			new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.IDS_NEEDVALIDEMAIL).create().show();
			return;
		}
		// The e-mail goes to E before PL builds the payload; the payload is written to prefs
		// before RequestPurchase runs.
		E(Email);
		Util.Prefs(this).edit().putString("IAPAltPayload", PL()).apply();
		// A missing "Semester" extra means false.
		InApp.RequestPurchase((App)getApplication(), this, getIntent().getBooleanExtra("Semester", false));
	}
	
	//Native: stores the e-mail
	public static native void E(String Email);
	//Native: builds the alternative purchase payload
	public static native String PL();
}
