/*
 * Config entity that adds single-host credentials, lists of hosts, ports and tags, and a mode.
 */
package de.zendalio;

import java.util.List;

@Deprecated
public class ExtendedConfig extends ConfigBase {
    public String host;
    public String user;
    public String password;
    public List<String> hosts;
    public List<String> ports;
    public List<String> tags;
    public String mode;
}
