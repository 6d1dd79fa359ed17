/* Stand-in for the PBX host's ModuleBusinessObjectEvents: the routing context of the current thread. */
package de.starface.bo.callhandling.events;

public class ModuleBusinessObjectEvents {

    private static final ThreadLocal<Object> ROUTING_CONTEXT = new ThreadLocal<>();

    public void createRoutingContext() {
        ROUTING_CONTEXT.set(new Object());
    }

    public void clearRoutingContext() {
        ROUTING_CONTEXT.remove();
    }
}
