/*
 * Config entity that adds a single string value.
 */
package de.zendalio;

@Deprecated
public class SimpleConfig extends ConfigBase {
    public String value;
}
