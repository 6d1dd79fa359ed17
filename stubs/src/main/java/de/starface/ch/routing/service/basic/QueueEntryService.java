/* Stand-in for the PBX host's group routing service of this name (only its class name is used). */
package de.starface.ch.routing.service.basic;

public class QueueEntryService {
}
