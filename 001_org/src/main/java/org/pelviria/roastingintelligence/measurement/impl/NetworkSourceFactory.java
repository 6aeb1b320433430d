package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * Base for factories whose device is reached over the network. It offers the host parameter and
 * resolves it in setup into _inetAddress, falling back to the factory's default address.
 */
public abstract class NetworkSourceFactory implements MeasurementSourceFactory {
    private static final Log _log = LogFactory.getLog(NetworkSourceFactory.class);

    protected static final String PARAM_HOST = "host";

    protected String _host;
    protected InetAddress _inetAddress;

    /**
     * The address offered while no host is configured. Null means there is no default, so the host
     * must be given.
     */
    protected abstract String getDefaultIpAddress();

    /**
     * Logs every network interface that is up with its addresses, to help finding out why a
     * device is not reachable.
     */
    public static void logAvailableInterfaces() {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp()) {
                    continue;
                }
                StringBuilder addresses = new StringBuilder();
                for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                    if (addresses.length() > 0) {
                        addresses.append(", ");
                    }
                    addresses.append(address.getAddress().getHostAddress()).append('/').append(address.getNetworkPrefixLength());
                }
                _log.info(String.format("Network interface %s (%s): %s", iface.getName(), iface.getDisplayName(), addresses));
            }
        } catch (Exception ex) {
            _log.warn("Error listing network interfaces", ex);
        }
    }

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes(String measureName) {
        return new String[] {"Default"};
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>();
        // Shows the configured host, or the default address until one is configured.
        parameters.add(new SourceParameter(PARAM_HOST, String.class, _host != null ? _host : getDefaultIpAddress()));
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        _log.info("Parameters: " + StringUtils.strip(parameters.toString(), "{}"));
        logAvailableInterfaces();

        String host = null;
        for (SourceParameter parameter : parameters) {
            if (PARAM_HOST.equals(parameter.getName())) {
                host = parameter.getValue();
            }
        }
        // A blank host falls back to the default address. Without one, setup fails.
        if (StringUtils.isBlank(host)) {
            host = getDefaultIpAddress();
        }
        if (StringUtils.isBlank(host)) {
            throw new IllegalArgumentException("Hostname/IP address required!");
        }
        // Resolved here, so an unknown host name fails setup with UnknownHostException.
        _inetAddress = InetAddress.getByName(host.trim());
        _host = host.trim();
        _log.info("Using Hostname/IP address: " + _inetAddress.getHostAddress());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
