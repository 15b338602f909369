/*
 * Handles shared text by running a native lookup on it and showing the outcome in a dialog. The
 * lookup fills a SearchResults object that every instance shares. Its Flags value decides between
 * a reading result, one or more entry numbers, or an error message. Dialog buttons hand the choice
 * to App methods and then finish the activity, and cancelling a dialog also finishes it.
 */
package ru.welverix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import ru.welverix.util.SearchResults;
import ru.welverix.util.Util;

public class Lookup extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String Query = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (Query != null) {
            // The shared static s_Res goes in and Res is what Search returns; the button runnables
            // read Query, ra, Nomer or THash(0) rather than Res, because Res.Reset() runs right
            // after the switch, before any button is tapped.
            final SearchResults Res = Search(Query, s_Res);

            // A value outside 0 to 4 shows no dialog and does not finish the activity.
            switch (Res.Flags) {
                case 0:
                    if (Res.s != null) {
                        Alert(Res.s, null, R.string.IDS_MOREDETAILS,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        App().TangoByReadingDisplay(Lookup.this, Query, null);
                                    }
                                }, R.string.IDSC_NEWGROUP, Res.n == 1 ? new Runnable() {
                            @Override
                            public void run() {
                                App().AddTangoToGroup(THash(0));
                            }
                        } : null);
                    } else
                        Alert(R.string.IDS_LOOKUPNOTFOUND);
                    break;
                case 1:
                    // Several numbers are listed one per line as the number's string, a tab and
                    // its nick, for example "s1\tnick1\ns2\tnick2".
                    if (Res.a.length > 1) {
                        final int[] ra = Res.a;
                        String strs = "";
                        for (int i = 0; i < Res.a.length; i++) {
                            final int nomer = ra[i];
                            if (strs.length() > 0)
                                strs += "\n";
                            strs += DB.StringByNomer(nomer) + "\t" + DB.GetNick(nomer);
                        }
                        Alert(strs,
                                null,
                                R.string.IDS_MOREDETAILS,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        App().EntriesDisplay(Lookup.this, Util.NarrowArray(ra), null);
                                    }
                                }, 0, null);
                    } else { //single kanji
                        // A single number shows its nick, then each non-empty string from
                        // RenderKanji on its own line, with the number's string as the title.
                        final int Nomer = Res.a[0];
                        String[] dat = RenderKanji(Nomer);
                        String strs = DB.GetNick(Nomer);
                        if (dat[0] != null && dat[0].length() > 0) strs +=  "\n"+dat[0];
                        if (dat[1] != null && dat[1].length() > 0) strs +=  "\n"+dat[1];
                        Alert(strs, DB.StringByNomer(Nomer),
                                R.string.IDSC_ENTRY, new Runnable() {@Override public void run() { App().EntryDisplay(Lookup.this, (short) Nomer); }}, R.string.IDSC_NEWGROUP, new Runnable() {
                                    @Override
                                    public void run() {
                                        App().AddKanjiToGroup((short) Nomer);
                                    }
                                });
                    }
                    break;
                case 2:
                    Alert(R.string.IDS_UNKNOWNKANJI);
                    break;
                case 3:
                    Alert(R.string.IDS_INVALIDCHARSINREADING);
                    break;
                case 4:
                    Alert(R.string.IDS_BADTANGOREADING);
                    break;
            }
            Res.Reset();
        } else {
            // Without text there is nothing to look up, so the activity closes with no UI.
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * A message-only dialog with no buttons; only cancelling it, by back or by a tap outside,
     * closes it and finishes the activity.
     */
    private void Alert(int ResID) {
        new AlertDialog.Builder(this)
                .setMessage(ResID)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Lookup.this.finish();
                    }
                })
                .create().show();
    }

    /**
     * Head becomes the title and Detail the message. The positive button is always added, so
     * OnButton must not be null. NeuType is used only when OnNeutralButton is non-null. Each
     * button runs its action before finish().
     */
    private void Alert(String Detail, String Head, int ButType, final Runnable OnButton,
                       int NeuType, final Runnable OnNeutralButton) {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(Head)
                .setMessage(Detail)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Lookup.this.finish();
                    }
                })
                .setPositiveButton(getString(ButType), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        OnButton.run();
                        finish();
                    }
                });
        if (OnNeutralButton != null)
            b.setNeutralButton(NeuType, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    OnNeutralButton.run();
                    finish();
                }
            });
        b.create().show();
    }

    /**
     * Static, so every Lookup instance shares one results object.
     */
    private static SearchResults s_Res = new SearchResults();

    private App App() {
        return (App) getApplication();
    }

    /**
     * Implemented in native code, like RenderKanji and THash below.
     */
    private static native SearchResults Search(String Query, SearchResults res);

    private static native String[] RenderKanji(int nomer);

    private static native long THash(int nTango);

    public static void OnDebug() {
    }
}
