/* Stand-in for the PBX host's group record: account, name, numbers, routing service and member accounts. */
package de.vertico.starface.persistence.databean.core;

import java.util.LinkedHashSet;
import java.util.Set;

public class GroupData {
    private int id;
    private int accountId;
    private String name;
    private PhoneNumberBeanLite intPhoneNumber;
    private PhoneNumberBeanLite extPhoneNumber;
    private String serviceClassName;
    private String loginId;
    private final Set<Integer> memberAccountIds = new LinkedHashSet<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PhoneNumberBeanLite getIntPhoneNumber() {
        return intPhoneNumber;
    }

    public void setIntPhoneNumber(PhoneNumberBeanLite intPhoneNumber) {
        this.intPhoneNumber = intPhoneNumber;
    }

    public PhoneNumberBeanLite getExtPhoneNumber() {
        return extPhoneNumber;
    }

    public void setExtPhoneNumber(PhoneNumberBeanLite extPhoneNumber) {
        this.extPhoneNumber = extPhoneNumber;
    }

    public String getServiceClassName() {
        return serviceClassName;
    }

    public void setServiceClassName(String serviceClassName) {
        this.serviceClassName = serviceClassName;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    /** Account ids of the members, in the order they joined. */
    public Set<Integer> getMemberAccountIds() {
        return memberAccountIds;
    }
}
