/*
 * Maps each of four strategies to the fully qualified name of a routing service class, fixed when
 * the enum loads.
 */
package de.zendalio;

import de.starface.ch.routing.service.account.BroadcastService;
import de.starface.ch.routing.service.account.CallHuntingService;
import de.starface.ch.routing.service.account.RingAllGroupService;
import de.starface.ch.routing.service.basic.QueueEntryService;

public enum  RoutingStrategy {
    RINGALL(RingAllGroupService.class.getName()),
    CALLHUNTING(CallHuntingService.class.getName()),
    IQUEUE(QueueEntryService.class.getName()),
    BROADCAST(BroadcastService.class.getName());

    /**
     * Obtained through Class.getName, so it holds the binary class name as a string.
     */
    public final String serviceClassName;

    RoutingStrategy(String serviceClassName) {
        this.serviceClassName = serviceClassName;
    }
 }
