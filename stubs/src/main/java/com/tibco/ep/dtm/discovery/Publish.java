// Stand-in for the node runtime's service discovery, which publishes services to the cluster; the
// stand-in keeps them in this process's memory.
package com.tibco.ep.dtm.discovery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Publishes services for discovery. */
public class Publish {
    private static final Map<String, String[]> SERVICES = new ConcurrentHashMap<>();

    /**
     * @param name The service's name
     * @param address Where it answers
     * @param realmName The realm that guards it
     */
    public void add(String name, String address, String realmName) {
        SERVICES.put(name, new String[] {address, realmName});
    }

    /**
     * @param name The service's name
     * @throws DiscoveryException When no service of that name is published
     */
    public void remove(String name) throws DiscoveryException {
        if (SERVICES.remove(name) == null) {
            throw new DiscoveryException("No service " + name + " is published");
        }
    }
}
