// Stand-in for the node runtime's description of an engine.
package com.tibco.ep.dtm.enginenotifier;

/** An engine of the node. */
public interface IEngineInformation {

    /** @return The engine's name */
    String getName();

    /** @return The engine's class path */
    String getClassPath();

    /** @return The fragment type of the engine, such as "ep-java-fragment" */
    String getFragmentType();
}
