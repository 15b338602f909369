package ru.welverix;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import ru.welverix.stubs.MakerServer;

// Starts the program in its host with the maker server's stand-in: Robolectric builds Main with App through create/start/resume,
// writes a screenshot of the main window to target/main.png and prints what the screen shows.
// Not a test: the README's start command runs it (surefire leaves it out otherwise).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	@Test
	public void Start() throws Exception
	{
		// The maker server's stand-in, on loopback; the app reaches it through its setting
		MakerServer server = new MakerServer();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ServerURL", server.URL()).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Thread.sleep(1000); // the trial request goes to the stand-in on its own thread
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		View decor = main.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bm));
		try(FileOutputStream out = new FileOutputStream("target/main.png"))
		{
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/main.png (" + bm.getWidth() + "x" + bm.getHeight() + ")");

		TabWidget tabs = main.findViewById(android.R.id.tabs);
		for(int i = 0; tabs != null && i < tabs.getChildCount(); ++i)
		{
			View tab = tabs.getChildAt(i);
			TextView title = tab.findViewById(android.R.id.title);
			System.out.println("Tab " + i + ": " + (title != null ? title.getText() : "?") + (tab.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
		for(Dialog d: ShadowDialog.getShownDialogs())
		{
			if(!d.isShowing())
				continue;
			TextView msg = d.findViewById(android.R.id.message);
			System.out.println("Dialog: " + (msg != null ? msg.getText() : d.getClass().getSimpleName()));
		}

	}
}
