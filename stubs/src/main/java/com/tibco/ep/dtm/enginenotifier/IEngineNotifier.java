// Stand-in for the node runtime's engine notifier interface.
package com.tibco.ep.dtm.enginenotifier;

/** Told when an engine of the node starts or stops. */
public interface IEngineNotifier {

    /**
     * @param engineInformation The engine that started
     */
    void started(IEngineInformation engineInformation);

    /**
     * @param engineInformation The engine that is stopping
     */
    void stopping(IEngineInformation engineInformation);
}
