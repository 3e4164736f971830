package it.zenvetec.arrowhead.controller;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.veltadex.arrowhead.common.service.ServiceIdentity;

/** The jobs of the started system, against the DNS-SD server and the core systems that stubs/start runs. */
public class ArrowheadSystemTest {
	private static ArrowheadSystem system;

	@BeforeClass
	public static void start() throws Exception {
		system = ArrowheadController.start("controller.properties");
	}

	@AfterClass
	public static void stop() {
		system.stop();
	}

	@Test
	public void startFindsTheCoreSystemsThroughDnsSd() {
		ServiceIdentity auth = system.getServicesByType("_auth-ws-https._tcp").get(0);
		ServiceIdentity orch = system.getServicesByType("_orch-s-ws-https._tcp").get(0);
		assertEquals("authorisation", auth.getId());
		assertEquals("https://localhost:8443/authorisation", system.serviceGetEndpoint(auth).toString());
		assertEquals("https://localhost:8443/orchestration", system.serviceGetEndpoint(orch).toString());
	}
}
