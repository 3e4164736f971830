// Stand-in for the framework's Authorisation system and Orchestration Store, which cannot be had here.
// JDK only, started by stubs/start as: java stubs/CoreSystems.java <keystore> <password> <port> <dir>
// GET /authorisation?consumer=C&type=T&id=I answers true when <dir>/authorisation.properties has the key T/I
// whose value, split on |, holds C, else false. GET /orchestration/active answers the text of
// <dir>/orchestration.json, or 404 without that file. Both files are read on each request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CoreSystems {

	public static void main(String[] args) throws Exception {
		char[] password = args[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[2])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		Path dir = Paths.get(args[3]);

		server.createContext("/authorisation", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], "UTF-8"),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
			Properties rules = new Properties();
			Path file = dir.resolve("authorisation.properties");
			if (Files.exists(file)) {
				try (Reader in = Files.newBufferedReader(file)) {
					rules.load(in);
				}
			}
			String consumers = rules.getProperty(query.get("type") + "/" + query.get("id"), "");
			answer(exchange, 200, String.valueOf(Arrays.asList(consumers.split("\\|")).contains(query.get("consumer"))));
		});

		server.createContext("/orchestration/active", exchange -> {
			Path file = dir.resolve("orchestration.json");
			if (Files.exists(file)) {
				answer(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
			} else {
				answer(exchange, 404, "No active orchestration configuration");
			}
		});

		server.start();
		System.out.println("CoreSystems serving port " + args[2] + " from " + dir);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
