/*
 * Public-field holder pairing a name and two numbers with a routing strategy.
 */
package de.zendalio;

@DocumentedModel
public class RoutingEntry {

    public String name;
    public String intPhoneNumber;
    public String extPhoneNumber;
    public RoutingStrategy strategy;

}
