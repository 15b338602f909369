/*
 * Shows a dialog that searches the local network for services of this app's type and lists them.
 * Tapping an entry exports groups to that entry's host and port. Below API 21, discovery uses
 * JmDNS on a background thread while holding a Wi-Fi multicast lock. From API 23 it uses
 * Util16.LookForServices, and on API 21 and 22 no search starts. Resolved services are filtered
 * against m_Cookie and then added to the adapter on the UI thread. dismiss() tears down whichever
 * discovery is running, using the same monitor as the JmDNS thread.
 */
package ru.welverix;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import ru.welverix.util.Callback;
import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;
import ru.welverix.util.Util16;

public class NetSearchDlg extends DialogBase implements ServiceListener, AdapterView.OnItemClickListener, Callback<NetSearchDlg.ServiceEntry> {

    private JmDNS m_DNS = null;
    /**
     * Stopper returned by the platform discovery; running it ends the search.
     */
    private Runnable m_Disco = null;
    /**
     * Non-null only while JmDNS discovery may run; the discovery thread reads null as "dialog
     * already dismissed".
     */
    private WifiManager.MulticastLock m_WiFiLock = null;
    /**
     * The JmDNS listener adds the "local." domain to this type.
     */
    final String m_SrvType = App.LANG("_x-welverix._tcp.", "_x-jishop._tcp.");
    private Groups m_Groups;
    private ArrayAdapter<ServiceEntry> m_Ada;
    /**
     * Entries whose cookie equals this value, ignoring case, are left out of the list.
     */
    private String m_Cookie;

    protected NetSearchDlg(Main m, Groups groups, String cookie) {
        super(m);
        m_Groups = groups;
        m_Cookie = cookie;
        setCancelable(true);
        setTitle(R.string.IDSC_SEARCHING);
        setContentView(getLayoutInflater().inflate(R.layout.netsearch, null));
        m_Ada = new ArrayAdapter<ServiceEntry>(m, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.TheList);
        list.setOnItemClickListener(this);
        list.setAdapter(m_Ada);
        // JmDNS below API 21, platform service discovery from API 23, none in between
        if (Util.SDKLevel() < 21) {
            StartJmDNSDiscovery();
        } else if (Util.SDKLevel() >= 23) {
            m_Disco = Util16.LookForServices(getContext(), m_SrvType, this);
        }
    }

    private void StartJmDNSDiscovery() {
        WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        m_WiFiLock = wifi.createMulticastLock("WelverixLock");
        // Reference-counted, so the single acquire below is balanced by the single release in
        // dismiss().
        m_WiFiLock.setReferenceCounted(true);
        m_WiFiLock.acquire();
        new SafeThread(App(), new Runnable() {
            @Override
            public void run() {
                try {
                    // Creating JmDNS runs on this background thread, not the UI thread.
                    JmDNS dns = JmDNS.create();
                    // A dialog dismissed meanwhile has released the lock, so the new JmDNS is
                    // closed here instead of being kept.
                    synchronized (NetSearchDlg.this) {
                        if (m_WiFiLock == null) {
                            dns.close();
                            return;
                        }
                        m_DNS = dns;
                        m_DNS.addServiceListener(m_SrvType + "local.", NetSearchDlg.this);
                    }
                } catch (IOException e) {
                    Log.d("Welverix", "JmDNS exception: " + e.toString());
                    // A failure closes the dialog from the UI thread, and dismiss() then releases
                    // the lock.
                    Main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                }
            }
        }, "JmDNSsearch").start();
    }

    @Override
    public synchronized void dismiss() {
        // Only one of m_DNS and m_Disco is set, according to the API-level branch in the
        // constructor.
        if (m_DNS != null) {
            m_DNS.removeServiceListener(m_SrvType + "local.", this);
            try {
                m_DNS.close();
            } catch (IOException e) {
            }
            m_DNS = null;
        } else if (m_Disco != null) {
            // stops the platform service discovery
            m_Disco.run();
            m_Disco = null;
        }
        if (m_WiFiLock != null) {
            m_WiFiLock.release();
            m_WiFiLock = null;
        }
        super.dismiss();
    }

    @Override
    public void serviceAdded(ServiceEvent serviceEvent) {
        Log.d("welverix", "Added " + serviceEvent.getName()+" at "+TextUtils.join(",",serviceEvent.getInfo().getHostAddresses())+" port "+serviceEvent.getInfo().getPort());
        // Asks JmDNS to resolve the service with a 10 ms timeout; the result arrives in
        // serviceResolved.
        m_DNS.requestServiceInfo(serviceEvent.getType(), serviceEvent.getName(), 10);
    }

    @Override
    public void serviceRemoved(ServiceEvent serviceEvent) {
    }

    @Override
    public void serviceResolved(ServiceEvent serviceEvent) {
        Log.d("welverix", "Resolved " + serviceEvent.getName()+" at "+TextUtils.join(",",serviceEvent.getInfo().getHostAddresses())+" port "+serviceEvent.getInfo().getPort());
        final ServiceEntry se = new ServiceEntry(serviceEvent);
        // Only services with at least one address are listed, since export needs a host.
        if (serviceEvent.getInfo().getInetAddresses().length>0)
            AddService(se);
    }

    @Override
    public void Call(ServiceEntry res) {
        AddService(res);
    }

    private void AddService(final ServiceEntry se) {
        // Adapter changes are posted to the UI thread because both discovery paths call in from
        // other threads.
        if (!se.IsSelf(m_Cookie))
            Main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_Ada.add(se);
                }
            });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ServiceEntry item = m_Ada.getItem(i);
        // Passes this dialog along to ExportTo.
        m_Groups.ExportTo(item.GetHost(), item.GetPort(), this);
    }

    /**
     * Splits a service name of the form "name\tcookie"; for example "Desk\tab12" gives the name
     * Desk and the cookie ab12, and a name without a tab gets an empty cookie.
     */
    public static class ServiceEntry {
        private String m_Name;
        private String m_Cookie;
        private int m_Port;
        private InetAddress m_Addr;

        public ServiceEntry(ServiceEvent svc) {
            String[] Bits = svc.getName().split("\t");
            m_Name = Bits[0];
            m_Cookie = Bits.length > 1 ? Bits[1] : "";
            m_Port = svc.getInfo().getPort();
            // Keeps only the first address, or null when there is none.
            m_Addr = svc.getInfo().getInetAddresses().length > 0 ? svc.getInfo().getInetAddresses()[0] : null;
        }

        public ServiceEntry(String name, InetAddress addr, int port) {
            String[] Bits = name.split("\t");
            m_Name = Bits[0];
            m_Cookie = Bits.length > 1 ? Bits[1] : "";
            m_Port = port;
            m_Addr = addr;
        }

        /**
         * ArrayAdapter displays toString(), so the list shows the name without its cookie.
         */
        public String toString() { return m_Name; }

        public boolean IsSelf(String str) { return m_Cookie.equalsIgnoreCase(str); }

        public InetAddress GetHost() { return m_Addr; }

        public int GetPort() { return m_Port; }
    }
}
