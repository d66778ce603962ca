// Stand-in for the node's secure communication server profile: a key store and its password.
package com.tibco.ep.security.comm;

/** What a TLS server needs to prove who it is. */
public interface SecureCommunicationServerConfig {

    /** @return The key store file */
    String getKeyStore();

    /** @return The password of the key store and of its key */
    String getKeyStorePassword();
}
