/* Stand-in for the PBX host's network interface helper: reads the IPv4 addresses of this machine. */
package de.vertico.starface.helpers.network;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalNetworkInterfaceComponent {

    /**
     * IPv4 addresses of the interfaces that are up and neither loopback nor virtual; with
     * includeAll the addresses of every interface.
     */
    public List<String> getIPv4AddressesAsStrings(boolean includeAll) {
        List<String> result = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!includeAll && (!nif.isUp() || nif.isLoopback() || nif.isVirtual())) {
                    continue;
                }
                Collections.list(nif.getInetAddresses()).stream()
                        .filter(Inet4Address.class::isInstance)
                        .forEach(address -> result.add(address.getHostAddress()));
            }
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
