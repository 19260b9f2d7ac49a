package de.tum.mw.fsmb.provider.handler;

import java.util.Collection;
import java.util.HashMap;

/**
 * An almighty access point class to provide a list with all handler that are associated
 * with the content provider (URI registration, ORM)
 */
public abstract class HandlerRegistry {
	/**
	 * Keyed by class name, with each value being that handler's static singleton, filled once when
	 * this class loads.
	 */
	private static final HashMap<String, AbstractHandler> sHandlers = new HashMap<String, AbstractHandler>();

	static {
        // register app specific handler
        sHandlers.put(DeparturesHandler.class.getName(), DeparturesHandler.Handler);
        sHandlers.put(FsmbHandler.class.getName(), FsmbHandler.Handler);
        sHandlers.put(IkomHandler.class.getName(), IkomHandler.Handler);
        sHandlers.put(EventHandler.class.getName(), EventHandler.Handler);
        sHandlers.put(TufilmHandler.class.getName(), TufilmHandler.Handler);
        sHandlers.put(MensaHandler.class.getName(), MensaHandler.Handler);
        sHandlers.put(SkriptenHandler.class.getName(), SkriptenHandler.Handler);
        sHandlers.put(C2Handler.class.getName(), C2Handler.Handler);
	}

	public static Collection<AbstractHandler> getRegisteredHandlers() {
		// Iteration order follows the HashMap, not the order of registration.
		return sHandlers.values();
	}

	public static AbstractHandler getForClassName(String className) {
		// Returns null for a class name that was never registered.
		return sHandlers.get(className);
	}
}
