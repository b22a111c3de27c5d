/*
 * Checks that when the licence check leaves the licence invalid, the host refuses to create a
 * MultiscreenMinaConnection and counts no connections. A LicenseServerStandIn on a loopback port
 * is reached through LicenseManager.SERVER_PROPERTY, which is set before the host starts. tearDown
 * stops the host and that server, then clears the property so later tests in the same JVM do not
 * reach the stopped server.
 */
package com.veldano.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.veldano.license.LicenseManager;
import com.veldano.server.secondscreen.net.MultiscreenMinaConnection;
import com.veldano.server.stream.VeldaNoConnManager;
import com.veldano.stub.LicenseServerStandIn;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class HostStartTest {

	private final HostStart host = new HostStart();

	private LicenseServerStandIn licence;

	@After
	public void tearDown() {
		host.stop();
		// licence stays null if the test fails before creating it, and tearDown still runs in that
		// case.
		if (licence != null) {
			licence.stop();
		}
		System.clearProperty(LicenseManager.SERVER_PROPERTY);
	}

	@Test
	public void refusedLicenceRefusesConnection() throws Exception {
		// Port 0 lets the system choose a free port, which getPort reports afterwards.
		licence = new LicenseServerStandIn(new InetSocketAddress("127.0.0.1", 0));
		System.setProperty(LicenseManager.SERVER_PROPERTY, "http://127.0.0.1:" + licence.getPort() + "/");
		host.start(Collections.emptyList());
		// null is how createProConnection reports the refusal.
		assertNull(VeldaNoConnManager.createProConnection(MultiscreenMinaConnection.class));
		assertFalse(LicenseManager.getInstance().isValid());
		assertEquals(0, LicenseManager.getInstance().getConnections());
	}

}
