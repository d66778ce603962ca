// Stand-in for the node runtime's component notifier: the node calls these around its
// configuration, when an engine starts and when it stops (see Node).
package com.kabira.platform.component;

/** The lifecycle of a component loaded into an engine. */
public abstract class Notifier {

    /** Before the engine's configuration is loaded. */
    protected void preConfigurationInitialize() {
    }

    /**
     * After the engine's configuration is loaded.
     *
     * @throws ComponentException When the component can not start
     */
    protected void postConfigurationInitialize() throws ComponentException {
    }

    /** Before the engine's configuration is unloaded, as the engine stops. */
    protected void preConfigurationTerminate() {
    }
}
