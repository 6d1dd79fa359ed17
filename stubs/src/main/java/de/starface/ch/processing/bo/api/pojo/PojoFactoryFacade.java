/* Stand-in for the PBX host's factory of routing objects from its call model. */
package de.starface.ch.processing.bo.api.pojo;

import de.starface.bo.callhandling.GlobalLineConfiguration;
import de.starface.ch.processing.bo.api.pojo.data.PojoLine;
import de.starface.ch.processing.model.data.peers.Line;

import java.util.function.Supplier;

public class PojoFactoryFacade {

    public PojoLine fromModelLine(Line line, Supplier<GlobalLineConfiguration> globalLineConfiguration) {
        return new PojoLine(line.getConfigurationName());
    }
}
