/*
 * Integration tests that start the whole controller once from a test properties file. They drive
 * producers, consumers, discovery, orchestration and authorisation through the live system, then
 * check the results in DNS-SD and in the files that the CoreSystems HTTPS server reads. The system
 * and the DNS records are shared by all tests, so each test destroys the producers it made. Tests
 * that change those files restore them in finally blocks.
 */
package it.zenvetec.arrowhead.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.veltadex.arrowhead.common.core.service.authorisation.ws.rest.AuthorisationControlConsumerREST_WS;
import se.veltadex.arrowhead.common.core.service.discovery.dnssd.ServiceDiscoveryDnsSD;
import se.veltadex.arrowhead.common.core.service.discovery.endpoint.HttpEndpoint;
import se.veltadex.arrowhead.common.service.ServiceEndpoint;
import se.veltadex.arrowhead.common.service.ws.rest.ClientFactoryREST_WS;
import se.veltadex.arrowhead.common.service.ServiceIdentity;
import se.veltadex.arrowhead.system.service.AppServiceConsumer;
import se.veltadex.arrowhead.system.service.AppServiceProducer;
import se.veltadex.arrowhead.system.service.GeneralConsumer;
import se.veltadex.arrowhead.system.service.GeneralPublisher;

/** The jobs of the started system, against the DNS-SD server and the core systems that stubs/start runs. */
public class ArrowheadSystemTest {
	/**
	 * Contains "https", so GeneralServiceProducerFactory creates producers of this type as secure.
	 */
	private static final String GENERAL = "_general-ws-https._tcp";
	private static ArrowheadSystem system;

