/*
 * Watches whether a process, given by its PID, is still alive by checking once a second for its
 * directory under /proc. When the directory disappears, the service dumps the logcat buffer to a
 * file on external storage and then stops itself. onStart makes the first check directly, and each
 * later check is posted back through the Handler.
 */
package ru.welverix;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import ru.welverix.util.Util;

public class LogcatWatcher extends Service implements Runnable {
    /**
     * Created with no Looper argument, so it posts to the thread that builds the service, and
     * run() repeats there.
     */
    private Handler m_h = new Handler();
    private File m_ProcFile;
    private static final int PERIOD = 1000;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Log.d("LogcatWatcher", "Started");
        // A start intent without a PID extra reads as 0, which ends this start request at once.
        int pid = intent.getIntExtra("PID", 0);
        if (pid == 0) {
            stopSelf(startid);
        } else {
            m_ProcFile = new File("/proc/" + Integer.toString(pid));
            run();
        }
        super.onStart(intent, startid);
    }

    @Override
    public void run() {
        // Set to null after a dump, so a callback that is already queued does nothing.
        if (m_ProcFile == null)
            return;
        if (!m_ProcFile.exists()) {
            Log.d("LogcatWatcher", "Crash detected");
            if (Util.HaveExternalStorage()) {
                File logcat = new File(Environment.getExternalStorageDirectory(), App.LANG("/welverix_logcat.txt", "/jishop_logcat.txt"));
                String filename = logcat.getAbsolutePath();
                try {
                    // The -d flag dumps the current buffer and exits, and -f writes it to
                    // filename; exec only starts the process and does not wait for it.
                    Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", filename});
                    Log.d("LogcatWatcher", "Dumped to " + filename);
                } catch (IOException e) {
                    Log.d("LogcatWatcher", "Error dumping Logcat\n" + e.toString());
                }
            }
            m_ProcFile = null;
            m_h.removeCallbacks(this);
            stopSelf();
        } else {
            // Removing the callback before posting keeps at most one check pending, even when
            // onStart runs again.
            m_h.removeCallbacks(this);
            m_h.postDelayed(this, PERIOD);
        }
    }
}
