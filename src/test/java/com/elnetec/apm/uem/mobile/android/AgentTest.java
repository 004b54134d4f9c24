/*
 * Tests the monitoring agent against a local collector server. One test starts the agent for real,
 * waits for its first request, and then follows one action's beacon. Another parses configuration
 * replies and applies them through Core and the AdkSettings singleton. A third checks that starts
 * with a bad app name or URL are refused.
 */
package com.elnetec.apm.uem.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.elnetec.apm.uem.mobile.android.data.ServerResponseProcessor;
import com.elnetec.apm.uem.mobile.android.data.ServerResponseProcessor.AdkConfigSettings;

import collector.CollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The monitoring agent's start, its action beacons and the collector's configuration line. */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {

	/**
	 * Scans every call the collector has recorded for a substring, and returns false when nothing
	 * has arrived yet.
	 */
	private static boolean arrived(CollectorServer collector, String text) {
		for (CollectorServer.Call c : collector.calls()) {
			if (c.text().contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startedAgentSendsLeftActionWithItsRequestTag() throws Exception {
		// Port 0 lets the server pick a free port, and url() gives the address handed to startup.
		CollectorServer collector = new CollectorServer(0).start();
		try {
			Context app = RuntimeEnvironment.getApplication();
			assertEquals(2, ElnetecUEM.startup(app, "testApp", collector.url(), false));
			// One 30-second deadline covers both polling loops, so the second loop only gets the
			// time the first one left.
			long end = System.currentTimeMillis() + 30000;
			// Polls every 100 ms until the agent's request with this text reaches the collector.
			// The assertion after the loop reports a timeout.
			while (!arrived(collector, "{o:c|b:testApp}") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue("state request", arrived(collector, "{o:c|b:testApp}"));

			UemAction login = ElnetecUEM.enterAction("login");
			String tag = login.getRequestTag();
			// The tag must start with "MT2;" and end with a semicolon and the action's tag id.
			assertTrue(tag, tag.startsWith("MT2;") && tag.endsWith(";" + login.getTagId()));
			assertEquals(2, login.leaveAction());
			// Leaving the same action a second time gives -6 instead of the 2 returned the first
			// time.
			assertEquals(-6, login.leaveAction());
			while (!arrived(collector, "|a:login|") && System.currentTimeMillis() < end) {
				// Flushing every half second sends buffered events while the loop waits for the
				// beacon.
				ElnetecUEM.flushEvents();
				Thread.sleep(500);
			}
			assertTrue("beacon with the action", arrived(collector, "|a:login|"));
			// The request tag appears in a beacon as its own a: field, next to the action name.
			assertTrue("beacon with the request tag", arrived(collector, "|a:" + tag + "|"));
			assertTrue(arrived(collector, "type=mobileinfo&appName=testApp"));
		} finally {
			// Shuts the agent down even when an assertion fails, then stops the collector.
			Core.flushDataAndShutdown();
			collector.stop();
		}
	}

	@Test
	public void configLineSetsStateAndTimings() {
		// Going by the asserts, the third of the eleven values is the event timeout and the fourth
		// is collectLcData. The seventh to eleventh are the beacon, HTTP POST use, server id, post
		// size limit and visit timeout.
		AdkConfigSettings acr = ServerResponseProcessor.parseDynatraceResponse("dynaTrace.c4(3,1,90,0,1,2,myBeacon,1,7,32,5)");
		assertTrue(acr.uemActive);
		assertEquals(Integer.valueOf(90), acr.sendEventTimeout);
		assertEquals(Integer.valueOf(0), acr.collectLcData);
		assertEquals("myBeacon", acr.beacon);
		assertEquals(Integer.valueOf(1), acr.useHttpPost);
		assertEquals(Integer.valueOf(7), acr.serverId);
		assertEquals(Integer.valueOf(32), acr.postSizeLimit);
		assertEquals(Integer.valueOf(5), acr.visitTimeout);
		// out of range values are dropped; a version outside 1..5 turns monitoring off
		acr = ServerResponseProcessor.parseDynatraceResponse("dynaTrace.c4(9,1,30,0,1,2,myBeacon,1)");
		assertFalse(acr.uemActive);
		// The line has only eight values, so there is no ninth to give serverId.
		assertNull(acr.sendEventTimeout);
		assertNull(acr.serverId);
		// fewer than 8 values, or another prefix, is no configuration
		assertNull(ServerResponseProcessor.parseDynatraceResponse("dynaTrace.c4(3,1,90,0,1,2,myBeacon)"));
		assertNull(ServerResponseProcessor.parseDynatraceResponse("hello"));
		// A line with another prefix and semicolon separators is accepted as a configuration too.
		assertNotNull(ServerResponseProcessor.parseDynatraceResponse("ruxit.3;1;90;0;1;2;b;2"));

		// the premium agent applies a state reply: on/off, transmission method, size limit
		AdkSettings adk = AdkSettings.getInstance();
		// The settings singleton gets a context and the free-or-premium decision for this URL
		// before any reply is applied.
		adk.setContext(RuntimeEnvironment.getApplication());
		adk.determineFreeOrPremium("http://collector.example/uem");
		// The collector server's own configuration line turns monitoring on, chooses POST, and
		// sets a limit of 65536 bytes.
		Core.parseResults(CollectorServer.CONFIG_LINE, -1, true);
		assertTrue(Core.isUemActive());
		assertTrue(adk.usePostData.get());
		assertEquals(64 * 1024, adk.postSizeLimit);
		// With 0 as the second value, monitoring goes off and POST is no longer used.
		Core.parseResults("dynaTrace.c4(3,0,60,1,1,1,dynaTraceMonitor,1)", -1, true);
		assertFalse(Core.isUemActive());
		assertFalse(adk.usePostData.get());
		// An empty first value leaves monitoring off.
		Core.parseResults("dynaTrace.c4(,1,60,1,1,1,dynaTraceMonitor,2)", -1, true);
		assertFalse(Core.isUemActive());
	}

	@Test
	public void invalidStartIsRefused() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(-5, ElnetecUEM.startup(app, "", "http://collector.example/uem", true));
		assertEquals(-5, ElnetecUEM.startup(app, null, "http://collector.example/uem", true));
		assertEquals(-5, ElnetecUEM.startup(app, "testApp", "http://a.b/uem", true));
		assertEquals(-5, ElnetecUEM.startup(app, "testApp", null, true));
		assertFalse("http://a.b/uem".equals(AdkSettings.getInstance().getmUrl()));
	}
}
