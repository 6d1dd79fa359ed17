/* Stand-in for the PBX host's licence registration: the licensee's contact data. */
package de.starface.license.manager.ws.beans.license;

public class Registration {
    private final String organisation;
    private final String street;
    private final String postcode;
    private final String city;
    private final String state;
    private final String land;
    private final String email;
    private final String phone;
    private final String fax;

    public Registration(String organisation, String street, String postcode, String city, String state, String land,
            String email, String phone, String fax) {
        this.organisation = organisation;
        this.street = street;
        this.postcode = postcode;
        this.city = city;
        this.state = state;
        this.land = land;
        this.email = email;
        this.phone = phone;
        this.fax = fax;
    }

    public String getOrganisation() {
        return organisation;
    }

    public String getStreet() {
        return street;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getLand() {
        return land;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }
}
