/*
 * Speaks one text at a time through the shared TextToSpeech engine. Speak first ends the previous
 * utterance by posting its done callback. It then stores the new text and callback, and either
 * creates the engine, whose onInit speaks the stored text, or speaks at once when the engine is
 * ready. Finish clears s_Done before posting, so each callback runs at most once. Stop shuts the
 * engine down and drops the stored text and callback without posting.
 */
package ru.welverix;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.WebView;

import java.util.Locale;

// Japanese text to speech; the page's element stays highlighted while it speaks
public class Speech
{
	private static TextToSpeech s_TTS = null;
	private static boolean s_Ready = false;
	private static String s_Pending = null;
	private static OnTTSDoneBase s_Done = null;

	// Runs on the UI thread when speaking ends; Unhighlight clears the element's highlight
	public static abstract class OnTTSDoneBase implements Runnable
	{
		private final WebView m_View;
		private final String m_Elem;

		/**
		 * The element is highlighted as soon as the callback is built: prefix "w" and id 3 mark
		 * the element "w3" yellow.
		 */
		public OnTTSDoneBase(WebView view, String prefix, int id)
		{
			m_View = view;
			m_Elem = prefix + id;
			Mark("#ff0");
		}

		private void Mark(String color)
		{
			// The script does nothing when no element has that id.
			m_View.loadUrl("javascript:(function(){var e=document.getElementById('" + m_Elem + "');if(e)e.style.backgroundColor='" + color + "';})()");
		}

		/**
		 * An empty colour removes the inline background, so the page's own styling shows again.
		 */
		public void Unhighlight() { Mark(""); }

		void Post() { m_View.post(this); }
	}

	public static void Speak(Main main, String text, OnTTSDoneBase done, WebView view)
	{
		// The old callback has to fire before it is overwritten, or the previous element would
		// stay highlighted.
		Finish();
		s_Pending = text;
		s_Done = done;
		// While the engine exists but onInit has not run yet, only the text is stored, and onInit
		// picks it up.
		if(s_TTS == null)
			s_TTS = new TextToSpeech(main.getApplicationContext(), new TextToSpeech.OnInitListener()
			{
				@Override
				public void onInit(int status)
				{
					s_Ready = status == TextToSpeech.SUCCESS;
					if(s_Ready)
					{
						s_TTS.setLanguage(Locale.JAPANESE);
						s_TTS.setOnUtteranceProgressListener(new UtteranceProgressListener()
						{
							@Override public void onStart(String id) { }
							@Override public void onDone(String id) { Finish(); }
							@Override public void onError(String id) { Finish(); }
						});
					}
					SpeakPending();
				}
			});
		else if(s_Ready)
			SpeakPending();
	}

	private static synchronized void SpeakPending()
	{
		// The text is taken and cleared under the lock, so it is spoken only once.
		String text = s_Pending;
		s_Pending = null;
		// QUEUE_FLUSH drops any speech still queued; an engine that is not ready or a failed speak
		// call still posts the callback.
		if(text != null && (!s_Ready || s_TTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, "welverix") != TextToSpeech.SUCCESS))
			Finish();
	}

	// Calls the current done callback once
	private static synchronized void Finish()
	{
		OnTTSDoneBase done = s_Done;
		s_Done = null;
		if(done != null)
			done.Post();
	}

	public static void Stop()
	{
		if(s_TTS != null)
		{
			s_TTS.shutdown();
			s_TTS = null;
			s_Ready = false;
		}
		s_Pending = null;
		s_Done = null;
	}
}
