/*
 * Network commands forwarded to NetworkSettingsService: reading the network info as an untyped
 * Object, setting the NAT external IP, and switching NAT on or off. The IP string is passed on
 * without any format or blank check.
 */
package de.zendalio;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetworkInfoController {

    private final NetworkSettingsService networkService;

    @Autowired
    public NetworkInfoController(NetworkSettingsService networkService) {
        this.networkService = networkService;
    }

    @CoreCommand(command = "GET_STARFACE_NETWORK_INFOS", async = false)
    public Object getStarfaceNetworkInfos() {
        return networkService.getNetworkInfo();
    }

    @CoreCommand(command = "SET_NAT_EXTERNAL_IP", async = false)
    public void setNatExternalIp(String ip) {
        networkService.setExternalIp(ip);
    }

    @CoreCommand(command = "SET_NAT_STATE", async = false)
    public void setNatState(boolean enableNat) {
        networkService.setNat(enableNat);
    }

}
