/*
 * Robolectric tests of sending groups between two Main instances over TCP on loopback, with
 * discovery driven through Robolectric's NsdManager shadow. Start records the service each new
 * Main registers. Two starts A and B, gives A an extra group and opens A's network export list. It
 * then feeds every registered service to the discovery and resolve listeners with a loopback host.
 * The tests pick B from the list and check B's answer, its group names and its group file, and
 * also cover bad payloads, closed ports and the filtering of service names.
 */
package ru.welverix;

import static org.junit.Assert.*;
import static ru.welverix.TestUtil.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import ru.welverix.NetSearchDlg.ServiceEntry;

@RunWith(RobolectricTestRunner.class)
public class NetGroupsTest
{
	static final InetAddress LO = InetAddress.getLoopbackAddress();
	ActivityController<Main> ac;
	Main a, b;
	NsdServiceInfo sb;
	Dialog d;
	ListView l;

	// The services registered now, as the network would see them
	ArrayList<NsdServiceInfo> Reg()
	{
		// Read by reflection from the shadow's static map of registration listeners and copied, so
		// later registrations do not change the list.
		return new ArrayList<>(((Map<?, NsdServiceInfo>)ReflectionHelpers.getStaticField(ShadowNsdManager.class, "registeredListeners")).values());
	}

	Main Start()
	{
		ArrayList<NsdServiceInfo> r = Reg();
		ac = StartMain();
		// The service this Main registered is the one that was missing before it started.
		sb = Reg().stream().filter(i -> !r.contains(i)).findAny().get();
		return ac.get();
	}

	// Device A, with a group B lacks, opens the network export; both services are found at loopback
	void Two()
	{
		a = Start();
		b = Start();
		a.AddGroup("Net", "火", GroupFile.Fave.Origin.Imported);
		a.ActivateTab(3);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.ExportTCP));
		d = ShadowDialog.getLatestDialog();
		l = d.findViewById(R.id.TheList);
		ShadowNsdManager s = Shadow.extract(a.getSystemService(Context.NSD_SERVICE));
		for(NsdServiceInfo i : Reg())
			for(NsdManager.DiscoveryListener dl : s.getDiscoveryListeners(i.getServiceType()))
			{
				dl.onServiceFound(i);
				// The host is set after the service is found and before it is resolved, so
				// resolved entries point at loopback.
				i.setHost(LO);
				for(NsdManager.ResolveListener r : s.getResolveListeners(i))
					r.onServiceResolved(i);
			}
		Idle();
	}

	// B asks, and gets answer btn
	void Answer(int btn) throws Exception
	{
		// Waits until B shows the received-groups question, then presses btn.
		Wait(() -> b.getString(R.string.IDS_RECEIVEDGROUPS).equals(Alert()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(btn).performClick();
		Idle();
	}

	String Names() { return String.join(",", b.GetGroupNames(false)); }

	byte[] File() throws Exception { return Files.readAllBytes(Groups.GroupFilePath(b).toPath()); }

	@Test
	public void ListsTheOtherDeviceNotItself()
	{
		Two();
		// Both devices registered, yet A's list holds only B: A's own service is left out. The
		// entry shows the device model and B's port.
		assertEquals(2, Reg().size());
		assertEquals(1, l.getCount());
		ServiceEntry e = (ServiceEntry)l.getItemAtPosition(0);
		assertEquals(Build.MODEL, e.toString());
		assertEquals(sb.getPort(), e.GetPort());
	}

	@Test
	public void ChoosingSendsYesMerges() throws Exception
	{
		Two();
		l.performItemClick(null, 0, 0);
		Dialog p = ShadowDialog.getLatestDialog();
		assertTrue(p.isShowing());
		Answer(AlertDialog.BUTTON_POSITIVE);
		// Yes closes both the progress and the list dialog, and B gets Net after its own group.
		Wait(() -> !p.isShowing() && !d.isShowing());
		assertEquals("My group,Net", Names());
	}

	@Test
	public void NoLeavesFileAlone() throws Exception
	{
		Two();
		byte[] f = File();
		l.performItemClick(null, 0, 0);
		Answer(AlertDialog.BUTTON_NEGATIVE);
		// The pause comes before the byte comparison, so anything B saves on pause is included; No
		// leaves the file as it was.
		ac.pause();
		assertArrayEquals(f, File());
		assertEquals("My group", Names());
	}

	@Test
	public void BadPayload() throws Exception
	{
		b = Start();
		try(DataOutputStream o = new DataOutputStream(new Socket(LO, sb.getPort()).getOutputStream()))
		{
			// A length of 4 followed by four bytes that are no group file; accepting them gives
			// the bad-group-file alert.
			o.writeInt(4);
			o.writeBytes("junk");
		}
		Answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(b.getString(R.string.IDS_BADGROUPFILE), Alert());
	}

	@Test
	public void ClosedPortEndsProgress() throws Exception
	{
		Two();
		// ac is B's controller, since B was started last, so destroying it closes B's port. The
		// send then ends its progress while the list stays open.
		ac.pause().stop().destroy();
		l.performItemClick(null, 0, 0);
		Dialog p = ShadowDialog.getLatestDialog();
		Wait(() -> !p.isShowing());
		assertTrue(d.isShowing());
	}

	@Test
	public void ClosingTabClosesServer()
	{
		Start();
		ac.pause().stop().destroy();
		// Destroying the only Main unregisters its service and closes its port.
		assertTrue(Reg().isEmpty());
		assertThrows(ConnectException.class, () -> new Socket(LO, sb.getPort()));
	}

	@Test
	public void ServiceNameRules()
	{
		// With id ab12, an entry whose second tab-separated field matches it regardless of case is
		// dropped. A name with no field and one whose field is ab1 stay, listed in arrival order.
		NetSearchDlg n = new NetSearchDlg(Start(), null, "ab12");
		n.Call(new ServiceEntry("Desk\tAB12", LO, 1));
		n.Call(new ServiceEntry("Desk", LO, 2));
		n.Call(new ServiceEntry("Pad\tab1\tx", LO, 3));
		Idle();
		ListView v = n.findViewById(R.id.TheList);
		assertEquals(2, v.getCount());
		assertEquals("Desk", v.getItemAtPosition(0).toString());
		assertEquals(3, ((ServiceEntry)v.getItemAtPosition(1)).GetPort());
		// A device's own service name begins with its model, followed by a tab.
		assertEquals(Build.MODEL, sb.getServiceName().split("\t")[0]);
	}
}
