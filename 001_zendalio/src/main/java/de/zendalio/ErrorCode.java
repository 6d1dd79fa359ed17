/*
 * Numeric error codes, 1 to 7, that ActionResponse places in its error field.
 */
package de.zendalio;

public enum ErrorCode {

    GENERAL(1),
    AUTHENTICATION(2),
    AUTHORIZATION(3),
    LICENSE(4),
    BACKUP(5),
    RELOAD(6),
    INVALID_REQUEST(7);

    private final Integer code;

    ErrorCode(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
