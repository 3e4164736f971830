// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.core.service.discovery.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;
import org.xbill.DNS.Update;

import se.veltadex.arrowhead.common.core.service.discovery.ServiceDiscovery;
import se.veltadex.arrowhead.common.core.service.discovery.endpoint.HttpEndpoint;
import se.veltadex.arrowhead.common.core.service.discovery.exception.ServiceRegisterException;
import se.veltadex.arrowhead.common.service.ServiceIdentity;
import se.veltadex.arrowhead.common.service.ServiceInformation;
import se.veltadex.arrowhead.common.service.ServiceMetadata;

/**
 * Unicast DNS-SD: the server comes from "dns.server", the domain from the first entry of the search path
 * ("dns.search"). Queries are never cached, so updates show at once.
 */
public class ServiceDiscoveryDnsSD implements ServiceDiscovery {
	private static final Logger LOG = Logger.getLogger(ServiceDiscoveryDnsSD.class.getName());
	private static final String SERVICES = "_services._dns-sd._udp";
	private static final long TTL = 60;

	private SimpleResolver resolver;
	private Name domain;

	public ServiceDiscoveryDnsSD() {
		try {
			resolver = new SimpleResolver();
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
		domain = ResolverConfig.getCurrentConfig().searchPath().get(0);
	}

	@Override
	public List<ServiceIdentity> getAllServices() {
		List<ServiceIdentity> services = new ArrayList<>();
		for (Record record : lookup(SERVICES, Type.PTR)) {
			services.addAll(getServicesByType(((PTRRecord) record).getTarget().relativize(domain).toString()));
		}
		return services;
	}

	@Override
	public List<ServiceIdentity> getServicesByType(String type) {
		List<ServiceIdentity> services = new ArrayList<>();
		for (Record record : lookup(type, Type.PTR)) {
			services.add(new ServiceIdentity(((PTRRecord) record).getTarget().getLabelString(0), type));
		}
		return services;
	}

	/** Null when the service has no SRV record, or for an endpoint type other than "HttpEndpoint". */
	@Override
	public ServiceInformation getServiceInformation(ServiceIdentity identity, String endpointType) {
		if (!"HttpEndpoint".equals(endpointType)) {
			return null;
		}
		ServiceMetadata metadata = new ServiceMetadata();
		for (Record record : lookup(identity.toString(), Type.TXT)) {
			for (String pair : ((TXTRecord) record).getStrings()) {
				String[] keyValue = pair.split("=", 2);
				metadata.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
		}
		for (Record record : lookup(identity.toString(), Type.SRV)) {
			SRVRecord srv = (SRVRecord) record;
			return new ServiceInformation(identity,
					new HttpEndpoint(srv.getTarget().toString(true), srv.getPort(), metadata.getOrDefault("path", "")),
					metadata);
		}
		return null;
	}

	@Override
	public void publish(ServiceInformation information) throws ServiceRegisterException {
		ServiceIdentity identity = information.getIdentity();
		HttpEndpoint endpoint = (HttpEndpoint) information.getEndpoint();
		try {
			Name type = Name.fromString(identity.getType(), domain);
			Name instance = Name.fromString(identity.toString(), domain);
			List<String> txt = new ArrayList<>();
			txt.add("path=" + endpoint.getPath());
			for (Map.Entry<String, String> pair : information.getMetadata().entrySet()) {
				txt.add(pair.getKey() + "=" + pair.getValue());
			}
			Update update = new Update(domain);
			update.add(new PTRRecord(type, DClass.IN, TTL, instance));
			update.add(new PTRRecord(Name.fromString(SERVICES, domain), DClass.IN, TTL, type));
			update.add(new SRVRecord(instance, DClass.IN, TTL, 0, 0, endpoint.getPort(),
					Name.fromString(endpoint.getHost(), Name.root)));
			update.add(new TXTRecord(instance, DClass.IN, TTL, txt));
			send(update);
		} catch (IOException e) {
			throw new ServiceRegisterException("Failed to publish " + identity + ": " + e.getMessage());
		}
	}

	@Override
	public void unpublish(ServiceIdentity identity) throws ServiceRegisterException {
		try {
			Name instance = Name.fromString(identity.toString(), domain);
			Update update = new Update(domain);
			update.delete(new PTRRecord(Name.fromString(identity.getType(), domain), DClass.IN, 0, instance));
			update.delete(instance);
			send(update);
		} catch (IOException e) {
			throw new ServiceRegisterException("Failed to unpublish " + identity + ": " + e.getMessage());
		}
	}

	@Override
	public String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	private void send(Update update) throws IOException {
		int rcode = resolver.send(update).getRcode();
		if (rcode != Rcode.NOERROR) {
			throw new IOException("the DNS server answered " + Rcode.string(rcode));
		}
	}

	/** The answers of the given type for a name relative to the domain; none when the query fails. */
	private List<Record> lookup(String name, int type) {
		try {
			Message answer = resolver.send(Message.newQuery(Record.newRecord(Name.fromString(name, domain), type, DClass.IN)));
			List<Record> records = new ArrayList<>();
			for (Record record : answer.getSection(Section.ANSWER)) {
				if (record.getType() == type) {
					records.add(record);
				}
			}
			return records;
		} catch (IOException e) {
			LOG.warning("DNS query for " + name + " failed: " + e.getMessage());
			return Collections.emptyList();
		}
	}
}
