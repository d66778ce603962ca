// Stand-in for the node's administration authenticator: it holds the name of the administration
// realm, set by Node, and tells the registered notifiers when it changes.
package com.tibco.ep.security.dtm.admin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The node's administration realm. */
public final class DTMAdminAuthenticator {
    private static final DTMAdminAuthenticator INSTANCE = new DTMAdminAuthenticator();
    private final List<IDTMAdminRealmNotifier> notifiers = new CopyOnWriteArrayList<>();
    private volatile String realmName = "";

    private DTMAdminAuthenticator() {
    }

    /** @return The node's authenticator */
    public static DTMAdminAuthenticator getOrCreate() {
        return INSTANCE;
    }

    /** @return Whether the notifier was not registered before */
    public boolean register(IDTMAdminRealmNotifier notifier) {
        return !notifiers.contains(notifier) && notifiers.add(notifier);
    }

    /** @return Whether the notifier was registered */
    public boolean unregister(IDTMAdminRealmNotifier notifier) {
        return notifiers.remove(notifier);
    }

    /** @return The administration realm's name, or "" when the node has none */
    public String getRealmName() {
        return realmName;
    }

    /**
     * Change the administration realm and tell the notifiers.
     *
     * @param realmName The realm's name, as the realm registry knows it
     */
    public void setRealmName(String realmName) {
        this.realmName = realmName;
        for (IDTMAdminRealmNotifier notifier : notifiers) {
            notifier.notifyRealmChanges();
        }
    }
}
