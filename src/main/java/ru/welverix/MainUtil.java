/*
 * Static helpers that show alert dialogs on the Main activity. One is a fatal startup note whose
 * only button finishes Main. One is an expiry notice offering a purchase. One is a prompt that, on
 * Yes, switches to offline mode and starts its download.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ru.welverix.util.Util;

public class MainUtil {
    /**
     * Posts to the UI thread, so callers may be on any thread.
     */
    public static void PopFatalStartupErrorNote(final Main m, final int AppLevelFail) {
        m.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int[] Msgs = new int[]{R.string.IDS_DBERROR,
                        R.string.IDS_INCOMPATIBLE};
                // AppLevelFail 1 maps to IDS_DBERROR and 2 to IDS_INCOMPATIBLE; 0, negative or
                // larger values also fall back to IDS_INCOMPATIBLE.
                final int ErrorId = (AppLevelFail >= 1 && AppLevelFail <= 2 ?
                        Msgs[AppLevelFail-1] : R.string.IDS_INCOMPATIBLE);
                // Not cancelable, so OK, which finishes Main, is the only way out.
                new AlertDialog.Builder(m)
                        .setMessage(ErrorId)
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                m.finish();
                            }
                        })
                        .create().show();
            }
        });
    }

    public static void PopExpired(final Main m) {
        // This dialog is built on the calling thread, unlike the fatal note. OK only closes it,
        // and the buy button calls BuyLicense.
        new AlertDialog.Builder(m)
                .setMessage(R.string.IDS_EXPIRED)
                .setNeutralButton("OK", null)
                .setPositiveButton(m.getString(R.string.IDSC_BUYNOW),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            m.BuyLicense();
                    }
                })
                .create().show();
    }

    public static void PopOfflineSODWarn(final Main m, int nCancels) {
        // An nCancels of 0 picks the first-time warning text; any other count picks the repeat
        // warning.
        new AlertDialog.Builder(m)
            .setMessage(nCancels == 0 ? R.string.IDS_OFFLINEWARN : R.string.IDS_OFFLINEREWARN)
            .setCancelable(true)
            .setPositiveButton(R.string.IDS_YES, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Stores SODMode 1 with apply(), then starts the offline thread and shows its
                    // download dialog; No only closes the prompt.
                    Util.Prefs(m).edit().putInt("SODMode", 1).apply();
                    OfflineSODThread.Start(m);
                    new SODDownloadDlg(m).show();
                }
            })
            .setNegativeButton(R.string.IDS_NO, null)
            .create().show();
    }
}
