/* Stand-in for the PBX host's AMI action sender: sends nothing, records every manager action. */
package de.starface.ch.processing.ami.impl;

import de.vertico.starface.module.core.runtime.log.ILogger;
import de.vertico.starface.module.core.runtime.log.LogComponent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.asteriskjava.manager.action.ManagerAction;
import org.asteriskjava.manager.response.ManagerResponse;

public class ActionSender {
    /** Every action asked for, in order. */
    public final List<ManagerAction> sentActions = new CopyOnWriteArrayList<>();
    private final ILogger log = new LogComponent().getLogger("host");

    public ManagerResponse sendManagerAction(ManagerAction action, boolean waitForResponse) {
        sentActions.add(action);
        log.info("host: AMI action recorded: " + action);
        ManagerResponse response = new ManagerResponse();
        response.setActionId(action.getActionId());
        response.setResponse("Success");
        return response;
    }
}
