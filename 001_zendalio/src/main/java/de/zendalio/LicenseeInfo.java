/*
 * Holds the licensee's organisation name, email and postal address as strings.
 */
package de.zendalio;

@ApiModel
public class LicenseeInfo {
    public String licenseeName;
    public String licenseeEmail;
    public String licenseeStreet;
    public String licenseeZipcode;
    public String licenseeCity;
    public String licenseeCountry;
}
