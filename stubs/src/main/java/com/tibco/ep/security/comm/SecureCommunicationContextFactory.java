// Stand-in for the node's SSL context factory: the JDK makes the context from the profile's key
// store.
package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Makes SSL contexts from secure communication profiles. */
public final class SecureCommunicationContextFactory {

    private SecureCommunicationContextFactory() {
    }

    /**
     * @param serverConfig The profile, or null for a profile that does not exist
     * @return A server's SSL context with the profile's key
     * @throws SecurityRuntimeException When the profile's key store can not be used
     */
    public static SSLContext createSSLContext(SecureCommunicationServerConfig serverConfig)
            throws SecurityRuntimeException {
        if (serverConfig == null) {
            throw new SecurityRuntimeException("No such secure communication server profile",
                    null);
        }
        char[] password = serverConfig.getKeyStorePassword().toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(serverConfig.getKeyStore()))) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, password);
            KeyManagerFactory keyManagers =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
            return sslContext;
        } catch (IOException | GeneralSecurityException e) {
            throw new SecurityRuntimeException(e.toString(), e);
        }
    }
}