	@BeforeClass
	public static void start() throws Exception {
		system = ArrowheadController.start("src/test/resources/controller-test.properties");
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

	/** Waits up to five seconds for the condition. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Makes at most 50 tries 100 ms apart, then asks once more, so a timeout surfaces as an
		// assertion failure instead of passing silently.
		for (int i = 0; i < 50 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/** Writes a file of the core-systems stand-in; returns what it held, or null. */
	private static byte[] write(Path file, String text) throws IOException {
		byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		return before;
	}

	private static void restore(Path file, byte[] before) throws IOException {
		// Null means write created the file, so restore deletes it instead of leaving it behind.
		if (before == null) {
			Files.delete(file);
		} else {
			Files.write(file, before);
		}
	}

	private static AppServiceConsumer consumingOf(ServiceEndpoint endpoint) {
		// This is the first consumer factory that ArrowheadController.start registered. Stopped
		// consumers stay in its list, so only one that is still consuming counts.
		for (AppServiceConsumer consumer : ArrowheadController.Consumers.get(0).getAllServiceConsumers()) {
			if (consumer.getConfiguredEndpoint().equals(endpoint) && consumer.isConsuming()) {
				return consumer;
			}
		}
		return null;
	}

	@Test
	public void startFindsTheCoreSystemsThroughDnsSd() {
		ServiceIdentity auth = system.getServicesByType("_auth-ws-https._tcp").get(0);
		ServiceIdentity orch = system.getServicesByType("_orch-s-ws-https._tcp").get(0);
		assertEquals("authorisation", auth.getId());
		// Expects both core services on localhost port 8443, under the paths of the two
		// CoreSystems handlers.
		assertEquals("https://localhost:8443/authorisation", system.serviceGetEndpoint(auth).toString());
		assertEquals("https://localhost:8443/orchestration", system.serviceGetEndpoint(orch).toString());
	}

	@Test
	public void producersArePublishedFoundAndDestroyed() throws Exception {
		// An unsupported type is expected to give null rather than throw. The URI keeps the
		// port|path form.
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
		// createPublisher is expected to accept a type that no factory supported, after which
		// createProducer accepts the same type.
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
		// A lookup by "disc" is expected to find the service whose id is disc-1.
		ServiceIdentity found = system.getServiceByName("disc");
		assertEquals("disc-1", system.serviceGetIdentity(found).getId());
		assertEquals(producer.getEndpoint(), system.serviceGetEndpoint(found));
		// The producer's description is expected back under the metadata key "description", and
		// the resource URL is expected to be the endpoint plus "/latest".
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
		// One service is erased by name and the other by identity, covering both forms. The
		// producers are still destroyed afterwards to clear the factory's list.
		system.eraseService(system.getServiceByName("erase-2"));
		assertFalse(idsOf(GENERAL).contains("erase-1"));
		assertFalse(idsOf(GENERAL).contains("erase-2"));
		system.destroyProducer("erase-1");
		system.destroyProducer("erase-2");
	}

	@Test
	public void consumersPollAndAreReused() throws Exception {
		final List<String> logged = new CopyOnWriteArrayList<>();
		// Captures GeneralConsumer's log messages, because the poll results show only in the log.
		Logger.getLogger(GeneralConsumer.class.getName()).addHandler(new Handler() {

			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// The path "authorisation" on port 8443 is expected to send polls to the CoreSystems
		// authorisation handler. A request without a query looks up the absent key "null/null",
		// whose empty value splits to [""], which holds no null consumer, so the answer is
		// "false".
		system.createProducer("feed-1", GENERAL, "8443|authorisation", "a feed", true, true);
		system.createProducer("other-1", "_other-ws-https._tcp", "8443|data", "not consumable", true, true);
		AppServiceConsumer first = system.createConsumer("feed-1");
		// A second createConsumer for the same name yields a new consumer, while getConsumer is
		// expected to return the first.
		AppServiceConsumer second = system.createConsumer("feed-1");
		assertTrue(first.isConsuming());
		assertNotSame(first, second);
		assertSame(first, system.getConsumer("feed-1"));
		// A type outside the consumer factory's supported list is expected to give null.
		assertNull(system.createConsumer("other-1"));
		await(() -> logged.stream().anyMatch(m -> m.endsWith(" received from " + first.getConfiguredEndpoint() + ": false")));
		first.stop();
		second.stop();
		system.destroyProducer("feed-1");
		system.destroyProducer("other-1");
	}

	@Test
	public void orchestrationStartsAndStopsConsumption() throws Exception {
		Path config = Paths.get("stubs/run/orchestration.json");
		AppServiceProducer producer = system.createProducer("orch-1", GENERAL, "8443|orch", "orchestrated", true, true);
		// Rules naming orch-1 should start consumption of its endpoint. The second write, with an
		// empty rule list and a higher serialNumber, should stop it.
		byte[] before = write(config, "{\"name\":\"test\",\"serialNumber\":1,\"rules\":[\"orch-1\"]}");
		try {
			await(() -> consumingOf(producer.getEndpoint()) != null);
			AppServiceConsumer consumer = consumingOf(producer.getEndpoint());
			write(config, "{\"name\":\"test\",\"serialNumber\":2,\"rules\":[]}");
			await(() -> !consumer.isConsuming());
		} finally {
			restore(config, before);
			system.destroyProducer("orch-1");
		}
	}

	@Test
	public void stopUnpublishesTheProducersAndStopsTheConsumers() throws Exception {
		// A second system talks to the same DNS server, so its producer shows through idsOf. Its
		// stop is expected to unpublish that producer and stop its consumer.
		ArrowheadSystem other = new ArrowheadSystem();
		other.createProducer("stop-1", GENERAL, "8443|stop", "stopped", true, true);
		AppServiceConsumer consumer = other.createConsumer("stop-1");
		assertTrue(idsOf(GENERAL).contains("stop-1"));
		other.stop();
		assertFalse(idsOf(GENERAL).contains("stop-1"));
		assertFalse(consumer.isConsuming());
	}

	@Test
	public void publishersAskTheAuthorisationSystem() throws Exception {
		Path rules = Paths.get("stubs/run/authorisation.properties");
		// The line follows the CoreSystems key form type/id, with the allowed consumers separated
		// by |, so operator and dashboard may use auth-1.
		byte[] before = write(rules, "_general-ws-https._tcp/auth-1=operator|dashboard\n");
		try {
			GeneralPublisher secure = (GeneralPublisher) system.createProducer("auth-1", GENERAL, "8443|data", "secure",
					false, true);
			// An http type gives a producer that is not secure, and the test expects it to admit
			// any consumer.
			GeneralPublisher open = (GeneralPublisher) system.createProducer("auth-2", "_open-ws-http._tcp", "8080|data",
					"open", false, true);
			assertTrue(secure.checkAuthorisation("dashboard"));
			assertFalse(secure.checkAuthorisation("intruder"));
			// A null consumer is expected to be refused, not to throw.
			assertFalse(secure.checkAuthorisation(null));
			assertTrue(open.checkAuthorisation("intruder"));
		} finally {
			restore(rules, before);
			system.destroyProducer("auth-1");
			system.destroyProducer("auth-2");
		}
		// Nothing is expected to listen on localhost port 1, so the authorisation request fails
		// with an IOException, which the client turns into false.
		GeneralPublisher unreachable = new GeneralPublisher("auth-1", "secure", "8443|data", true, "controller.jks",
				"changeit", "controller.jks", new ServiceDiscoveryDnsSD(), new AuthorisationControlConsumerREST_WS(
						new HttpEndpoint("localhost", 1, "authorisation"),
						new ClientFactoryREST_WS("controller.jks", "changeit", "controller.jks", "changeit")), 1);
		unreachable.setServiceType(GENERAL);
		assertFalse(unreachable.checkAuthorisation("dashboard"));
	}
}
