/*
 * Runs a license pickup or a log upload as a started service, then stops itself. When the intent
 * carries a "Key" extra and the application still needs a pickup, it builds a request by Google
 * order ID or by key and starts it on a SendThread, with this service as the callback. The result
 * comes back in Call, which hands the code to the application and, for a license that has not
 * expired, cancels polling and posts a notification that reopens Main. m_bWorking is set while a
 * request is outstanding, so a repeated start is ignored until Call clears it.
 */
package ru.welverix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import ru.welverix.license.InAppUtil;
import ru.welverix.license.LicenseCheck;
import ru.welverix.license.LicenseRequest;
import ru.welverix.license.SendThread;
import ru.welverix.util.Callback;
import ru.welverix.util.CallbackN;
import ru.welverix.util.Util;

public class PickupService extends Service implements CallbackN {
    private boolean m_bWorking = false;

    private int Start(Intent intent, int startId) {
        Log.d("Welverix", "PickupService: started");

        // A start that arrives while a request is pending returns without stopping the service,
        // because the pending Call will stop it.
        if (m_bWorking) return START_NOT_STICKY;

        String theKey = intent.getStringExtra("Key");

        if (theKey != null && App().NeedPickup()) {
            m_bWorking = true;

            LicenseRequest lic = new LicenseRequest(this);

            if (intent.getBooleanExtra("GoogleOrderID", false))
                lic.SetPickupByGoogleOrder(theKey);
            else
                lic.SetPickupByKey(theKey);

            new SendThread((App) getApplication(), lic, this).start();
            // START_REDELIVER_INTENT asks the system to deliver this intent again if the process
            // dies before stopSelf, so the pickup can be retried.
            return START_REDELIVER_INTENT;
        }

        if (intent.hasExtra("SendLog")) {
            SendLog.Send(this, new Callback<Exception>() {
                @Override
                public void Call(Exception ex) {
                    stopSelf();
                }
            });
            return START_REDELIVER_INTENT;
        }

        // With no usable key and no log request there is nothing to do.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Start(intent, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStart is the older entry point, and both entry points go through Start.
        Start(intent, startId);
    }

    private App App() {
        return (App)getApplication();
    }

    @Override
    public void Call(int rc) {
        m_bWorking = false;

        // The application turns the result code into a license state. Null or expired means no
        // usable license arrived, and in that case no notification is posted.
        LicenseCheck.LicenseState ls = App().OnGotLicenseByKey(rc);

        if (ls == null || ls.Expired) {
            if (rc == 10)
                Log.d("Welverix", "Picked up trial extension");
            stopSelf();
            return;
        }

        Log.d("Welverix", "PickupService: got a license");

        InAppUtil.CancelPolling(this);

        Intent _intent = new Intent(this, Main.class);
        _intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent _pintent = PendingIntent.getActivity(this, 0, _intent, PendingIntent.FLAG_IMMUTABLE);

        // A permanent license gets a fixed text; a temporary one has its expiry date formatted
        // into the text.
        Notification noti =
                Util.MakeNotification(
                        this,
                        ls.Permanent() ? getString(R.string.IDS_LICGOTPERMANENT) : String.format(getString(R.string.IDS_LICTEMPORARY), ls.ExpDate()),
                        R.string.IDS_LICTICKER, R.drawable.ic_noti_license, _pintent, false);

        NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting with the fixed id 1 replaces any notification already shown under that id.
        notiManager.notify(1, noti);

        stopSelf();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
