/*
 * Loads a properties file into shared static state, registers a producer factory that builds
 * GeneralPublisher instances for the "general" type and a consumer factory for the types the
 * configuration lists, then builds an ArrowheadSystem. main passes the file from the first
 * argument and stops the system from a JVM shutdown hook. Each call to start adds another pair of
 * factories to the static lists.
 */
package it.zenvetec.arrowhead.controller;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import se.veltadex.arrowhead.system.service.GeneralPublisher;
import se.veltadex.arrowhead.system.service.GeneralServiceConsumerFactory;
import se.veltadex.arrowhead.system.service.GeneralServiceProducerFactory;
import se.veltadex.arrowhead.system.service.ServiceConsumerFactory;
import se.veltadex.arrowhead.system.service.ServiceProducerFactory;

/**
 * The program's start: reads the system's configuration, registers the producer and consumer factories and
 * starts the ArrowheadSystem.
 */
public class ArrowheadController {

	public static Properties properties = new Properties();
	public static List<ServiceProducerFactory> Producers = new ArrayList<ServiceProducerFactory>();
	public static List<ServiceConsumerFactory> Consumers = new ArrayList<ServiceConsumerFactory>();

	public static String getSystemName() {
		// Gives "controller" when the loaded file has no system.name key, or when start has not
		// yet loaded anything.
		return properties.getProperty("system.name", "controller");
	}

	public static ArrowheadSystem start(String propertiesFile) throws IOException, ReflectiveOperationException {
		try (InputStream in = new FileInputStream(propertiesFile)) {
			properties.load(in);
		}
		Producers.add(new GeneralServiceProducerFactory(Arrays.asList("general"), GeneralPublisher.class));
		// The value is split on a literal bar, escaped because split takes a regex: "a|b" gives
		// [a, b], while an unescaped "|" would split between every character. A missing key makes
		// split throw NullPointerException.
		Consumers.add(new GeneralServiceConsumerFactory(
				Arrays.asList(properties.getProperty("service.consume.support").split("\\|"))));
		return new ArrowheadSystem();
	}

	public static void main(String[] args) throws Exception {
		final ArrowheadSystem system = start(args.length > 0 ? args[0] : "controller.properties");
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			@Override
			public void run() {
				system.stop();
			}
		}));
	}
}
