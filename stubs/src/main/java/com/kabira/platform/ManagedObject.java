// Stand-in for the node runtime's managed objects, kept in this process's memory: an object of a
// class that extends this one is in its class's extent from its construction to its deletion.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The base of the objects that the node keeps. */
public abstract class ManagedObject {
    private static final List<Object> OBJECTS = new CopyOnWriteArrayList<>();

    protected ManagedObject() {
        OBJECTS.add(this);
    }

    /**
     * @param type The class, with its subclasses
     * @return Every object of the class, as it stands now
     */
    public static <T> Iterable<T> extent(Class<T> type) {
        return extent(type, LockMode.NOLOCK);
    }

    /**
     * @param type The class, with its subclasses
     * @param lockMode Not used: the stand-in takes no locks
     * @return Every object of the class, as it stands now
     */
    public static <T> Iterable<T> extent(Class<T> type, LockMode lockMode) {
        List<T> objects = new ArrayList<>();
        for (Object object : OBJECTS) {
            if (type.isInstance(object)) {
                objects.add(type.cast(object));
            }
        }
        return objects;
    }

    /**
     * @param object The object to take out of its extent
     */
    public static void delete(Object object) {
        OBJECTS.remove(object);
    }
}
