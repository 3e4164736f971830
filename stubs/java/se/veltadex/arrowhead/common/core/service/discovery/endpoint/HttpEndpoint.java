// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.core.service.discovery.endpoint;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import se.veltadex.arrowhead.common.service.ServiceEndpoint;

public class HttpEndpoint implements ServiceEndpoint {
	private String host;
	private int port;
	private String path;

	public HttpEndpoint(String host, int port, String path) {
		this.host = host;
		this.port = port;
		this.path = path.startsWith("/") ? path.substring(1) : path;
	}

	/** Null for a null or malformed URL. */
	public static HttpEndpoint createFromString(String url) {
		try {
			URL parsed = new URL(url);
			return new HttpEndpoint(parsed.getHost(), parsed.getPort() < 0 ? parsed.getDefaultPort() : parsed.getPort(),
					parsed.getPath());
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL toURL() throws MalformedURLException {
		return new URL(toString());
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof HttpEndpoint)) {
			return false;
		}
		HttpEndpoint endpoint = (HttpEndpoint) other;
		return host.equals(endpoint.host) && port == endpoint.port && path.equals(endpoint.path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, port, path);
	}

	@Override
	public String toString() {
		return "https://" + host + ":" + port + "/" + path;
	}
}
