// Stand-in for the node runtime's key field values: it compares them with an object's fields.
package com.kabira.platform;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** The values that a key query asks for, by field name. */
public class KeyFieldValueList {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * @param fieldName A field of the key
     * @param value The value that it must hold
     */
    public void add(String fieldName, Object value) {
        values.put(fieldName, value);
    }

    boolean matches(Object object) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (!Objects.equals(fieldValue(object, value.getKey()), value.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static Object fieldValue(Object object, String fieldName) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass());
    }
}
