package it.zenvetec.arrowhead.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.veltadex.arrowhead.common.service.ServiceIdentity;
import se.veltadex.arrowhead.system.service.AppServiceProducer;
import se.veltadex.arrowhead.system.service.GeneralPublisher;

/** The jobs of the started system, against the DNS-SD server and the core systems that stubs/start runs. */
public class ArrowheadSystemTest {
	private static final String GENERAL = "_general-ws-https._tcp";
	private static ArrowheadSystem system;

	@BeforeClass
	public static void start() throws Exception {
		system = ArrowheadController.start("controller.properties");
	}

	@AfterClass
	public static void stop() {
		system.stop();
	}

	private static List<String> idsOf(String type) {
		List<String> ids = new ArrayList<>();
		for (ServiceIdentity identity : system.getServicesByType(type)) {
			ids.add(identity.getId());
		}
		return ids;
	}

	@Test
	public void startFindsTheCoreSystemsThroughDnsSd() {
		ServiceIdentity auth = system.getServicesByType("_auth-ws-https._tcp").get(0);
		ServiceIdentity orch = system.getServicesByType("_orch-s-ws-https._tcp").get(0);
		assertEquals("authorisation", auth.getId());
		assertEquals("https://localhost:8443/authorisation", system.serviceGetEndpoint(auth).toString());
		assertEquals("https://localhost:8443/orchestration", system.serviceGetEndpoint(orch).toString());
	}

	@Test
	public void producersArePublishedFoundAndDestroyed() throws Exception {
		assertNull(system.createProducer("prod-1", "_unknown-ws-https._tcp", "8443|x", "none", true, false));
		AppServiceProducer producer = system.createProducer("prod-1", GENERAL, "8443|data", "a producer", true, true);
		assertTrue(producer instanceof GeneralPublisher);
		assertTrue(idsOf(GENERAL).contains("prod-1"));
		assertTrue(system.getAllServiceProducers().contains(producer));
		assertSame(producer, system.getServiceProducerByName("prod-1"));
		system.destroyProducer("prod-1");
		assertFalse(idsOf(GENERAL).contains("prod-1"));
		assertNull(system.getServiceProducerByName("prod-1"));
	}

	@Test
	public void createPublisherAddsAFactoryForANewType() throws Exception {
		String type = "_meter-ws-https._tcp";
		assertNotNull(system.createPublisher("meter-1", type, "8443|meter", "a meter"));
		assertNotNull(system.createProducer("meter-2", type, "8443|meter", "a meter"));
		system.destroyProducer("meter-1");
		system.destroyProducer("meter-2");
	}

	@Test
	public void discoveryGivesWhatWasPublished() throws Exception {
		AppServiceProducer producer = system.createProducer("disc-1", GENERAL, "8443|data", "discovered", true, true);
		List<String> all = new ArrayList<>();
		for (ServiceIdentity identity : system.getAllServices()) {
			all.add(identity.toString());
		}
		assertTrue(all.contains("authorisation._auth-ws-https._tcp"));
		assertTrue(all.contains("disc-1." + GENERAL));
		ServiceIdentity found = system.getServiceByName("disc");
		assertEquals("disc-1", system.serviceGetIdentity(found).getId());
		assertEquals(producer.getEndpoint(), system.serviceGetEndpoint(found));
		assertEquals("discovered", system.serviceGetMetadata(found).get("description"));
		assertEquals(producer.getEndpoint() + "/latest",
				system.serviceGetCompleteUrlForResource(found, "latest").toString());
		system.destroyProducer("disc-1");
	}

	@Test
	public void eraseServiceRemovesItFromDiscovery() throws Exception {
		system.createProducer("erase-1", GENERAL, "8443|data", "erased by name", true, true);
		system.createProducer("erase-2", GENERAL, "8443|data", "erased by identity", true, true);
		system.eraseService("erase-1");
		system.eraseService(system.getServiceByName("erase-2"));
		assertFalse(idsOf(GENERAL).contains("erase-1"));
		assertFalse(idsOf(GENERAL).contains("erase-2"));
		system.destroyProducer("erase-1");
		system.destroyProducer("erase-2");
	}

	@Test
	public void stopUnpublishesTheProducers() throws Exception {
		ArrowheadSystem other = new ArrowheadSystem();
		other.createProducer("stop-1", GENERAL, "8443|data", "stopped", true, true);
		assertTrue(idsOf(GENERAL).contains("stop-1"));
		other.stop();
		assertFalse(idsOf(GENERAL).contains("stop-1"));
	}
}
