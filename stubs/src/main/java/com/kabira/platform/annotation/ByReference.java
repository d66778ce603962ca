// Stand-in for the node runtime's annotation of a field that holds a reference to an object of
// the process rather than a stored value.
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a field that is not stored with its managed object. */
@Target(ElementType.FIELD)
public @interface ByReference {
}
