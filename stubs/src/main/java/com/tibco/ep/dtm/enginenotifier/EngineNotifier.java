// Stand-in for the node runtime's engine notifier registry. Its host side, engineStarted and
// engineStopping, is what the node calls as an engine starts and stops (see Node).
package com.tibco.ep.dtm.enginenotifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells the registered notifiers about the node's engines. */
public final class EngineNotifier {
    private static final List<IEngineNotifier> NOTIFIERS = new CopyOnWriteArrayList<>();

    private EngineNotifier() {
    }

    /** @param notifier Told from now on */
    public static void register(IEngineNotifier notifier) {
        NOTIFIERS.add(notifier);
    }

    /** @param notifier No longer told */
    public static void unregister(IEngineNotifier notifier) {
        NOTIFIERS.remove(notifier);
    }

    /**
     * The node's side: an engine started.
     *
     * @return The engine, to be handed to {@link #engineStopping}
     */
    public static IEngineInformation engineStarted(String name, String fragmentType,
            String classPath) {
        IEngineInformation engine = new IEngineInformation() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getClassPath() {
                return classPath;
            }

            @Override
            public String getFragmentType() {
                return fragmentType;
            }
        };
        for (IEngineNotifier notifier : NOTIFIERS) {
            notifier.started(engine);
        }
        return engine;
    }

    /**
     * The node's side: an engine is stopping.
     *
     * @param engine The engine, as engineStarted gave it
     */
    public static void engineStopping(IEngineInformation engine) {
        for (IEngineNotifier notifier : NOTIFIERS) {
            notifier.stopping(engine);
        }
    }
}
