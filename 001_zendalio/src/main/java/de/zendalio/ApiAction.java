/*
 * Single-method contract that turns one ActionRequest into an ActionResponse.
 */
package de.zendalio;

public interface ApiAction {
    ActionResponse handle(ActionRequest request);
}
