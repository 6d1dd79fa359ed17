/*
 * Nine constants naming contact attributes, with no fields or methods.
 */
package de.zendalio;

public enum ContactField {
    ORGANISATION, EMAIL, STREET, ZIPCODE, CITY, STATE, COUNTRY, PHONE, FAX
};
