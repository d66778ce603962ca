// Stand-in for the node's registry of secure communication profiles, filled by Node from its
// properties.
package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityRuntimeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The node's secure communication server profiles, by name. */
public final class SecureCommunicationConfigRegistry {
    private static final SecureCommunicationConfigRegistry INSTANCE =
            new SecureCommunicationConfigRegistry();
    private final Map<String, SecureCommunicationServerConfigImpl> serverConfigs =
            new ConcurrentHashMap<>();

    private SecureCommunicationConfigRegistry() {
    }

    /** @return The node's registry */
    public static SecureCommunicationConfigRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * @param name The profile's name
     * @param serverConfig The profile
     */
    public void addServerConfig(String name, SecureCommunicationServerConfigImpl serverConfig) {
        serverConfigs.put(name, serverConfig);
    }

    /**
     * @param name The profile's name
     * @return The profile, or null when there is none of that name
     */
    public SecureCommunicationServerConfig getServerConfig(String name)
            throws SecurityRuntimeException {
        return serverConfigs.get(name);
    }
}
