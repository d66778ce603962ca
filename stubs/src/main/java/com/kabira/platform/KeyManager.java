// Stand-in for the node runtime's key manager: queries filter an extent by field values.
package com.kabira.platform;

/** Makes queries on the keys of managed objects. */
public class KeyManager<T> {

    /**
     * @param type The class to query
     * @param keyName The key; the stand-in matches the fields that the query names
     * @return The query, to be defined
     */
    public KeyQuery<T> createKeyQuery(Class<T> type, String keyName) {
        return new KeyQuery<>(type);
    }
}
