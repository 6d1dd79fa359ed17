/*
 * Plain mutable holder of login, name, email, password, phone number and flag fields, all public
 * and with no validation.
 */
package de.zendalio;

@DocumentedModel
public class NewUserData {
    public String login;
    public String firstName;
    public String familyName;
    public String email;
    public String password;
    public String intPhoneNumber;
    public String extPhoneNumber;
    public String faxSender;
    public boolean lightUser;
    public boolean softphone;
    public boolean terminalserver;
    public boolean admin;
}
