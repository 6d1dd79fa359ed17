package de.zendalio;

import de.starface.integration.uci.java.v30.values.CdrUpdateType;
import de.vertico.starface.persistence.connector.cdr.CdrHandler;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Payloads of the call-list updates sent to the users' clients through the host's CdrHandler, and
 * the handler method that sends them. The method is looked up by reflection, so a host without it
 * only fails the publishing, not the module.
 */
public final class CdrUpdatePayloads {

    private CdrUpdatePayloads() {
    }

    /**
     * Payload of a called-back change.
     */
    public static Object createPayload(String accountId, String cdrId, boolean calledBack, String author, Instant modified) {
        Map<String, Object> payload = basePayload(accountId, cdrId, author, modified);
        payload.put("calledBack", calledBack);
        return payload;
    }

    /**
     * Payload of a comment change; an empty comment means cleared.
     */
    public static Object createPayload(String accountId, String cdrId, String comment, String author, Instant modified) {
        Map<String, Object> payload = basePayload(accountId, cdrId, author, modified);
        payload.put("comment", comment);
        return payload;
    }

    /**
     * The CdrHandler method invoked as (handler, long cdrId, int accountId, CdrUpdateType, Object payload).
     */
    public static Method publishMethod() throws NoSuchMethodException {
        return CdrHandler.class.getMethod("publishCdrUpdate", long.class, int.class, CdrUpdateType.class, Object.class);
    }

    private static Map<String, Object> basePayload(String accountId, String cdrId, String author, Instant modified) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("accountId", accountId);
        payload.put("cdrId", cdrId);
        payload.put("author", author);
        // ISO-8601 in UTC, e.g. 2024-05-01T10:15:30Z
        payload.put("modified", modified.toString());
        return payload;
    }
}
