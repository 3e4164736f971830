// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.service.ws.rest;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** HTTPS client with the system's key store and trust store. */
public class ClientFactoryREST_WS {
	private SSLContext context;

	public ClientFactoryREST_WS(String trustStoreFile, String trustStorePassword, String keyStoreFile,
			String keyStorePassword) {
		try {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(load(keyStoreFile, keyStorePassword), keyStorePassword.toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(load(trustStoreFile, trustStorePassword));
			context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Failed to load the key store or trust store: " + e.getMessage(), e);
		}
	}

	private static KeyStore load(String file, String password) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, password.toCharArray());
		}
		return store;
	}

	/** The body of a 200 answer; any other answer throws. */
	public String get(URL url) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setSSLSocketFactory(context.getSocketFactory());
		if (connection.getResponseCode() != 200) {
			throw new IOException(url + " answered " + connection.getResponseCode());
		}
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			return in.lines().collect(Collectors.joining("\n"));
		}
	}
}
