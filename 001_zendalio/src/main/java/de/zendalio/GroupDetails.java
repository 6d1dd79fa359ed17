/*
 * Extends the group record with internal and external phone numbers, a service type and a login
 * id, all set once through the constructor and read through getters.
 */
package de.zendalio;

@DocumentedModel
public class GroupDetails extends AccountGroup {
    private String intPhoneNumber;
    private String extPhoneNumber;

    private String serviceType;

    private String loginId;

    /**
     * Private; passes 0, 0 and null to the parent and leaves the added fields null.
     */
    private GroupDetails() {
        super(0, 0, null);
    }

    public GroupDetails(int id, int accountId, String name, String intPhoneNumber, String extPhoneNumber, String serviceType,
            String loginId) {
        super(id, accountId, name);
        this.intPhoneNumber = intPhoneNumber;
        this.extPhoneNumber = extPhoneNumber;
        this.serviceType = serviceType;
        this.loginId = loginId;
    }

    public String getIntPhoneNumber() {
        return intPhoneNumber;
    }

    public String getExtPhoneNumber() {
        return extPhoneNumber;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getLoginId() {
        return loginId;
    }
}
