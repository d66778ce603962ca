// Stand-in for the node runtime's key query: the objects of an extent whose fields hold the
// values that the query names.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

/** A query on a key of a managed class. */
public class KeyQuery<T> {
    private final Class<T> type;
    private KeyFieldValueList fieldValues = new KeyFieldValueList();

    KeyQuery(Class<T> type) {
        this.type = type;
    }

    /**
     * @param fieldValues The value of each field of the key
     */
    public void defineQuery(KeyFieldValueList fieldValues) {
        this.fieldValues = fieldValues;
    }

    /**
     * @param lockMode The lock to take on the results
     * @return The objects that match, as they stand now
     */
    public Iterable<T> getResults(LockMode lockMode) {
        List<T> results = new ArrayList<>();
        for (T object : ManagedObject.extent(type, lockMode)) {
            if (fieldValues.matches(object)) {
                results.add(object);
            }
        }
        return results;
    }
}
