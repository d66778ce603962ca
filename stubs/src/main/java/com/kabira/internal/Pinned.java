// Stand-in for the node runtime's annotation of a method that runs where its object lives.
package com.kabira.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a method that is not moved to another node. */
@Target(ElementType.METHOD)
public @interface Pinned {
}
