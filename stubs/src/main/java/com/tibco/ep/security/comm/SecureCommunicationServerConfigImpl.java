// Stand-in for the node's secure communication server profile, as its configuration gives it.
package com.tibco.ep.security.comm;

/** A secure communication server profile. */
public class SecureCommunicationServerConfigImpl implements SecureCommunicationServerConfig {
    private final String keyStore;
    private final String keyStorePassword;

    /**
     * @param keyStore The key store file
     * @param keyStorePassword The password of the key store and of its key
     */
    public SecureCommunicationServerConfigImpl(String keyStore, String keyStorePassword) {
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
    }

    @Override
    public String getKeyStore() {
        return keyStore;
    }

    @Override
    public String getKeyStorePassword() {
        return keyStorePassword;
    }
}
