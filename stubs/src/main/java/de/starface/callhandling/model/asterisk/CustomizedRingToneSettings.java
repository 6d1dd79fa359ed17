/* Stand-in for the PBX host's ring tone settings for a channel. */
package de.starface.callhandling.model.asterisk;

public class CustomizedRingToneSettings {
    private int port;
    private String ringToneDomainName;
    private String ringToneFile;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getRingToneDomainName() {
        return ringToneDomainName;
    }

    public void setRingToneDomainName(String ringToneDomainName) {
        this.ringToneDomainName = ringToneDomainName;
    }

    public String getRingToneFile() {
        return ringToneFile;
    }

    public void setRingToneFile(String ringToneFile) {
        this.ringToneFile = ringToneFile;
    }
}
